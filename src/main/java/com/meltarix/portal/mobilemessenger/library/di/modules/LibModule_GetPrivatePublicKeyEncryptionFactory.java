/*
 * Produces a PrivatePublicKeyEncryption by resolving a CryptoHelper and a Directories instance and
 * passing both to LibModule.getPrivatePublicKeyEncryption. Directories is the type
 * LibModule_ProvideDirectoriesFactory builds. Each get() resolves both providers anew and calls
 * the module again.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetPrivatePublicKeyEncryptionFactory implements Factory<PrivatePublicKeyEncryption> {
  private final LibModule module;
  private final Provider<CryptoHelper> cryptoHelperProvider;
  private final Provider<Directories> directoriesProvider;
  public LibModule_GetPrivatePublicKeyEncryptionFactory(LibModule module, Provider<CryptoHelper> cryptoHelperProvider, Provider<Directories> directoriesProvider)   {  
      super();  
      // Checked only when assertions are enabled.
      assert module != null;
    this.module = module;
    assert cryptoHelperProvider != null;
    this.cryptoHelperProvider = cryptoHelperProvider;
    assert directoriesProvider != null;
    this.directoriesProvider = directoriesProvider;
  }
  @Override
  public PrivatePublicKeyEncryption get() {  
    // The CryptoHelper is fetched before Directories, and an exception from either provider skips
    // the module call.
    PrivatePublicKeyEncryption provided = module.getPrivatePublicKeyEncryption(cryptoHelperProvider.get(), directoriesProvider.get());
    // Any null from the module is rejected with a NullPointerException instead of being returned.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<PrivatePublicKeyEncryption> create(LibModule module, Provider<CryptoHelper> cryptoHelperProvider, Provider<Directories> directoriesProvider)   {  
    return new LibModule_GetPrivatePublicKeyEncryptionFactory(module, cryptoHelperProvider, directoriesProvider);
  }
}
