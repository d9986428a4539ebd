/*
 * Produces a BackgroundManager for Dagger: each get() first pulls a Context from contextProvider,
 * then passes it to LibModule.getBackgroundManager.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.analytics.BackgroundManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetBackgroundManagerFactory implements Factory<BackgroundManager> {
  private final LibModule module;
  private final Provider<Context> contextProvider;

  /**
   * The asserts reject null arguments only when assertions are enabled. Otherwise a null fails
   * later, in get().
   */
  public LibModule_GetBackgroundManagerFactory(LibModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public BackgroundManager get() {  
    BackgroundManager provided = module.getBackgroundManager(contextProvider.get());
    // A null result throws instead of being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BackgroundManager> create(LibModule module, Provider<Context> contextProvider) {  
    return new LibModule_GetBackgroundManagerFactory(module, contextProvider);
  }
}
