package com.meltarix.davsync.syncservice.utils;

/**
 * A {@link ServiceOperation} queued for all services of a {@link ServiceOperationJobQueue}.
 */
public interface ServiceOperationJob<T> {

	/**
	 * Blocks until the operation has run on every service.
	 */
	void waitForCompletion() throws InterruptedException;
}
