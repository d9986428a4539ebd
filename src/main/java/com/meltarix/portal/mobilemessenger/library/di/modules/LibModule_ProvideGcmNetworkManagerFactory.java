/*
 * Provides a GcmNetworkManager to Dagger. get() fetches a Context from contextProvider and passes
 * it to LibModule.provideGcmNetworkManager, so the Context used is whatever that provider supplies
 * at call time.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideGcmNetworkManagerFactory implements Factory<GcmNetworkManager> {
  private final LibModule module;
  private final Provider<Context> contextProvider;

  /**
   * When assertions are enabled, they reject null arguments before they are stored.
   */
  public LibModule_ProvideGcmNetworkManagerFactory(LibModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public GcmNetworkManager get() {  
    GcmNetworkManager provided = module.provideGcmNetworkManager(contextProvider.get());
    // A null manager throws NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<GcmNetworkManager> create(LibModule module, Provider<Context> contextProvider) {  
    return new LibModule_ProvideGcmNetworkManagerFactory(module, contextProvider);
  }
}
