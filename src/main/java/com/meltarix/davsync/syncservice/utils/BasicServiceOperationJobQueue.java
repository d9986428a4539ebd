package com.meltarix.davsync.syncservice.utils;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A naive implementation of a {@link ServiceOperationJobQueue}.
 * <p>
 * This class uses a single background {@link Thread} to do all the work. No guarantees about the order in which the jobs
 * are getting executed are made.
 */
public final class BasicServiceOperationJobQueue<T> implements ServiceOperationJobQueue<T> {

	/**
	 * One thread runs every job. close() unbinds and shuts this executor down.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final List<TypedServiceConnection<T>> connectionList;

	/**
	 * Create a new {@link BasicServiceOperationJobQueue} instance.
	 *
	 * @param connectionList
	 *            The {@link List} of {@link TypedServiceConnection} instances used to connect to the services that
	 *            handle the actual operations.
	 */
	public BasicServiceOperationJobQueue(List<TypedServiceConnection<T>> connectionList) {
		this.connectionList = connectionList;
	}

	@Override
	public ServiceOperationJob<T> job(ServiceOperation<T> operation) {
		BasicServiceOperationJob<T> job = new BasicServiceOperationJob<>(connectionList, operation);
		// The job is queued and returned at once. Callers block on the returned job, not on this
		// call.
		executor.execute(job);
		return job;
	}

	/**
	 * This works because there is a single worker thread: the no-op only runs after the run
	 * methods of all jobs submitted before it have returned.
	 */
	@Override
	public void waitForCompletion() throws InterruptedException {
		// naive implementation: add a NO-OP job, and wait for that job to be completed
		job(new NoOpServiceOperation<T>()).waitForCompletion();
	}

	/**
	 * Unbind from the services this job queue was connected to.
	 *
	 * @param context
	 *            The {@link Context} to use.
	 */
	@Override
	public void close(Context context) {
		// use application context to unbind from the services.
		Context appContext = context.getApplicationContext();
		// The factory bound with the application context, so unbinding uses the same context.
		// Every connection created by the factory is unbound here.
		for (TypedServiceConnection<T> conn : connectionList) {
			appContext.unbindService(conn);
		}
		executor.shutdown();
	}
}
