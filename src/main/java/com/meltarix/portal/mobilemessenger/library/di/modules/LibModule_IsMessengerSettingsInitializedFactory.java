/*
 * Exposes the module's settings-initialized flag to Dagger as a Boolean, read afresh on each
 * get().
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import dagger.internal.Factory;

public final class LibModule_IsMessengerSettingsInitializedFactory implements Factory<Boolean> {
  private final LibModule module;

  public LibModule_IsMessengerSettingsInitializedFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Boolean get() {  
    // Unlike the other factories here, no null check guards this result.
    return module.isMessengerSettingsInitialized();
  }

  public static Factory<Boolean> create(LibModule module) {  
    return new LibModule_IsMessengerSettingsInitializedFactory(module);
  }
}
