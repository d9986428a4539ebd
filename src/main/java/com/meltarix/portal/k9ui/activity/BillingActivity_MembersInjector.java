/*
 * Dagger members injector for BillingActivity: it first runs the injector for the BaseActivity
 * supertype on the instance, then sets the instance's trackerHelper field from a Tracker provider,
 * so that the subclass field is filled only after the inherited members.
 */
package com.meltarix.portal.k9ui.activity;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.BaseActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BillingActivity_MembersInjector implements MembersInjector<BillingActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public BillingActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(BillingActivity instance) {
    // A null instance is rejected up front with a NullPointerException, before either the
    // supertype injector or the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is asked again on every injectMembers call, so whether two activities share one
    // Tracker depends on how that provider is bound.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<BillingActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {    return new BillingActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
