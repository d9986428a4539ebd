/*
 * Produces a TokenProvider by resolving MessengerSettings and MessengerConfig and passing them to
 * LibModule.getTokenProvider. TokenProvider is in turn a dependency type of the
 * registration-manager factory. Nothing is cached, so each get() yields whatever the module
 * returns for that call.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetTokenProviderFactory implements Factory<TokenProvider> {
  private final LibModule module;
  private final Provider<MessengerSettings> settingsProvider;
  private final Provider<MessengerConfig> messengerConfigProvider;
  public LibModule_GetTokenProviderFactory(LibModule module, Provider<MessengerSettings> settingsProvider, Provider<MessengerConfig> messengerConfigProvider)   {  
      super();  
      // Checked only with assertions enabled.
      assert module != null;
    this.module = module;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert messengerConfigProvider != null;
    this.messengerConfigProvider = messengerConfigProvider;
  }
  @Override
  public TokenProvider get() {  
    // Settings are resolved before the config, and an exception from either stops the module call.
    TokenProvider provided = module.getTokenProvider(settingsProvider.get(), messengerConfigProvider.get());
    // Rejects a null TokenProvider with a NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<TokenProvider> create(LibModule module, Provider<MessengerSettings> settingsProvider, Provider<MessengerConfig> messengerConfigProvider)   {  
    return new LibModule_GetTokenProviderFactory(module, settingsProvider, messengerConfigProvider);
  }
}
