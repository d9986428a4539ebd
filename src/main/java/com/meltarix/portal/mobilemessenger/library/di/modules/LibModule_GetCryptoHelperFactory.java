/*
 * Supplies the CryptoHelper from LibModule to Dagger, calling the module afresh on every get().
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;

import dagger.internal.Factory;

public final class LibModule_GetCryptoHelperFactory implements Factory<CryptoHelper> {
  private final LibModule module;

  public LibModule_GetCryptoHelperFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public CryptoHelper get() {  
    CryptoHelper provided = module.getCryptoHelper();
    // A null helper is refused with NullPointerException, so injection fails at once instead of
    // when the helper is first used.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<CryptoHelper> create(LibModule module) {  
    return new LibModule_GetCryptoHelperFactory(module);
  }
}
