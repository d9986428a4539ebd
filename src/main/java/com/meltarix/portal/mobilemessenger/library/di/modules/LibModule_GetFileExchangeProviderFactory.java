/*
 * Factory that assembles a FileExchangeProvider from a local file helper, messenger settings, a
 * CryptoHelper and a DatabaseConnection<CursorLoader, Cursor>, and passes all four to
 * LibModule.getFileExchangeProvider. The database input has the same type LibModule_GetDbFactory
 * produces, and the FileExchangeProvider built here is what
 * LibModule_GetFileExchangeUseCaseFactory consumes. Each get() resolves all four providers and
 * calls the module again, and a null provider is rejected.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetFileExchangeProviderFactory implements Factory<FileExchangeProvider> {

    private final LibModule module;

    private final Provider<LocalFileHelper> localFileHelperProvider;

    private final Provider<MessengerSettings> settingsProvider;

    /**
     * Supplies the CryptoHelper handed to the file exchange provider as its third argument.
     */
    private final Provider<CryptoHelper> chProvider;

    /**
     * The generic type must stay DatabaseConnection<CursorLoader, Cursor> to match the binding
     * that getDb supplies; another type argument would be a different key to Dagger.
     */
    private final Provider<DatabaseConnection<CursorLoader, Cursor>> dbProvider;

    public LibModule_GetFileExchangeProviderFactory(final LibModule module,
                                                    final Provider<LocalFileHelper> localFileHelperProvider,
                                                    final Provider<MessengerSettings> settingsProvider,
                                                    final Provider<CryptoHelper> chProvider,
                                                    final Provider<DatabaseConnection<CursorLoader, Cursor>> dbProvider) {
        // A null argument is caught here only when assertions are enabled; otherwise it fails with
        // a NullPointerException on the first get().
        assert module != null;
        this.module = module;
        assert localFileHelperProvider != null;
        this.localFileHelperProvider = localFileHelperProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert chProvider != null;
        this.chProvider = chProvider;
        assert dbProvider != null;
        this.dbProvider = dbProvider;
    }

    @Override
    public FileExchangeProvider get() {
        // Arguments are resolved in getFileExchangeProvider's parameter order: file helper,
        // settings, crypto helper, database connection.
        FileExchangeProvider provided =
                module.getFileExchangeProvider(
                        localFileHelperProvider.get(),
                        settingsProvider.get(),
                        chProvider.get(),
                        dbProvider.get());
        // getFileExchangeProvider is not marked @Nullable, so a null return is treated as an
        // error.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Static entry point with the same five arguments as the constructor; each call returns a new
     * factory.
     */
    public static Factory<FileExchangeProvider> create(
            final LibModule module,
            final Provider<LocalFileHelper> localFileHelperProvider,
            final Provider<MessengerSettings> settingsProvider,
            final Provider<CryptoHelper> chProvider,
            final Provider<DatabaseConnection<CursorLoader, Cursor>> dbProvider) {
        return new LibModule_GetFileExchangeProviderFactory(module, localFileHelperProvider, settingsProvider, chProvider, dbProvider);
    }
}
