/*
 * Produces a RegistrationManager by resolving six dependencies and passing them to
 * LibModule.getRegistrationManager: a Context, a RegistrationProvider, SharedPreferences, a
 * TokenProvider, MessengerSettings and an EventBus. RegistrationProvider, SharedPreferences,
 * TokenProvider and MessengerSettings are the types built by other factories in this package.
 * Every get() resolves all six providers again and calls the module again.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class LibModule_GetRegistrationManagerFactory implements Factory<RegistrationManager> {
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<RegistrationProvider> backendProvider;
  private final Provider<SharedPreferences> prefsProvider;
  private final Provider<TokenProvider> tokenProvider;
  private final Provider<MessengerSettings> settingsProvider;
  /**
   * The EventBus is the greenrobot event bus and is resolved last, as the sixth argument.
   */
  private final Provider<EventBus> eventBusProvider;
  public LibModule_GetRegistrationManagerFactory(LibModule module, Provider<Context> contextProvider, Provider<RegistrationProvider> backendProvider, Provider<SharedPreferences> prefsProvider, Provider<TokenProvider> tokenProvider, Provider<MessengerSettings> settingsProvider, Provider<EventBus> eventBusProvider)   {  
      super();  
      // Checked only with assertions on; a null kept here fails on the first get().
      assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert backendProvider != null;
    this.backendProvider = backendProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert tokenProvider != null;
    this.tokenProvider = tokenProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }
  @Override
  public RegistrationManager get() {  
    // Providers are resolved in argument order, context first and event bus last. A provider that
    // throws prevents the module call.
    RegistrationManager provided = module.getRegistrationManager(contextProvider.get(), backendProvider.get(), prefsProvider.get(), tokenProvider.get(), settingsProvider.get(), eventBusProvider.get());
    // A null manager is reported as a NullPointerException instead of being handed to the caller.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<RegistrationManager> create(LibModule module, Provider<Context> contextProvider, Provider<RegistrationProvider> backendProvider, Provider<SharedPreferences> prefsProvider, Provider<TokenProvider> tokenProvider, Provider<MessengerSettings> settingsProvider, Provider<EventBus> eventBusProvider)   {  
    return new LibModule_GetRegistrationManagerFactory(module, contextProvider, backendProvider, prefsProvider, tokenProvider, settingsProvider, eventBusProvider);
  }
}
