/*
 * Dagger members injector that assigns ActionModeMenuActions.trackerHelper from a Provider of
 * Tracker. Each injectMembers call asks the provider again, so whether instances share one Tracker
 * depends on the provider.
 */
package com.meltarix.portal.ui.mail;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActionModeMenuActions_MembersInjector implements MembersInjector<ActionModeMenuActions> {
    private final Provider<Tracker> trackerHelperProvider;

    public ActionModeMenuActions_MembersInjector(Provider<Tracker> trackerHelperProvider) {
        // Checked only when the JVM runs with assertions enabled.
        assert trackerHelperProvider != null;
        this.trackerHelperProvider = trackerHelperProvider;
    }

    @Override
    public void injectMembers(ActionModeMenuActions instance) {
        // Fails fast with a clear message instead of a bare field-access error.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.trackerHelper = trackerHelperProvider.get();
    }

    public static MembersInjector<ActionModeMenuActions> create(Provider<Tracker> trackerHelperProvider) {
        return new ActionModeMenuActions_MembersInjector(trackerHelperProvider);
    }
}
