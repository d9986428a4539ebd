/*
 * Supplies Dagger with the javax.net.ssl HostnameVerifier returned by
 * LibModule.provideHostnameVerifier, asking the module again on each get().
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import dagger.internal.Factory;

import javax.net.ssl.HostnameVerifier;

public final class LibModule_ProvideHostnameVerifierFactory implements Factory<HostnameVerifier> {
  private final LibModule module;

  public LibModule_ProvideHostnameVerifierFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public HostnameVerifier get() {  
    HostnameVerifier provided = module.provideHostnameVerifier();
    // A null verifier raises NullPointerException here, so no caller receives a missing verifier.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HostnameVerifier> create(LibModule module) {  
    return new LibModule_ProvideHostnameVerifierFactory(module);
  }
}
