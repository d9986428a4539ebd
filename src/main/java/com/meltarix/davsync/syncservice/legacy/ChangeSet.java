/*
 * One item change: id, delete or no-op flags, and data.
 */
package com.meltarix.davsync.syncservice.legacy;

public interface ChangeSet<T>
{
    String id();

    boolean isDelete();

    boolean isNoOp();

    T rawData();
}
