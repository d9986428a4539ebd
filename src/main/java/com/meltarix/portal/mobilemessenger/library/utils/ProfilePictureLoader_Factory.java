/*
 * Builds ProfilePictureLoader instances for dependency injection. The three providers are held,
 * and each get() call asks every provider for its current value and constructs a new loader from
 * them, so no loader instance is shared between calls. The static create method is only a
 * shorthand for the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfilePictureLoader_Factory implements Factory<ProfilePictureLoader> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;

  private final Provider<PicassoEncrypted> picassoEncryptedProvider;

  public ProfilePictureLoader_Factory(
      Provider<Context> contextProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider) {
    // These checks run only when JVM assertions are enabled; otherwise a null provider fails
    // later, at the first get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert picassoEncryptedProvider != null;
    this.picassoEncryptedProvider = picassoEncryptedProvider;
  }

  @Override
  public ProfilePictureLoader get() {
    // Dependencies are fetched in constructor order on every call, so whether a dependency is
    // shared is decided by its own provider.
    return new ProfilePictureLoader(
        contextProvider.get(), databaseConnectionProvider.get(), picassoEncryptedProvider.get());
  }

  public static Factory<ProfilePictureLoader> create(
      Provider<Context> contextProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider) {
    return new ProfilePictureLoader_Factory(
        contextProvider, databaseConnectionProvider, picassoEncryptedProvider);
  }
}
