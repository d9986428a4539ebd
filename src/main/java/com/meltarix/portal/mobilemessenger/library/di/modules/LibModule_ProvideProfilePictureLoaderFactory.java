/*
 * Creates a ProfilePictureLoader from a Context, a cursor-based DatabaseConnection and a
 * PicassoEncrypted instance, all taken from providers and passed to
 * LibModule.provideProfilePictureLoader. The factory holds only the module and its three
 * providers, and get() resolves them at call time. create() is the static entry point that returns
 * a new factory over the same arguments.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideProfilePictureLoaderFactory
  implements Factory<ProfilePictureLoader>
{
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  /**
   * Whether get() receives a shared or a fresh PicassoEncrypted depends on how this provider is
   * bound, not on this factory.
   */
  private final Provider<PicassoEncrypted> picassoEncryptedProvider;
  
  public LibModule_ProvideProfilePictureLoaderFactory(LibModule module, Provider<Context> contextProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider, Provider<PicassoEncrypted> picassoEncryptedProvider)
  {
    assert (module != null);
    this.module = module;
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
    assert (databaseConnectionProvider != null);
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert (picassoEncryptedProvider != null);
    this.picassoEncryptedProvider = picassoEncryptedProvider;
  }
  
  @Override
  public ProfilePictureLoader get()
  {
    // Each call to get() asks every provider again and calls the module again, so repeated calls
    // may yield distinct loaders.
    ProfilePictureLoader profilePictureLoader = module.provideProfilePictureLoader(contextProvider.get(), databaseConnectionProvider.get(), picassoEncryptedProvider.get());
    if (profilePictureLoader == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return profilePictureLoader;
  }
  
  public static Factory<ProfilePictureLoader> create(LibModule module, Provider<Context> contextProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider, Provider<PicassoEncrypted> picassoEncryptedProvider)
  {
    return new LibModule_ProvideProfilePictureLoaderFactory(module, contextProvider, databaseConnectionProvider, picassoEncryptedProvider);
  }
}
