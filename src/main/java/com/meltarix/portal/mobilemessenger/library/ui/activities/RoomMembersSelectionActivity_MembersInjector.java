/*
 * Dagger MembersInjector for RoomMembersSelectionActivity. After the AppCompatActivity injector
 * fills the inherited members, it sets the eventBus field from its provider. The activity's
 * onResume and onPause use that field, so injection in onCreate must run first.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class RoomMembersSelectionActivity_MembersInjector implements MembersInjector<RoomMembersSelectionActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<EventBus> eventBusProvider;

  public RoomMembersSelectionActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<EventBus> eventBusProvider) {
    // Non-null arguments are checked only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(RoomMembersSelectionActivity instance) {
    // A null target fails before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited members are filled before the activity's own field.
    supertypeInjector.injectMembers(instance);
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<RoomMembersSelectionActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<EventBus> eventBusProvider) {
    return new RoomMembersSelectionActivity_MembersInjector(supertypeInjector, eventBusProvider);
  }
}
