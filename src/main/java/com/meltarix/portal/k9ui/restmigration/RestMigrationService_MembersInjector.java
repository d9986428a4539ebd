/*
 * Dagger members injector for RestMigrationService. injectMembers first runs the injector for the
 * Service supertype, then sets trackerHelper from the provider's get() on every call; create is
 * the static factory. The constructor's null checks run only when assertions are enabled.
 */
package com.meltarix.portal.k9ui.restmigration;

import android.app.Service;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RestMigrationService_MembersInjector implements MembersInjector<RestMigrationService> {
    private final MembersInjector<Service> supertypeInjector;
    private final Provider<Tracker> trackerHelperProvider;

    public RestMigrationService_MembersInjector(
            MembersInjector<Service> supertypeInjector,
            Provider<Tracker> trackerHelperProvider) {
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert trackerHelperProvider != null;
        this.trackerHelperProvider = trackerHelperProvider;
    }

    @Override
    public void injectMembers(RestMigrationService instance) {
        // A null instance fails fast with an explicit message before any injection happens.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        supertypeInjector.injectMembers(instance);
        instance.trackerHelper = trackerHelperProvider.get();
    }

    public static MembersInjector<RestMigrationService> create(
            MembersInjector<Service> supertypeInjector,
            Provider<Tracker> trackerHelperProvider) {
        return new RestMigrationService_MembersInjector(supertypeInjector, trackerHelperProvider);
    }
}
