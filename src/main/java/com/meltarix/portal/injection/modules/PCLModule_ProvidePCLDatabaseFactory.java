/*
 * Supplies the PCLDatabase: get fetches a Context and passes it to providePCLDatabase, which
 * constructs a PCLSQLiteDatabase on it, so callers see only the PCLDatabase type.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.meltarix.portal.pcl.controller.PCLDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PCLModule_ProvidePCLDatabaseFactory implements Factory<PCLDatabase> {

    private final PCLModule module;

    private final Provider<Context> contextProvider;

    public PCLModule_ProvidePCLDatabaseFactory(final PCLModule module, final Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public PCLDatabase get() {
        // Each get constructs another database object from the current Context, since this factory
        // reuses nothing; a null result throws NullPointerException.
        PCLDatabase provided = module.providePCLDatabase(contextProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<PCLDatabase> create(final PCLModule module, final Provider<Context> contextProvider) {
        return new PCLModule_ProvidePCLDatabaseFactory(module, contextProvider);
    }
}
