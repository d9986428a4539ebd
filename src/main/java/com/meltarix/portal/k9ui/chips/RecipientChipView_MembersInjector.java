/*
 * Sets RecipientChipView's injected field. It first hands the instance to the LinearLayout
 * supertype injector, then takes a ProfilePictureLoader from its provider and assigns it to the
 * package-visible field. create is a static factory that wraps the constructor.
 */
package com.meltarix.portal.k9ui.chips;

import android.widget.LinearLayout;

import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecipientChipView_MembersInjector implements MembersInjector<RecipientChipView> {
    private final MembersInjector<LinearLayout> supertypeInjector;
    private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;

    public RecipientChipView_MembersInjector(MembersInjector<LinearLayout> supertypeInjector, Provider<ProfilePictureLoader> profilePictureLoaderProvider) {
        // These asserts only run when assertions are enabled; otherwise null arguments are stored
        // without complaint.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert profilePictureLoaderProvider != null;
        this.profilePictureLoaderProvider = profilePictureLoaderProvider;
    }

    @Override
    public void injectMembers(RecipientChipView instance) {
        if (instance == null) {
            // A null target fails at once with a message, before either injector or provider is
            // touched.
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            this.supertypeInjector.injectMembers(instance);
            // Calls get() on every injection; whether each chip receives the same loader depends
            // on the provider's scope.
            instance.profilePictureLoader = this.profilePictureLoaderProvider.get();
        }
    }

    public static MembersInjector<RecipientChipView> create(MembersInjector<LinearLayout> supertypeInjector, Provider<ProfilePictureLoader> profilePictureLoaderProvider) {
        return new RecipientChipView_MembersInjector(supertypeInjector, profilePictureLoaderProvider);
    }
}
