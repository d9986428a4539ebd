package com.meltarix.davsync.syncservice.utils;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * A {@link TypedServiceConnection} to a service in this process that returns a binder implementing T.
 */
public final class BasicServiceConnection<T> implements TypedServiceConnection<T> {

	private T service;

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		service = (T) binder;
		notifyAll();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	@Override
	public synchronized T service() throws InterruptedException {
		while (service == null) {
			wait();
		}
		return service;
	}
}
