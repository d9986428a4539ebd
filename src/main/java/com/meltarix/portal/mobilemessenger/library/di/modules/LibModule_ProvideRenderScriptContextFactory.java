/*
 * Provides a RenderScript context to Dagger, built by LibModule.provideRenderScriptContext from
 * the Context that contextProvider yields. Nothing is cached here, so each get() calls the module
 * again with a fresh provider result.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.renderscript.RenderScript;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideRenderScriptContextFactory implements Factory<RenderScript> {
  private final LibModule module;
  private final Provider<Context> contextProvider;

  /**
   * Null arguments are caught only when assertions are enabled.
   */
  public LibModule_ProvideRenderScriptContextFactory(LibModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public RenderScript get() {  
    RenderScript provided = module.provideRenderScriptContext(contextProvider.get());
    // A null RenderScript throws NullPointerException rather than being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RenderScript> create(LibModule module, Provider<Context> contextProvider) {  
    return new LibModule_ProvideRenderScriptContextFactory(module, contextProvider);
  }
}
