/*
 * Fills the four injected fields of PushTokenHandlerService from their providers, after letting
 * the IntentService supertype injector run on the same instance. The service's onCreate triggers
 * this through the lib component, so the fields are set before any intent is handled.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.IntentService;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PushTokenHandlerService_MembersInjector implements MembersInjector<PushTokenHandlerService> {
  private final MembersInjector<IntentService> supertypeInjector;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<MessengerConfig> messengerConfigProvider;
  private final Provider<ServiceBinderHelper> serviceBinderHelperProvider;
  private final Provider<PushRegistrationInfoHolder> pushRegistrationInfoHolderProvider;

  /**
   * Each assert checks a provider only when assertions are enabled; otherwise a null provider is
   * kept and fails at its first get().
   */
  public PushTokenHandlerService_MembersInjector(MembersInjector<IntentService> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<MessengerConfig> messengerConfigProvider,
      Provider<ServiceBinderHelper> serviceBinderHelperProvider,
      Provider<PushRegistrationInfoHolder> pushRegistrationInfoHolderProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert messengerConfigProvider != null;
    this.messengerConfigProvider = messengerConfigProvider;
    assert serviceBinderHelperProvider != null;
    this.serviceBinderHelperProvider = serviceBinderHelperProvider;
    assert pushRegistrationInfoHolderProvider != null;
    this.pushRegistrationInfoHolderProvider = pushRegistrationInfoHolderProvider;
  }

  @Override
  public void injectMembers(PushTokenHandlerService instance) {
    // A null instance is rejected before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members come first, then each field gets whatever its provider returns on this
    // call, shared or fresh depending on that provider's binding.
    supertypeInjector.injectMembers(instance);
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.messengerConfig = messengerConfigProvider.get();
    instance.serviceBinderHelper = serviceBinderHelperProvider.get();
    instance.pushRegistrationInfoHolder = pushRegistrationInfoHolderProvider.get();
  }

  /**
   * Static factory that only forwards to the constructor.
   */
  public static MembersInjector<PushTokenHandlerService> create(MembersInjector<IntentService> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<MessengerConfig> messengerConfigProvider,
      Provider<ServiceBinderHelper> serviceBinderHelperProvider,
      Provider<PushRegistrationInfoHolder> pushRegistrationInfoHolderProvider) {
    return new PushTokenHandlerService_MembersInjector(supertypeInjector, messengerSettingsProvider, messengerConfigProvider, serviceBinderHelperProvider, pushRegistrationInfoHolderProvider);
  }
}
