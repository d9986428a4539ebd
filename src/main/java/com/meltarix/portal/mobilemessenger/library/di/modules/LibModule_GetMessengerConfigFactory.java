/*
 * Produces a MessengerConfig for Dagger by passing the Context from contextProvider to
 * LibModule.getMessengerConfig. Both the Context and the config are requested anew on each get()
 * call.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetMessengerConfigFactory implements Factory<MessengerConfig> {
  private final LibModule module;
  private final Provider<Context> contextProvider;

  /**
   * A null module or provider is caught only when assertions are enabled.
   */
  public LibModule_GetMessengerConfigFactory(LibModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public MessengerConfig get() {  
    MessengerConfig provided = module.getMessengerConfig(contextProvider.get());
    // A null config throws NullPointerException instead of being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MessengerConfig> create(LibModule module, Provider<Context> contextProvider) {  
    return new LibModule_GetMessengerConfigFactory(module, contextProvider);
  }
}
