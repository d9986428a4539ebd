/*
 * Sets the tracker field of an ActivityLifecycleTracker from a Dagger provider; create builds the
 * injector and injectMembers assigns the field.
 */
package com.meltarix.portal.tracking;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivityLifecycleTracker_MembersInjector implements MembersInjector<ActivityLifecycleTracker> {
  private final Provider<Tracker> trackerHelperProvider;

  public ActivityLifecycleTracker_MembersInjector(
      Provider<Tracker> trackerHelperProvider) {
    // The assert only runs when assertions are enabled.
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(ActivityLifecycleTracker instance) {
    // A null instance fails with a message naming the cause instead of failing on the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on each injection, so its scope decides whether instances share one
    // tracker.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<ActivityLifecycleTracker> create(
      Provider<Tracker> trackerHelperProvider) {
    return new ActivityLifecycleTracker_MembersInjector(trackerHelperProvider);
  }
}
