/*
 * Creates a HistorySynchronizer for Dagger from a DatabaseConnection typed over CursorLoader and
 * Cursor. Each get() pulls the connection from dbcProvider and hands it to
 * LibModule.getHistorySynchronizer. The synchronizer is therefore built on whatever connection
 * that provider yields at call time.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.history.HistorySynchronizer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetHistorySynchronizerFactory implements Factory<HistorySynchronizer> {
  private final LibModule module;
  /**
   * Read on every get(), not at construction, so the connection is fetched lazily.
   */
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> dbcProvider;

  public LibModule_GetHistorySynchronizerFactory(LibModule module, Provider<DatabaseConnection<CursorLoader, Cursor>> dbcProvider) {  
    assert module != null;
    this.module = module;
    assert dbcProvider != null;
    this.dbcProvider = dbcProvider;
  }

  @Override
  public HistorySynchronizer get() {  
    HistorySynchronizer provided = module.getHistorySynchronizer(dbcProvider.get());
    // A null synchronizer is rejected with NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HistorySynchronizer> create(LibModule module, Provider<DatabaseConnection<CursorLoader, Cursor>> dbcProvider) {  
    return new LibModule_GetHistorySynchronizerFactory(module, dbcProvider);
  }
}
