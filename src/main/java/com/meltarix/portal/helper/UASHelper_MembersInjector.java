/*
 * Sets UASHelper's injected tracker field from a Provider<Tracker> as a Dagger MembersInjector,
 * calling get() once for each injectMembers call.
 */
package com.meltarix.portal.helper;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UASHelper_MembersInjector implements MembersInjector<UASHelper> {
  private final Provider<Tracker> trackerHelperProvider;

  public UASHelper_MembersInjector(Provider<Tracker> trackerHelperProvider) {  
    // Only checked when assertions are enabled; otherwise a null provider fails later, in
    // injectMembers.
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(UASHelper instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<UASHelper> create(Provider<Tracker> trackerHelperProvider) {  
      return new UASHelper_MembersInjector(trackerHelperProvider);
  }
}
