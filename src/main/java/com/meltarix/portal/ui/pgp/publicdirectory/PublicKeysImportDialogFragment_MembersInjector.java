/*
 * Dagger members injector for the import dialog fragment: it first runs the injector for
 * AbstractDialogFragment's members, then sets trackerHelper from its provider.
 */
package com.meltarix.portal.ui.pgp.publicdirectory;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PublicKeysImportDialogFragment_MembersInjector
        implements MembersInjector<PublicKeysImportDialogFragment> {
    private final MembersInjector<AbstractDialogFragment> supertypeInjector;
    private final Provider<Tracker> trackerHelperProvider;

    public PublicKeysImportDialogFragment_MembersInjector(
            MembersInjector<AbstractDialogFragment> supertypeInjector,
            Provider<Tracker> trackerHelperProvider) {
        // These asserts check only when Java assertions are enabled; otherwise null arguments are
        // stored unchecked.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert trackerHelperProvider != null;
        this.trackerHelperProvider = trackerHelperProvider;
    }

    @Override
    public void injectMembers(PublicKeysImportDialogFragment instance) {
        // A null fragment fails at once with a NullPointerException rather than partway through
        // injection.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Superclass members are injected before this class's own field.
        supertypeInjector.injectMembers(instance);
        instance.trackerHelper = trackerHelperProvider.get();
    }

    /**
     * Static factory that does the same as the constructor.
     */
    public static MembersInjector<PublicKeysImportDialogFragment> create(
            MembersInjector<AbstractDialogFragment> supertypeInjector,
            Provider<Tracker> trackerHelperProvider) {
        return new PublicKeysImportDialogFragment_MembersInjector(
                supertypeInjector, trackerHelperProvider);
    }
}
