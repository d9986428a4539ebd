/*
 * Dagger MembersInjector for RoomSettingsActivity. injectMembers fills the inherited
 * AppCompatActivity members first, then sets eventBus from its provider. create is a factory that
 * does the same as calling the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class RoomSettingsActivity_MembersInjector implements MembersInjector<RoomSettingsActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<EventBus> eventBusProvider;

  public RoomSettingsActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<EventBus> eventBusProvider) {
    // Both arguments are checked for null only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(RoomSettingsActivity instance) {
    // A null target fails at once, before any member is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<RoomSettingsActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<EventBus> eventBusProvider) {
    return new RoomSettingsActivity_MembersInjector(supertypeInjector, eventBusProvider);
  }
}
