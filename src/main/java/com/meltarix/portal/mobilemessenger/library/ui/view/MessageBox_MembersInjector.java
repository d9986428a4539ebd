/*
 * Fills a MessageBox's injected fields. It runs the LinearLayout supertype injector first and then
 * assigns the directories field from its provider. The static create method builds an injector
 * from those two sources.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.widget.LinearLayout;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageBox_MembersInjector implements MembersInjector<MessageBox> {
    private final MembersInjector<LinearLayout> supertypeInjector;
    private final Provider<Directories> directoriesProvider;

    public MessageBox_MembersInjector(MembersInjector<LinearLayout> supertypeInjector, Provider<Directories> directoriesProvider) {
        // Java assertions check these arguments only when assertions are enabled at runtime.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert directoriesProvider != null;
        this.directoriesProvider = directoriesProvider;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void injectMembers(MessageBox instance) {
        // A null instance fails at once with a NullPointerException that carries a message.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            this.supertypeInjector.injectMembers(instance);
            // Calls get() again on every injection, so whether instances share one Directories
            // depends on the provider.
            instance.directories = directoriesProvider.get();
        }
    }

    public static MembersInjector<MessageBox> create(MembersInjector<LinearLayout> supertypeInjector, Provider<Directories> directoriesProvider) {
        return new MessageBox_MembersInjector(supertypeInjector, directoriesProvider);
    }
}
