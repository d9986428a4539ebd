/*
 * Hands Dagger the application Context held by LibModule. It asks the module again on every get()
 * call, since this class stores nothing but the module.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import dagger.internal.Factory;

public final class LibModule_GetApplicationContextFactory implements Factory<Context> {
  private final LibModule module;

  public LibModule_GetApplicationContextFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {  
    Context provided = module.getApplicationContext();
    // Null is rejected with NullPointerException, so no injected class receives a missing Context.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(LibModule module) {  
    return new LibModule_GetApplicationContextFactory(module);
  }
}
