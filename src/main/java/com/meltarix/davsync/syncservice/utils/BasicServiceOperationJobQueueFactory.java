package com.meltarix.davsync.syncservice.utils;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A naive factory for {@link ServiceOperationJobQueue} instances.
 */
public final class BasicServiceOperationJobQueueFactory {

	private final Context context;

	/**
	 * Create a new {@link BasicServiceOperationJobQueueFactory}.
	 *
	 * @param context
	 *            The {@link Context} to use.
	 */
	public BasicServiceOperationJobQueueFactory(Context context) {
		// The application context is kept so the bindings are not tied to a short-lived component,
		// and close() can unbind with the same context.
		this.context = context.getApplicationContext();
	}

	/**
	 * Create a new {@link ServiceOperationJobQueue} that is bound to all services that are registered for the provided
	 * list of authorities.
	 * <p>
	 * <b><i>NOTE: </i>The returned {@link ServiceOperationJobQueue} will be bound to all {@link Service Services} that
	 * are registered to handle the provided authorities. If a given authority is handled by multiple
	 * {@link ContentProvider ContentProviders} living in different applications then the
	 * {@link ServiceOperationJobQueue} will be bound to all of them.</b>
	 *
	 * @param setupIntentIterable
	 *            A {@link Iterable} of {@link Intent} that provides actions for all the authorities and account types
	 *            that should be handled by the provided {@link ServiceOperationJobQueue}.
	 *
	 * @return A {@link ServiceOperationJobQueue} that is bound to all registered authorities.
	 */
	public <T> ServiceOperationJobQueue<T> jobQueue(Iterable<Intent> setupIntentIterable) {
		// we store all connections to unbind from on close.
		List<TypedServiceConnection<T>> connList = new ArrayList<>(10);
		// One connection and one binding per intent. An empty iterable yields a queue with no
		// connections.
		for (Intent intent : setupIntentIterable) {
			// TODO: Handle connection failure, however this can't be done in context of this queue, but of the
			// Operation that failed to connect.

			// create a connection to the service and
			BasicServiceConnection<T> conn = new BasicServiceConnection<>();
			// The connection is recorded before binding, so close() sees every connection that was
			// created.
			connList.add(conn);

			// the provided Intent is reused, so we copy it here
			Intent bindIntent = new Intent(intent);

			// bind to the service
			context.bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
		}
		return new BasicServiceOperationJobQueue<T>(connList);
	}

}
