/*
 * Dagger members injector that fills the two @Inject fields of InterstitialLoadingFragment. It
 * first runs the injector for the Fragment supertype, then assigns a Tracker and a Context taken
 * from their providers. create builds an instance from the same three arguments as the
 * constructor.
 */
package com.meltarix.portal.ads.interstitial;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InterstitialLoadingFragment_MembersInjector implements MembersInjector<InterstitialLoadingFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;
  private final Provider<Context> applicationContextProvider;

  public InterstitialLoadingFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider,
      Provider<Context> applicationContextProvider) {
    // These checks run only when the JVM has assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
    assert applicationContextProvider != null;
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public void injectMembers(InterstitialLoadingFragment instance) {
    // A null instance fails fast with an explicit message before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs first, so any Fragment-level injection happens before this
    // class's fields are set.
    supertypeInjector.injectMembers(instance);
    // Each injection calls get on the providers, so whether instances are shared depends on how
    // those providers are scoped.
    instance.trackerHelper = trackerHelperProvider.get();
    instance.applicationContext = applicationContextProvider.get();
  }

  public static MembersInjector<InterstitialLoadingFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider,
      Provider<Context> applicationContextProvider) {
    return new InterstitialLoadingFragment_MembersInjector(
        supertypeInjector, trackerHelperProvider, applicationContextProvider);
  }
}
