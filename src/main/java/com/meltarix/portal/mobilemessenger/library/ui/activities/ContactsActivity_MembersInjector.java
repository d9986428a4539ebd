/*
 * Fills the two injected fields of a ContactsActivity. It first runs the AppCompatActivity
 * supertype injector, then sets messengerSettings and eventBus from their providers. A new value
 * is requested from each provider on every injectMembers call, so whether instances are shared
 * depends on each provider's scope.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ContactsActivity_MembersInjector implements MembersInjector<ContactsActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<EventBus> eventBusProvider;

  public ContactsActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider) {  
    // The null checks here are Java asserts, which only run with assertions enabled; without them
    // a null provider is kept and fails on its first get().
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;  
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(ContactsActivity instance) {  
    // A null instance is rejected before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    // Direct assignment works only because both fields are package-private in ContactsActivity,
    // which ties this class to that package.
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<ContactsActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider) {  return new ContactsActivity_MembersInjector(supertypeInjector, messengerSettingsProvider, eventBusProvider);
  }
}
