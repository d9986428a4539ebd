/*
 * Supplies the Context that the module returns from provideApplicationContext, checking that it is
 * not null before handing it on.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideApplicationContextFactory implements Factory<Context> {

    private final ApplicationModule module;

    public ApplicationModule_ProvideApplicationContextFactory(final ApplicationModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Context get() {
        Context provided = module.provideApplicationContext();
        // A null context throws NullPointerException here, where it is supplied, instead of
        // reaching a consumer.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Context> create(final ApplicationModule module) {
        return new ApplicationModule_ProvideApplicationContextFactory(module);
    }
}
