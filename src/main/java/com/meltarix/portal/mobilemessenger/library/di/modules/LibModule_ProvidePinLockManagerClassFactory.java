/*
 * Hands out the Class object of a BasePinLockManagerFragment subtype chosen by
 * LibModule.providePinLockManagerClass, not an instance of it, so callers that need a fragment
 * must create it themselves.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockManagerFragment;

import dagger.internal.Factory;

public final class LibModule_ProvidePinLockManagerClassFactory
  implements Factory<Class<? extends BasePinLockManagerFragment>>
{
  private final LibModule module;
  
  public LibModule_ProvidePinLockManagerClassFactory(LibModule module)
  {
    assert (module != null);
    this.module = module;
  }
  
  @Override
  public Class<? extends BasePinLockManagerFragment> get()
  {
    // No providers are involved, so get() depends only on the module and rejects a null class with
    // a NullPointerException.
    Class<? extends BasePinLockManagerFragment> pinLockManagerClass = module.providePinLockManagerClass();
    if (pinLockManagerClass == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return pinLockManagerClass;
  }
  
  public static Factory<Class<? extends BasePinLockManagerFragment>> create(LibModule module)
  {
    return new LibModule_ProvidePinLockManagerClassFactory(module);
  }
}
