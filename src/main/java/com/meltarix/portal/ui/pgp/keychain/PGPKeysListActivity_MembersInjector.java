/*
 * Fills a PGPKeysListActivity's injectable fields: the BaseActivity injector handles the
 * superclass fields first, then the Tracker provider supplies trackerHelper.
 */
package com.meltarix.portal.ui.pgp.keychain;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.BaseActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PGPKeysListActivity_MembersInjector implements MembersInjector<PGPKeysListActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public PGPKeysListActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    // These asserts only run when assertions are enabled; otherwise null arguments are stored
    // without complaint.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(PGPKeysListActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass fields are injected before trackerHelper, and a null instance is rejected first
    // with a NullPointerException.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<PGPKeysListActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new PGPKeysListActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
