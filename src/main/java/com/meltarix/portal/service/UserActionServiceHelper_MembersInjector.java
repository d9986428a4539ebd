/*
 * Injects a Tracker into a UserActionServiceHelper's trackerHelper field, asking the stored
 * provider for an instance on each injectMembers call. create is a static factory for the same
 * constructor.
 */
package com.meltarix.portal.service;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public final class UserActionServiceHelper_MembersInjector implements MembersInjector<UserActionServiceHelper> {
  private final Provider<Tracker> trackerHelperProvider;

  public UserActionServiceHelper_MembersInjector(Provider<Tracker> trackerHelperProvider) {  
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(UserActionServiceHelper instance) {
    // A null target fails fast with an explicit message, so no provider lookup happens.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<UserActionServiceHelper> create(Provider<Tracker> trackerHelperProvider) {  
      return new UserActionServiceHelper_MembersInjector(trackerHelperProvider);
  }
}
