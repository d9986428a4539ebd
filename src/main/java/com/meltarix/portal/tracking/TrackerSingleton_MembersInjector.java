/*
 * Fills the mailTracker field of a TrackerSingleton from a Tracker provider, following Dagger's
 * MembersInjector contract; create wraps the provider, and injectMembers takes one value from it
 * on each call.
 */
package com.meltarix.portal.tracking;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrackerSingleton_MembersInjector implements MembersInjector<TrackerSingleton> {
  private final Provider<Tracker> mailTrackerProvider;

  public TrackerSingleton_MembersInjector(Provider<Tracker> mailTrackerProvider) {  
    // The assert checks only when JVM assertions are on; otherwise a null provider surfaces as a
    // NullPointerException at injectMembers.
    assert mailTrackerProvider != null;
    this.mailTrackerProvider = mailTrackerProvider;
  }

  @Override
  public void injectMembers(TrackerSingleton instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mailTracker = mailTrackerProvider.get();
  }

  public static MembersInjector<TrackerSingleton> create(Provider<Tracker> mailTrackerProvider) {  
      return new TrackerSingleton_MembersInjector(mailTrackerProvider);
  }
}
