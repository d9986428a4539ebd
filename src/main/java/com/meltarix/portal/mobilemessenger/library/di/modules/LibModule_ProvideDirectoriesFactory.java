/*
 * Produces Directories by resolving a HostApi and passing it to LibModule.provideDirectories. The
 * key-encryption and protocol factories in this package take the result as a dependency.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideDirectoriesFactory implements Factory<Directories> {
  private final LibModule module;
  private final Provider<HostApi> hostApiProvider;
  public LibModule_ProvideDirectoriesFactory(LibModule module, Provider<HostApi> hostApiProvider)   {  
      super();  
      assert module != null;
    this.module = module;
    assert hostApiProvider != null;
    this.hostApiProvider = hostApiProvider;
  }
  @Override
  public Directories get() {  
    // The HostApi is resolved anew on every get(), and the module is called again each time, so
    // this factory keeps no Directories between calls.
    Directories provided = module.provideDirectories(hostApiProvider.get());
    // A null Directories is turned into a NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<Directories> create(LibModule module, Provider<HostApi> hostApiProvider)   {  
    return new LibModule_ProvideDirectoriesFactory(module, hostApiProvider);
  }
}
