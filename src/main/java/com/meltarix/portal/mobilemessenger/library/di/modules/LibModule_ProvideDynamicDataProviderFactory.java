/*
 * Builds a DynamicDataProvider on demand by taking a Context and a cursor-based DatabaseConnection
 * from their providers and passing both to LibModule.provideDynamicDataProvider. The constructor
 * only stores the module and the providers, and nothing is resolved until get() runs. create() is
 * a static shortcut to the same constructor. Each get() call goes back to the module, so this
 * factory keeps no instance of its own between calls.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideDynamicDataProviderFactory
  implements Factory<DynamicDataProvider>
{
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  
  public LibModule_ProvideDynamicDataProviderFactory(LibModule module, Provider<Context> contextProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider)
  {
    assert (module != null);
    this.module = module;
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
    assert (databaseConnectionProvider != null);
    this.databaseConnectionProvider = databaseConnectionProvider;
  }
  
  @Override
  public DynamicDataProvider get()
  {
    DynamicDataProvider dynamicDataProvider = module.provideDynamicDataProvider(contextProvider.get(), databaseConnectionProvider.get());
    // A null result is rejected here instead of being handed to the injection target, so a module
    // method that returns null fails at the point of provision.
    if (dynamicDataProvider == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return dynamicDataProvider;
  }
  
  public static Factory<DynamicDataProvider> create(LibModule module, Provider<Context> contextProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider)
  {
    return new LibModule_ProvideDynamicDataProviderFactory(module, contextProvider, databaseConnectionProvider);
  }
}
