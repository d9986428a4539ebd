/*
 * Supplies Dagger with the ServiceBinderHelper from LibModule.provideServiceBinderHelper. The
 * module method takes no arguments, and this class keeps no instance.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.library.service.ServiceBinderHelper;

import dagger.internal.Factory;

public final class LibModule_ProvideServiceBinderHelperFactory implements Factory<ServiceBinderHelper> {
  private final LibModule module;

  public LibModule_ProvideServiceBinderHelperFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ServiceBinderHelper get() {  
    ServiceBinderHelper provided = module.provideServiceBinderHelper();
    // A null helper raises NullPointerException, so the failure shows at injection, not at first
    // use.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ServiceBinderHelper> create(LibModule module) {  
    return new LibModule_ProvideServiceBinderHelperFactory(module);
  }
}
