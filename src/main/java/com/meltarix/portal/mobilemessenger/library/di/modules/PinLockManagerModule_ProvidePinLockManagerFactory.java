/*
 * Provides a PinLockManager by taking a HostApi from its provider and passing it to
 * PinLockManagerModule.providePinLockManager, which wraps the host's lock screen in an adapter.
 * The module and the provider are fixed at construction, and get() resolves the HostApi on each
 * call. create() builds the factory statically.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PinLockManagerModule_ProvidePinLockManagerFactory implements Factory<PinLockManager> {
  private final PinLockManagerModule module;

  private final Provider<HostApi> hostApiProvider;

  public PinLockManagerModule_ProvidePinLockManagerFactory(
      PinLockManagerModule module, Provider<HostApi> hostApiProvider) {
    assert module != null;
    this.module = module;
    assert hostApiProvider != null;
    this.hostApiProvider = hostApiProvider;
  }

  @Override
  public PinLockManager get() {
    // Because the module creates a new adapter on every call, each get() returns a distinct
    // PinLockManager instance.
    PinLockManager provided = module.providePinLockManager(hostApiProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PinLockManager> create(
      PinLockManagerModule module, Provider<HostApi> hostApiProvider) {
    return new PinLockManagerModule_ProvidePinLockManagerFactory(module, hostApiProvider);
  }
}
