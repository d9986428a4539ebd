/*
 * Injects a CheckInterstitialCommand. It first runs the injector for its
 * AsyncCommand<InterstitialResult> supertype, then sets metrics from its Provider.
 */
package com.meltarix.portal.commands.ads;

import android.util.DisplayMetrics;

import com.meltarix.portal.ads.interstitial.InterstitialResult;
import com.meltarix.portal.commands.AsyncCommand;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CheckInterstitialCommand_MembersInjector
        implements MembersInjector<CheckInterstitialCommand> {
  private final MembersInjector<AsyncCommand<InterstitialResult>> supertypeInjector;
  private final Provider<DisplayMetrics> metricsProvider;

  public CheckInterstitialCommand_MembersInjector(
      MembersInjector<AsyncCommand<InterstitialResult>> supertypeInjector,
      Provider<DisplayMetrics> metricsProvider) {
    // These null checks run only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert metricsProvider != null;
    this.metricsProvider = metricsProvider;
  }

  @Override
  public void injectMembers(CheckInterstitialCommand instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs first so that inherited injected fields are filled before this class's own field.
    // Skipping it would leave them unset.
    supertypeInjector.injectMembers(instance);
    instance.metrics = metricsProvider.get();
  }

  public static MembersInjector<CheckInterstitialCommand> create(
      MembersInjector<AsyncCommand<InterstitialResult>> supertypeInjector,
      Provider<DisplayMetrics> metricsProvider) {  
      return new CheckInterstitialCommand_MembersInjector(supertypeInjector, metricsProvider);
  }
}
