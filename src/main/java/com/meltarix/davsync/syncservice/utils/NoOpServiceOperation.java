package com.meltarix.davsync.syncservice.utils;

/**
 * A {@link ServiceOperation} that does nothing.
 */
public final class NoOpServiceOperation<T> implements ServiceOperation<T> {

	@Override
	public void executeOn(T service) {
		// nothing to do
	}
}
