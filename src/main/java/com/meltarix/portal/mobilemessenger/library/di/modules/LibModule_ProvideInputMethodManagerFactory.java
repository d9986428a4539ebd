/*
 * Hands Dagger the InputMethodManager from LibModule.provideInputMethodManager. The module method
 * takes no arguments, so no Context passes through this class.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.view.inputmethod.InputMethodManager;

import dagger.internal.Factory;

public final class LibModule_ProvideInputMethodManagerFactory implements Factory<InputMethodManager> {
  private final LibModule module;

  public LibModule_ProvideInputMethodManagerFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public InputMethodManager get() {  
    InputMethodManager provided = module.provideInputMethodManager();
    // Null is rejected with NullPointerException, so injected code never holds a missing manager.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<InputMethodManager> create(LibModule module) {  
    return new LibModule_ProvideInputMethodManagerFactory(module);
  }
}
