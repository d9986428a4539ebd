/*
 * Fills the injected field of PinPreferenceFragment. It first runs the supertype's injector, then
 * assigns trackerHelper from its provider. The static create method builds the injector from both
 * dependencies.
 */
package com.meltarix.portal.preferences;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PinPreferenceFragment_MembersInjector implements MembersInjector<PinPreferenceFragment> {
  private final MembersInjector<PreferenceFragmentCompat> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public PinPreferenceFragment_MembersInjector(
      MembersInjector<PreferenceFragmentCompat> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    // These asserts only run when JVM assertions are enabled, so null arguments can pass through
    // otherwise.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(PinPreferenceFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype's members are injected before this type's own field.
    supertypeInjector.injectMembers(instance);
    // The provider is queried on every injection, so each call takes whatever Tracker it returns
    // at that time.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<PinPreferenceFragment> create(
      MembersInjector<PreferenceFragmentCompat> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new PinPreferenceFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
