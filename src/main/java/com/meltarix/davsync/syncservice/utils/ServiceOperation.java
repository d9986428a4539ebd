package com.meltarix.davsync.syncservice.utils;

/**
 * An operation to run on a bound service.
 */
public interface ServiceOperation<T> {

	void executeOn(T service);
}
