/*
 * Builds a PushRegistrationInfoHolder from SharedPreferences and MessengerConfig through
 * LibModule.providePushRegistrationInfoHolder. The constructor records the module and both
 * providers, and get() resolves them and calls the module on each call. create() is a static
 * shortcut to the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvidePushRegistrationInfoHolderFactory
  implements Factory<PushRegistrationInfoHolder>
{
  private final LibModule module;
  /**
   * The SharedPreferences instance comes from whatever binding this provider carries; this factory
   * never picks the preferences file.
   */
  private final Provider<SharedPreferences> prefsProvider;
  private final Provider<MessengerConfig> messengerConfigProvider;
  
  public LibModule_ProvidePushRegistrationInfoHolderFactory(LibModule module, Provider<SharedPreferences> prefsProvider, Provider<MessengerConfig> messengerConfigProvider)
  {
    assert (module != null);
    this.module = module;
    assert (prefsProvider != null);
    this.prefsProvider = prefsProvider;
    assert (messengerConfigProvider != null);
    this.messengerConfigProvider = messengerConfigProvider;
  }
  
  @Override
  public PushRegistrationInfoHolder get()
  {
    // A null holder is not passed on: the check below turns it into a NullPointerException with a
    // fixed message.
    PushRegistrationInfoHolder pushRegistrationInfoHolder = module.providePushRegistrationInfoHolder(prefsProvider.get(), messengerConfigProvider.get());
    if (pushRegistrationInfoHolder == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return pushRegistrationInfoHolder;
  }
  
  public static Factory<PushRegistrationInfoHolder> create(LibModule module, Provider<SharedPreferences> prefsProvider, Provider<MessengerConfig> messengerConfigProvider)
  {
    return new LibModule_ProvidePushRegistrationInfoHolderFactory(module, prefsProvider, messengerConfigProvider);
  }
}
