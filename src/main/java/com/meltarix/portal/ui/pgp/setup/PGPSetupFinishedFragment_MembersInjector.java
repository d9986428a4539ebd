/*
 * Fills the @Inject field of PGPSetupFinishedFragment. It first runs the Fragment supertype's
 * injector, then sets trackerHelper from the provider. create is the static factory. Both
 * dependencies are checked for null only by assertions, which run only when assertions are
 * enabled.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PGPSetupFinishedFragment_MembersInjector implements MembersInjector<PGPSetupFinishedFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public PGPSetupFinishedFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(PGPSetupFinishedFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before the fragment's own field.
    supertypeInjector.injectMembers(instance);
    // The provider is asked again on each call, so each injected fragment gets whatever instance
    // the provider hands out at that moment.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<PGPSetupFinishedFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    return new PGPSetupFinishedFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
