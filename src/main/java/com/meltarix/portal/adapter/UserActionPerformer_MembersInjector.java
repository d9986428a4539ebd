/*
 * Dagger injector that fills UserActionPerformer.trackerHelper from a Provider of Tracker.
 */
package com.meltarix.portal.adapter;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserActionPerformer_MembersInjector
        implements MembersInjector<UserActionPerformer> {
    private final Provider<Tracker> trackerHelperProvider;

    public UserActionPerformer_MembersInjector(
            Provider<Tracker> trackerHelperProvider) {
        assert trackerHelperProvider != null;
        this.trackerHelperProvider = trackerHelperProvider;
    }

    @Override
    public void injectMembers(UserActionPerformer instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.trackerHelper = trackerHelperProvider.get();
    }

    /**
     * Factory equivalent to the constructor.
     */
    public static MembersInjector<UserActionPerformer> create(
            Provider<Tracker> trackerHelperProvider) {
        return new UserActionPerformer_MembersInjector(trackerHelperProvider);
    }
}
