/*
 * Factory that supplies the gateway SQLiteDatabase by calling LibModule.getDatabase with a Context
 * and a CryptoHelper taken from providers. The CryptoHelper is resolved on every get(), together
 * with the context, and a null database from the module is rejected with a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetDatabaseFactory implements Factory<SQLiteDatabase> {

    private final LibModule module;

    private final Provider<Context> contextProvider;

    private final Provider<CryptoHelper> cryptoHelperProvider;

    /**
     * The module and both providers must be non-null, but the asserts check this only when
     * assertions are enabled.
     */
    public LibModule_GetDatabaseFactory(final LibModule module, final Provider<Context> contextProvider, final Provider<CryptoHelper> cryptoHelperProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert cryptoHelperProvider != null;
        this.cryptoHelperProvider = cryptoHelperProvider;
    }

    @Override
    public SQLiteDatabase get() {
        // Nothing is cached, so each call goes through getDatabase again with freshly resolved
        // arguments.
        SQLiteDatabase provided = module.getDatabase(contextProvider.get(), cryptoHelperProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<SQLiteDatabase> create(final LibModule module, final Provider<Context> contextProvider, final Provider<CryptoHelper> cryptoHelperProvider) {
        return new LibModule_GetDatabaseFactory(module, contextProvider, cryptoHelperProvider);
    }
}
