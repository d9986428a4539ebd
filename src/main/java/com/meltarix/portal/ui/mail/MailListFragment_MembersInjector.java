/*
 * Fills a MailListFragment's injected members. injectMembers first runs the supertype injector for
 * the Fragment members, then assigns trackerHelper from its provider. A null instance throws
 * NullPointerException. The constructor's asserts check the arguments only when JVM assertions are
 * enabled.
 */
package com.meltarix.portal.ui.mail;

import android.support.v4.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MailListFragment_MembersInjector implements MembersInjector<MailListFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public MailListFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(MailListFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider's get runs on every injectMembers call, so each fragment instance receives
    // whatever Tracker the provider returns at that time.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<MailListFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    return new MailListFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
