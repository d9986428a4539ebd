/*
 * Declares no methods; it only types a factory by T.
 */
package com.meltarix.davsync.syncservice;

public interface SyncSourceFactory<T> {
}
