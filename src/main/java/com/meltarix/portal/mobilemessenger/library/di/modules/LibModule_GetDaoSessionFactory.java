/*
 * Builds a DaoSession for Dagger from the SQLiteDatabase supplied by dbProvider. The database is
 * requested before the module method runs, so any exception from that provider propagates out of
 * get() before LibModule is called.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetDaoSessionFactory implements Factory<DaoSession> {
  private final LibModule module;
  private final Provider<SQLiteDatabase> dbProvider;

  /**
   * Both arguments are checked only when assertions are enabled.
   */
  public LibModule_GetDaoSessionFactory(LibModule module, Provider<SQLiteDatabase> dbProvider) {  
    assert module != null;
    this.module = module;
    assert dbProvider != null;
    this.dbProvider = dbProvider;
  }

  @Override
  public DaoSession get() {  
    DaoSession provided = module.getDaoSession(dbProvider.get());
    // Null sessions are rejected with NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DaoSession> create(LibModule module, Provider<SQLiteDatabase> dbProvider) {  
    return new LibModule_GetDaoSessionFactory(module, dbProvider);
  }
}
