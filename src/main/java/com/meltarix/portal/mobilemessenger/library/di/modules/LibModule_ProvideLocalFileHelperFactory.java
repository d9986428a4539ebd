/*
 * Supplies a LocalFileHelper by gathering a Context, the host's Directories and a CryptoHelper
 * from three providers and passing them to LibModule.provideLocalFileHelper. Construction only
 * records the providers, get() resolves them at call time, and create() wraps the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideLocalFileHelperFactory
  implements Factory<LocalFileHelper>
{
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<Directories> directoriesProvider;
  private final Provider<CryptoHelper> cryptoHelperProvider;
  
  public LibModule_ProvideLocalFileHelperFactory(LibModule module, Provider<Context> contextProvider, Provider<Directories> directoriesProvider, Provider<CryptoHelper> cryptoHelperProvider)
  {
    // These checks are Java assertions, so they run only when assertions are enabled; otherwise a
    // null argument is stored and the failure shows up as a NullPointerException on the first
    // get().
    assert (module != null);
    this.module = module;
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
    assert (directoriesProvider != null);
    this.directoriesProvider = directoriesProvider;
    assert (cryptoHelperProvider != null);
    this.cryptoHelperProvider = cryptoHelperProvider;
  }
  
  @Override
  public LocalFileHelper get()
  {
    // Java evaluates arguments left to right, so the Context provider is asked first, then
    // Directories, then CryptoHelper.
    LocalFileHelper localFileHelper = module.provideLocalFileHelper(contextProvider.get(), directoriesProvider.get(), cryptoHelperProvider.get());
    if (localFileHelper == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return localFileHelper;
  }
  
  public static Factory<LocalFileHelper> create(LibModule module, Provider<Context> contextProvider, Provider<Directories> directoriesProvider, Provider<CryptoHelper> cryptoHelperProvider)
  {
    return new LibModule_ProvideLocalFileHelperFactory(module, contextProvider, directoriesProvider, cryptoHelperProvider);
  }
}
