/*
 * Produces MessengerSettings on request by resolving a Context, SharedPreferences and
 * MessengerConfig and handing them, with the database provider, to LibModule.getMessengerSettings.
 * The module and all four providers are fixed at construction, either directly or through create.
 * Each get() call repeats the resolution and the module call, so this class holds no built
 * instance of its own.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetMessengerSettingsFactory implements Factory<MessengerSettings> {
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<SharedPreferences> preferencesProvider;
  private final Provider<MessengerConfig> configProvider;
  private final Provider<SQLiteDatabase> databaseProvider;
  public LibModule_GetMessengerSettingsFactory(LibModule module, Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider, Provider<MessengerConfig> configProvider, Provider<SQLiteDatabase> databaseProvider)   {  
      super();  
      // These assert lines only run when assertions are enabled in the JVM. Without them a null
      // argument is stored and only shows up as a NullPointerException once get() touches it.
      assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }
  @Override
  public MessengerSettings get() {  
    // The SQLiteDatabase provider is passed as a Provider and not resolved here, so
    // getMessengerSettings decides whether and when the database is obtained.
    MessengerSettings provided = module.getMessengerSettings(contextProvider.get(), preferencesProvider.get(), configProvider.get(), databaseProvider);
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<MessengerSettings> create(LibModule module, Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider, Provider<MessengerConfig> configProvider, Provider<SQLiteDatabase> databaseProvider)   {  
    return new LibModule_GetMessengerSettingsFactory(module, contextProvider, preferencesProvider, configProvider, databaseProvider);
  }
}
