/*
 * Fills the injectable fields of a MessagingController under the dagger MembersInjector contract:
 * first whatever the AbstractMessagingController injector sets, then trackerHelper from a Tracker
 * provider.
 */
package com.melletix.k9.controller;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessagingController_MembersInjector implements MembersInjector<MessagingController> {
  private final MembersInjector<AbstractMessagingController> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public MessagingController_MembersInjector(
      MembersInjector<AbstractMessagingController> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(MessagingController instance) {
    // A null instance fails with NullPointerException before either injection step runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Provider.get() is called on every injection, so the provider decides whether instances share
    // one Tracker.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<MessagingController> create(
      MembersInjector<AbstractMessagingController> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new MessagingController_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
