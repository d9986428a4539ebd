/*
 * Factory that builds a FileExchangeUseCase from a DatabaseConnection<CursorLoader, Cursor> and a
 * FileExchangeProvider by calling LibModule.getFileExchangeUseCase. Both inputs are types produced
 * by the getDb and getFileExchangeProvider factories, so resolving this one pulls in the database
 * and file exchange graph below it. Each get() resolves both providers again, and a null use case
 * is rejected.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetFileExchangeUseCaseFactory implements Factory<FileExchangeUseCase> {

    private final LibModule module;

    private final Provider<DatabaseConnection<CursorLoader, Cursor>> dbProvider;

    private final Provider<FileExchangeProvider> fexProvider;

    public LibModule_GetFileExchangeUseCaseFactory(
                final LibModule module,
                final Provider<DatabaseConnection<CursorLoader, Cursor>> dbProvider,
                final Provider<FileExchangeProvider> fexProvider) {
        // The module and both providers must be non-null; the asserts only check this when
        // assertions are enabled.
        assert module != null;
        this.module = module;
        assert dbProvider != null;
        this.dbProvider = dbProvider;
        assert fexProvider != null;
        this.fexProvider = fexProvider;
    }

    @Override
    public FileExchangeUseCase get() {
        // The database connection is resolved before the file exchange provider, matching the
        // order of getFileExchangeUseCase's parameters.
        FileExchangeUseCase provided = module.getFileExchangeUseCase(dbProvider.get(), fexProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<FileExchangeUseCase> create(
                final LibModule module,
                final Provider<DatabaseConnection<CursorLoader, Cursor>> dbProvider,
                final Provider<FileExchangeProvider> fexProvider) {
        return new LibModule_GetFileExchangeUseCaseFactory(module, dbProvider, fexProvider);
    }
}
