/*
 * Dagger members injector that fills RestUiController's trackerHelper field from a Tracker
 * provider. Build it with create, then call injectMembers with a non-null instance.
 */
package com.meltarix.portal.adapter;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RestUiController_MembersInjector implements MembersInjector<RestUiController> {
	private final Provider<Tracker> trackerHelperProvider;

	public RestUiController_MembersInjector(Provider<Tracker> trackerHelperProvider) {
		assert trackerHelperProvider != null;
		this.trackerHelperProvider = trackerHelperProvider;
	}

	@Override
	public void injectMembers(RestUiController instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// A new get() runs on every injection, so the provider's own scoping decides whether
		// instances share one Tracker.
		instance.trackerHelper = trackerHelperProvider.get();
	}

	public static MembersInjector<RestUiController> create(Provider<Tracker> trackerHelperProvider) {
		return new RestUiController_MembersInjector(trackerHelperProvider);
	}
}
