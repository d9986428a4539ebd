package com.meltarix.davsync.syncservice.utils;

import android.content.Context;

/**
 * Runs {@link ServiceOperation}s on a set of bound services.
 */
public interface ServiceOperationJobQueue<T> {

	/**
	 * Queue the operation to be run on every service of this queue.
	 */
	ServiceOperationJob<T> job(ServiceOperation<T> operation);

	/**
	 * Blocks until all jobs queued so far are done.
	 */
	void waitForCompletion() throws InterruptedException;

	/**
	 * Unbind from the services.
	 */
	void close(Context context);
}
