/*
 * Supplies a PicassoEncrypted to Dagger, built by LibModule.getPicassoEncrypted from the Context
 * that contextProvider returns at each get() call.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetPicassoEncryptedFactory implements Factory<PicassoEncrypted> {
  private final LibModule module;
  /**
   * Queried lazily in get(), not in the constructor.
   */
  private final Provider<Context> contextProvider;

  public LibModule_GetPicassoEncryptedFactory(LibModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public PicassoEncrypted get() {  
    PicassoEncrypted provided = module.getPicassoEncrypted(contextProvider.get());
    // Null is rejected with NullPointerException, so callers never receive a missing instance.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut for the constructor.
   */
  public static Factory<PicassoEncrypted> create(LibModule module, Provider<Context> contextProvider) {  
    return new LibModule_GetPicassoEncryptedFactory(module, contextProvider);
  }
}
