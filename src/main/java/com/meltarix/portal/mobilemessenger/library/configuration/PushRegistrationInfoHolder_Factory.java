/*
 * Builds PushRegistrationInfoHolder instances for Dagger from two providers, one for the
 * SharedPreferences and one for the MessengerConfig.
 */
package com.meltarix.portal.mobilemessenger.library.configuration;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushRegistrationInfoHolder_Factory implements Factory<PushRegistrationInfoHolder> {
  private final Provider<SharedPreferences> prefsProvider;
  private final Provider<MessengerConfig> messengerConfigProvider;

  public PushRegistrationInfoHolder_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<MessengerConfig> messengerConfigProvider) {  
    // These asserts check for null only when the VM runs with assertions enabled; otherwise a null
    // provider fails later, in get.
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert messengerConfigProvider != null;
    this.messengerConfigProvider = messengerConfigProvider;
  }

  @Override
  public PushRegistrationInfoHolder get() {  
    // Each call asks both providers again and returns a new holder; no instance is kept here.
    return new PushRegistrationInfoHolder(prefsProvider.get(), messengerConfigProvider.get());
  }

  public static Factory<PushRegistrationInfoHolder> create(Provider<SharedPreferences> prefsProvider,
      Provider<MessengerConfig> messengerConfigProvider) {  
    return new PushRegistrationInfoHolder_Factory(prefsProvider, messengerConfigProvider);
  }
}
