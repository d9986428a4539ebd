package com.meltarix.davsync.syncservice.utils;

import android.content.ServiceConnection;

/**
 * A {@link ServiceConnection} that hands out the bound service as a T.
 */
public interface TypedServiceConnection<T> extends ServiceConnection {

	/**
	 * Blocks until the service is connected, then returns it.
	 */
	T service() throws InterruptedException;
}
