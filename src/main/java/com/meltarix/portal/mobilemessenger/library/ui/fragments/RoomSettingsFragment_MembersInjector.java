/*
 * Fills the injectable fields of a RoomSettingsFragment from six sources: an injector for the
 * inherited BoundFragment part and five Providers, one for each field. The constructor and create
 * only store these sources, and no provider is asked for a value until injectMembers runs.
 * injectMembers rejects a null fragment, lets the parent injector fill the inherited fields, then
 * calls get() on each provider in turn and assigns the result to the matching package-private
 * field of the fragment. Whether each get() hands back a shared object or a new one is up to that
 * provider.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class RoomSettingsFragment_MembersInjector implements MembersInjector<RoomSettingsFragment> {
  private final MembersInjector<BoundFragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;

  public RoomSettingsFragment_MembersInjector(
      MembersInjector<BoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider) {
    // These assert lines check only when Java assertions are enabled; otherwise a null argument is
    // stored and shows up later as a NullPointerException when injectMembers calls get() on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
  }

  @Override
  public void injectMembers(RoomSettingsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are filled before the subclass fields, so the BoundFragment part is
    // complete by the time the five assignments below run.
    supertypeInjector.injectMembers(instance);
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
  }

  /**
   * Returns a new injector holding the given injector and providers; none of them is called here.
   */
  public static MembersInjector<RoomSettingsFragment> create(
      MembersInjector<BoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider) {
    return new RoomSettingsFragment_MembersInjector(
        supertypeInjector,
        databaseConnectionProvider,
        dynamicDataProvider,
        messengerSettingsProvider,
        eventBusProvider,
        profilePictureLoaderProvider);
  }
}
