/*
 * Fills the two injected fields of a CryptoFileProvider from providers, after first running the
 * injector for the ContentProvider supertype. The fields are package-private, which lets this
 * class in the same package assign them directly.
 */
package com.meltarix.portal.mobilemessenger.library.crypto;

import android.content.ContentProvider;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CryptoFileProvider_MembersInjector implements MembersInjector<CryptoFileProvider> {
  private final MembersInjector<ContentProvider> supertypeInjector;
  private final Provider<CryptoHelper> cryptoHelperProvider;
  private final Provider<Directories> directoriesProvider;

  public CryptoFileProvider_MembersInjector(
      MembersInjector<ContentProvider> supertypeInjector,
      Provider<CryptoHelper> cryptoHelperProvider,
      Provider<Directories> directoriesProvider) {  
    // These asserts take effect only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert cryptoHelperProvider != null;
    this.cryptoHelperProvider = cryptoHelperProvider;
    assert directoriesProvider != null;
    this.directoriesProvider = directoriesProvider;
  }

  @Override
  public void injectMembers(CryptoFileProvider instance) {  
    // Fails at once with a clear message instead of injecting into a null reference.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members go first, then this class's fields.
    supertypeInjector.injectMembers(instance);
    // Each call takes fresh values from the providers; whether they are shared instances depends
    // on how the providers are bound.
    instance.cryptoHelper = cryptoHelperProvider.get();
    instance.directories = directoriesProvider.get();
  }

  public static MembersInjector<CryptoFileProvider> create(
      MembersInjector<ContentProvider> supertypeInjector,
      Provider<CryptoHelper> cryptoHelperProvider,
      Provider<Directories> directoriesProvider) {  
    return new CryptoFileProvider_MembersInjector(
        supertypeInjector, cryptoHelperProvider, directoriesProvider);
  }
}
