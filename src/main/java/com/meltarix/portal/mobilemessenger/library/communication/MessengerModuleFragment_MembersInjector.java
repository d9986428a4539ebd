/*
 * MembersInjector that fills the two injected fields of MessengerModuleFragment. The Fragment
 * supertype's injector runs first, then messengerSettings and eventBus are each taken from their
 * Provider at injection time. The static create factory takes the same three collaborators as the
 * constructor.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import android.support.v4.app.Fragment;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class MessengerModuleFragment_MembersInjector
    implements MembersInjector<MessengerModuleFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<EventBus> eventBusProvider;

  public MessengerModuleFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider) {
    // Java assertions run only when enabled at runtime, so in normal runs a null argument is not
    // caught here and only fails later in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(MessengerModuleFragment instance) {
    // A null instance is rejected before the supertype injector is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, so whether two fragments share one settings or bus
    // object depends on the provider.
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<MessengerModuleFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider) {
    return new MessengerModuleFragment_MembersInjector(
        supertypeInjector, messengerSettingsProvider, eventBusProvider);
  }
}
