/*
 * Dagger members injector for EditProfilePictureFragment. The supertype injector sets inherited
 * fields, then the database connection is taken from its provider on each injection. Instances
 * come from the static create factory.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditProfilePictureFragment_MembersInjector implements MembersInjector<EditProfilePictureFragment> {
  private final MembersInjector<ProfilePictureActionsFragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;

  public EditProfilePictureFragment_MembersInjector(
      MembersInjector<ProfilePictureActionsFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider) {
    // The asserts run only with assertions enabled; otherwise a null provider is stored unchecked.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
  }

  @Override
  public void injectMembers(EditProfilePictureFragment instance) {
    // Checked explicitly, so a null fragment is rejected even when assertions are off.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.databaseConnection = databaseConnectionProvider.get();
  }

  public static MembersInjector<EditProfilePictureFragment> create(
      MembersInjector<ProfilePictureActionsFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider) {
    return new EditProfilePictureFragment_MembersInjector(supertypeInjector, databaseConnectionProvider);
  }
}
