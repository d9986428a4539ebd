/*
 * Fills EditProfileFragment's injected fields from Dagger providers. The supertype injector runs
 * first so inherited fields are set, then each of the four own fields gets a value from its
 * provider's get(). Instances come from the static create factory, which takes the providers in
 * the same order as the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditProfileFragment_MembersInjector implements MembersInjector<EditProfileFragment> {
  private final MembersInjector<ProfilePictureActionsFragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider;
  private final Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider;

  public EditProfileFragment_MembersInjector(
      MembersInjector<ProfilePictureActionsFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider) {
    // Java assert statements run only when assertions are enabled, so in a normal run a null
    // provider is stored here and fails only at injection time.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert registrationActivityClassProvider != null;
    this.registrationActivityClassProvider = registrationActivityClassProvider;
    assert profileActivityClassProvider != null;
    this.profileActivityClassProvider = profileActivityClassProvider;
  }

  @Override
  public void injectMembers(EditProfileFragment instance) {
    // This check is explicit, unlike the asserts, so a null fragment is rejected even when
    // assertions are off.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass fields are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, so whether fragments share one instance depends on the
    // provider's scope.
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
    // The two activity-class providers have the same type. They are told apart only by their order
    // in the constructor, which must match the qualifier each was created for.
    instance.registrationActivityClass = registrationActivityClassProvider.get();
    instance.profileActivityClass = profileActivityClassProvider.get();
  }

  public static MembersInjector<EditProfileFragment> create(
      MembersInjector<ProfilePictureActionsFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider) {
    return new EditProfileFragment_MembersInjector(supertypeInjector, databaseConnectionProvider, messengerSettingsProvider, registrationActivityClassProvider, profileActivityClassProvider);
  }
}
