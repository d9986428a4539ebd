/*
 * Fills the injected members of RoomMembersSelectionFragment: ContactsSelectionFragment members
 * first, through the supertype injector, then eventBus and messengerSettings, each with a fresh
 * get() from its provider.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class RoomMembersSelectionFragment_MembersInjector implements MembersInjector<RoomMembersSelectionFragment> {
  private final MembersInjector<ContactsSelectionFragment> supertypeInjector;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;

  /**
   * The asserts reject null arguments only when assertions are enabled; without them a null
   * provider is stored and fails only at injection time.
   */
  public RoomMembersSelectionFragment_MembersInjector(MembersInjector<ContactsSelectionFragment> supertypeInjector, Provider<EventBus> eventBusProvider, Provider<MessengerSettings> messengerSettingsProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
  }

  @Override
  public void injectMembers(RoomMembersSelectionFragment instance) {  
    // Rejects a null fragment with NullPointerException before any member is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members are filled before this class's two fields.
    supertypeInjector.injectMembers(instance);
    instance.eventBus = eventBusProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
  }

  /**
   * Static factory that only wraps the constructor.
   */
  public static MembersInjector<RoomMembersSelectionFragment> create(MembersInjector<ContactsSelectionFragment> supertypeInjector, Provider<EventBus> eventBusProvider, Provider<MessengerSettings> messengerSettingsProvider) {  
      return new RoomMembersSelectionFragment_MembersInjector(supertypeInjector, eventBusProvider, messengerSettingsProvider);
  }
}
