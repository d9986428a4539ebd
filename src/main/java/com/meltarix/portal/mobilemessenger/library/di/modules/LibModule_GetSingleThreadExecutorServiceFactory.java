/*
 * Supplies the ScheduledExecutorService from LibModule.getSingleThreadExecutorService. Unlike the
 * plain ExecutorService factories, it gives callers a type that can schedule delayed tasks.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

public final class LibModule_GetSingleThreadExecutorServiceFactory implements Factory<ScheduledExecutorService> {
  private final LibModule module;

  public LibModule_GetSingleThreadExecutorServiceFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {  
    ScheduledExecutorService provided = module.getSingleThreadExecutorService();
    // A null scheduler fails fast with NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ScheduledExecutorService> create(LibModule module) {  
    return new LibModule_GetSingleThreadExecutorServiceFactory(module);
  }
}
