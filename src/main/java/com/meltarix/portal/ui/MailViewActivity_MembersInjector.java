/*
 * Dagger members injector for MailViewActivity. It runs the BaseActivity injector first and then
 * assigns trackerHelper from its own provider on every call. The constructor's null checks are
 * asserts, active only with Java assertions enabled. A null instance always throws
 * NullPointerException.
 */
package com.meltarix.portal.ui;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MailViewActivity_MembersInjector implements MembersInjector<MailViewActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public MailViewActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(MailViewActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<MailViewActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new MailViewActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
