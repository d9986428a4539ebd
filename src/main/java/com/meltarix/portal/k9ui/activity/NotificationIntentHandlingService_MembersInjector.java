/*
 * Fills the injectable fields of NotificationIntentHandlingService: first whatever the
 * IntentService supertype injector sets, then trackerHelper from its provider. The constructor
 * checks both collaborators with assert, which only takes effect when assertions are enabled.
 */
package com.meltarix.portal.k9ui.activity;

import android.app.IntentService;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotificationIntentHandlingService_MembersInjector implements MembersInjector<NotificationIntentHandlingService> {
  private final MembersInjector<IntentService> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public NotificationIntentHandlingService_MembersInjector(
      MembersInjector<IntentService> supertypeInjector, Provider<Tracker> trackerHelperProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(NotificationIntentHandlingService instance) {  
    // A null target is rejected with a NullPointerException before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members come first, then this class's own field; each call takes a fresh get()
    // from the provider.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<NotificationIntentHandlingService> create(
      MembersInjector<IntentService> supertypeInjector, Provider<Tracker> trackerHelperProvider) {      
      return new NotificationIntentHandlingService_MembersInjector(
          supertypeInjector, trackerHelperProvider);
  }
}
