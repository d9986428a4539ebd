/*
 * Supplies the Fragments object from LibModule.provideFragments, calling the module on every
 * get().
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.module.Fragments;

import dagger.internal.Factory;

public final class LibModule_ProvideFragmentsFactory implements Factory<Fragments> {
  private final LibModule module;

  /**
   * The module is checked for null only when assertions are enabled.
   */
  public LibModule_ProvideFragmentsFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Fragments get() {  
    Fragments provided = module.provideFragments();
    // Null is turned into a NullPointerException here instead of an empty injected field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Fragments> create(LibModule module) {  
    return new LibModule_ProvideFragmentsFactory(module);
  }
}
