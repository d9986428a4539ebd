/*
 * Gives Dagger the HostApi from LibModule.provideHostApi. The module method takes no arguments, so
 * this factory depends on nothing but the module.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;

import dagger.internal.Factory;

public final class LibModule_ProvideHostApiFactory implements Factory<HostApi> {
  private final LibModule module;

  public LibModule_ProvideHostApiFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public HostApi get() {  
    HostApi provided = module.provideHostApi();
    // Null is refused with NullPointerException at injection.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HostApi> create(LibModule module) {  
    return new LibModule_ProvideHostApiFactory(module);
  }
}
