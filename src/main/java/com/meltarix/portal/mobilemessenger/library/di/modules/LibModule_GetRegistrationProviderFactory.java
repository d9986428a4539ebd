/*
 * Produces a RegistrationProvider by resolving a Context and MessengerSettings and passing them to
 * LibModule.getRegistrationProvider. Each get() repeats both resolutions and the module call.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetRegistrationProviderFactory implements Factory<RegistrationProvider> {
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<MessengerSettings> settingsProvider;
  public LibModule_GetRegistrationProviderFactory(LibModule module, Provider<Context> contextProvider, Provider<MessengerSettings> settingsProvider)   {  
      super();  
      // The asserts take effect only when assertions are enabled in the JVM.
      assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }
  @Override
  public RegistrationProvider get() {  
    // Context is resolved before the settings, so a failure in the context provider leaves the
    // settings provider untouched.
    RegistrationProvider provided = module.getRegistrationProvider(contextProvider.get(), settingsProvider.get());
    // Null from the module is rejected with a NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  /**
   * Builds a new factory on every call, and nothing is shared between factories made this way.
   */
  public static Factory<RegistrationProvider> create(LibModule module, Provider<Context> contextProvider, Provider<MessengerSettings> settingsProvider)   {  
    return new LibModule_GetRegistrationProviderFactory(module, contextProvider, settingsProvider);
  }
}
