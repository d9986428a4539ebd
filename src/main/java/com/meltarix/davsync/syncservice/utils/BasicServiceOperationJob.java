/*
 * Runs one operation on each connected service in list order, then releases anyone waiting through
 * a one-shot latch.
 */
package com.meltarix.davsync.syncservice.utils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A {@link ServiceOperationJob} that runs its operation on each connected service in turn.
 */
public final class BasicServiceOperationJob<T> implements ServiceOperationJob<T>, Runnable {

	private final List<TypedServiceConnection<T>> connectionList;

	private final ServiceOperation<T> operation;

	private final CountDownLatch done = new CountDownLatch(1);

	public BasicServiceOperationJob(List<TypedServiceConnection<T>> connectionList, ServiceOperation<T> operation) {
		this.connectionList = connectionList;
		this.operation = operation;
	}

	@Override
	public void run() {
		try {
			for (TypedServiceConnection<T> connection : connectionList) {
				// service() blocks until that service is bound, so one unbound service holds up
				// all the services after it.
				operation.executeOn(connection.service());
			}
		}
		catch (InterruptedException e) {
			// An interrupt ends the loop, skipping the remaining services, and restores the flag
			// on the current thread.
			Thread.currentThread().interrupt();
		}
		finally {
			// Counted down even after an interrupt or an exception, so waitForCompletion returns
			// once run ends.
			done.countDown();
		}
	}

	@Override
	public void waitForCompletion() throws InterruptedException {
		done.await();
	}
}
