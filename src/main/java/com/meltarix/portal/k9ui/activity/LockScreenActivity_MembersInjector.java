/*
 * Fills the injected members of a LockScreenActivity: the BaseActivity injector runs first so the
 * inherited fields are set, then a Tracker taken from its provider is stored in trackerHelper.
 * create only wraps the constructor. Both arguments are checked by assertions, and injecting into
 * a null instance throws NullPointerException.
 */
package com.meltarix.portal.k9ui.activity;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.BaseActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LockScreenActivity_MembersInjector implements MembersInjector<LockScreenActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public LockScreenActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(LockScreenActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider again; whether the same Tracker comes back depends on the
    // provider.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<LockScreenActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new LockScreenActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
