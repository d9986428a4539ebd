/*
 * Forwards each Dagger request for a Clock to LibModule.getClock, with no caching here.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.library.utils.Clock;

import dagger.internal.Factory;

public final class LibModule_GetClockFactory implements Factory<Clock> {
  private final LibModule module;

  public LibModule_GetClockFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Clock get() {  
    Clock provided = module.getClock();
    // Null is turned into an immediate NullPointerException rather than an unusable injected
    // field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point equivalent to calling the constructor.
   */
  public static Factory<Clock> create(LibModule module) {  
    return new LibModule_GetClockFactory(module);
  }
}
