/*
 * Gives Dagger the Settings object from LibModule.provideSettings, calling the module on every
 * get().
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.module.Settings;

import dagger.internal.Factory;

public final class LibModule_ProvideSettingsFactory implements Factory<Settings> {
  private final LibModule module;

  public LibModule_ProvideSettingsFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Settings get() {  
    Settings provided = module.provideSettings();
    // Null is rejected with NullPointerException here rather than leaving the injected field
    // empty.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static equivalent of the constructor.
   */
  public static Factory<Settings> create(LibModule module) {  
    return new LibModule_ProvideSettingsFactory(module);
  }
}
