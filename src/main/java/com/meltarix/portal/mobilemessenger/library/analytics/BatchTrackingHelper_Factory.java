/*
 * Dagger factory that builds a BatchTrackingHelper from four providers. get never caches, so each
 * call constructs a separate helper, and each helper restores its own saved batch from
 * preferences.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatchTrackingHelper_Factory implements Factory<BatchTrackingHelper> {
  private final Provider<Context> contextProvider;

  private final Provider<MessengerSettings> messengerSettingsProvider;

  private final Provider<TrackingInfo> trackingInfoProvider;

  private final Provider<Clock> clockProvider;

  public BatchTrackingHelper_Factory(
      Provider<Context> contextProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<TrackingInfo> trackingInfoProvider,
      Provider<Clock> clockProvider) {
    // These asserts check for null providers only when assertions are enabled; otherwise a null
    // provider fails later, inside get.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert trackingInfoProvider != null;
    this.trackingInfoProvider = trackingInfoProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
  }

  /**
   * Asks each provider for a value once per call, in the constructor's parameter order.
   */
  @Override
  public BatchTrackingHelper get() {
    return new BatchTrackingHelper(
        contextProvider.get(),
        messengerSettingsProvider.get(),
        trackingInfoProvider.get(),
        clockProvider.get());
  }

  /**
   * Static alternative to the constructor that returns the factory typed as Factory.
   */
  public static Factory<BatchTrackingHelper> create(
      Provider<Context> contextProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<TrackingInfo> trackingInfoProvider,
      Provider<Clock> clockProvider) {
    return new BatchTrackingHelper_Factory(
        contextProvider, messengerSettingsProvider, trackingInfoProvider, clockProvider);
  }
}
