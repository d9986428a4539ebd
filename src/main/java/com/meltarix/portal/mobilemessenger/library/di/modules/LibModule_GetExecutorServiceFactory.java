/*
 * Gives Dagger the ExecutorService from LibModule.getExecutorService. It differs from the cached
 * and file executor factories only in the module method it calls.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

public final class LibModule_GetExecutorServiceFactory implements Factory<ExecutorService> {
  private final LibModule module;

  public LibModule_GetExecutorServiceFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ExecutorService get() {  
    ExecutorService provided = module.getExecutorService();
    // Null is rejected here, so injected code never holds a missing executor.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ExecutorService> create(LibModule module) {  
    return new LibModule_GetExecutorServiceFactory(module);
  }
}
