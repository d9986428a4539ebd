/*
 * Builds a DismissedNotificationsKeeper on each get call, passing the Context the injected
 * provider supplies at that moment.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DismissedNotificationsKeeper_Factory implements Factory<DismissedNotificationsKeeper> {
  private final Provider<Context> contextProvider;

  public DismissedNotificationsKeeper_Factory(Provider<Context> contextProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public DismissedNotificationsKeeper get() {  
    // No instance is cached, so two calls give two keepers over the same preferences file.
    return new DismissedNotificationsKeeper(contextProvider.get());
  }

  public static Factory<DismissedNotificationsKeeper> create(Provider<Context> contextProvider) {  
    return new DismissedNotificationsKeeper_Factory(contextProvider);
  }
}
