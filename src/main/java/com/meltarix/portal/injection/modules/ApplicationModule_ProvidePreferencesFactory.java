/*
 * Supplies the Preferences object that the module returns for a given Context, fetching that
 * Context from its provider on every get and failing with NullPointerException on a null result.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.melletix.k9.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationModule_ProvidePreferencesFactory implements Factory<Preferences> {

    private final ApplicationModule module;

    private final Provider<Context> contextProvider;

    /**
     * Both arguments are required; the asserts guard them only when assertions are enabled, so a
     * null provider otherwise shows up as a NullPointerException in get.
     */
    public ApplicationModule_ProvidePreferencesFactory(final ApplicationModule module, final Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public Preferences get() {
        Preferences provided = module.providePreferences(contextProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Preferences> create(final ApplicationModule module, final Provider<Context> contextProvider) {
        return new ApplicationModule_ProvidePreferencesFactory(module, contextProvider);
    }
}
