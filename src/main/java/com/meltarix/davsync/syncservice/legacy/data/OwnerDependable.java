/*
 * Empty abstract root shared by Contact and, through BaseCEP, by the entry wrappers.
 */
package com.meltarix.davsync.syncservice.legacy.data;

public abstract class OwnerDependable {
}
