/*
 * Supplies the fragment's injected Tracker: injectMembers first lets the Fragment supertype
 * injector run, then takes a value from the provider and stores it in trackerHelper. A null
 * instance is rejected with a NullPointerException before anything is injected. create is a static
 * factory over the constructor, whose asserts check both dependencies only when assertions are
 * enabled.
 */
package com.meltarix.portal.ui;

import android.support.v4.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NavigationDrawerFragment_MembersInjector implements MembersInjector<NavigationDrawerFragment> {
    private final MembersInjector<Fragment> supertypeInjector;
    private final Provider<Tracker> trackerHelperProvider;

    public NavigationDrawerFragment_MembersInjector(
            MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert trackerHelperProvider != null;
        this.trackerHelperProvider = trackerHelperProvider;
    }

    @Override
    public void injectMembers(NavigationDrawerFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        supertypeInjector.injectMembers(instance);
        instance.trackerHelper = trackerHelperProvider.get();
    }

    public static MembersInjector<NavigationDrawerFragment> create(
            MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
        return new NavigationDrawerFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
    }
}
