/*
 * Fills the four @Inject fields of ContactsSelectionFragment for Dagger. The constructor, or
 * create, stores one Provider per field together with the injector for CursorLoaderBoundFragment.
 * injectMembers runs that supertype injector first, so the base-class fields are set before these,
 * and then assigns each field the value its Provider returns.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContactsSelectionFragment_MembersInjector implements MembersInjector<ContactsSelectionFragment> {
  /**
   * Injects the fields declared in CursorLoaderBoundFragment.
   */
  private final MembersInjector<CursorLoaderBoundFragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;

  public ContactsSelectionFragment_MembersInjector(
      MembersInjector<CursorLoaderBoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<DynamicDataProvider> dynamicDataProvider) {
    // These asserts check only when the JVM runs with assertions enabled; otherwise a null
    // argument is stored as it is.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
  }

  @Override
  public void injectMembers(ContactsSelectionFragment instance) {
    // A null fragment is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each field gets what its Provider returns at this call; whether that instance is shared
    // depends on the Provider's scope.
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
  }

  /**
   * Static factory that matches the constructor and takes the same five arguments in the same
   * order.
   */
  public static MembersInjector<ContactsSelectionFragment> create(
      MembersInjector<CursorLoaderBoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<DynamicDataProvider> dynamicDataProvider) {

    return new ContactsSelectionFragment_MembersInjector(supertypeInjector, databaseConnectionProvider, messengerSettingsProvider, profilePictureLoaderProvider, dynamicDataProvider);
  }
}
