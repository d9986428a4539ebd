/*
 * Produces SharedPreferences by resolving a Context and a CryptoHelper and handing both to
 * LibModule.getSharedPreferences, which decides how the CryptoHelper is used. The
 * messenger-settings and registration-manager factories take this type as input. Each get() calls
 * the module again.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<CryptoHelper> cryptoHelperProvider;
  public LibModule_GetSharedPreferencesFactory(LibModule module, Provider<Context> contextProvider, Provider<CryptoHelper> cryptoHelperProvider)   {  
      super();  
      assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert cryptoHelperProvider != null;
    this.cryptoHelperProvider = cryptoHelperProvider;
  }
  @Override
  public SharedPreferences get() {  
    // Context is fetched first, then the CryptoHelper, and both are obtained fresh on each call.
    SharedPreferences provided = module.getSharedPreferences(contextProvider.get(), cryptoHelperProvider.get());
    // A null result is turned into a NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<SharedPreferences> create(LibModule module, Provider<Context> contextProvider, Provider<CryptoHelper> cryptoHelperProvider)   {  
    return new LibModule_GetSharedPreferencesFactory(module, contextProvider, cryptoHelperProvider);
  }
}
