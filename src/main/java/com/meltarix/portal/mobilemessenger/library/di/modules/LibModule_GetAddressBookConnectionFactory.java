/*
 * Supplies an AddressBookConnection to Dagger by asking LibModule for one, built from the Context
 * that contextProvider yields at each get() call. Nothing is cached here.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetAddressBookConnectionFactory implements Factory<AddressBookConnection> {
  private final LibModule module;
  private final Provider<Context> contextProvider;

  /**
   * Null arguments are caught only when assertions are enabled. Otherwise a null fails later,
   * inside get().
   */
  public LibModule_GetAddressBookConnectionFactory(LibModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AddressBookConnection get() {  
    AddressBookConnection provided = module.getAddressBookConnection(contextProvider.get());
    // A null from the module throws NullPointerException here rather than reaching the injected
    // class.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AddressBookConnection> create(LibModule module, Provider<Context> contextProvider) {  
    return new LibModule_GetAddressBookConnectionFactory(module, contextProvider);
  }
}
