/*
 * Fills the injected fields of an AccountSettingsFragment in two steps. First a delegated injector
 * fills the members its PreferenceFragmentCompat supertype needs, then the trackerHelper field is
 * set from a Provider of Tracker. The static create method builds the injector from those two
 * collaborators.
 */
package com.meltarix.portal.k9ui.fragment;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class AccountSettingsFragment_MembersInjector implements MembersInjector<AccountSettingsFragment> {
    private final MembersInjector<PreferenceFragmentCompat> supertypeInjector;
    private final Provider<Tracker> trackerHelperProvider;

    public AccountSettingsFragment_MembersInjector(MembersInjector<PreferenceFragmentCompat> supertypeInjector,
            Provider<Tracker> trackerHelperProvider) {

        // These asserts only run when assertions are enabled, so with them off a null collaborator
        // is not caught here but fails later inside injectMembers.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert trackerHelperProvider != null;
        this.trackerHelperProvider = trackerHelperProvider;
    }

    @Override
    public void injectMembers(AccountSettingsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Supertype members are injected before this class's own field, so the base class is ready
        // first; the provider is asked for a Tracker again on each injectMembers call.
        supertypeInjector.injectMembers(instance);
        instance.trackerHelper = trackerHelperProvider.get();
    }

    public static MembersInjector<AccountSettingsFragment> create(
            MembersInjector<PreferenceFragmentCompat> supertypeInjector,
            Provider<Tracker> trackerHelperProvider) {
        return new AccountSettingsFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
    }
}
