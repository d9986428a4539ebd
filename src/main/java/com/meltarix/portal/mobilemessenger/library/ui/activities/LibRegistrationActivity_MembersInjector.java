/*
 * Dagger members injector that fills the three @Inject fields of LibRegistrationActivity.
 * Construction stores the supertype injector and one provider per field. injectMembers first runs
 * the supertype injector and then assigns each field from its provider's get(). A null instance is
 * rejected with NullPointerException before anything is touched, and the constructor's asserts
 * check their arguments only when assertions are enabled.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibRegistrationActivity_MembersInjector implements MembersInjector<LibRegistrationActivity> {
  /**
   * Runs any injection declared for AppCompatActivity before this class's own fields are set.
   */
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<BrainTracker> brainTrackerProvider;
  private final Provider<RegistrationManager> registrationManagerProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;

  public LibRegistrationActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<MessengerSettings> messengerSettingsProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert brainTrackerProvider != null;
    this.brainTrackerProvider = brainTrackerProvider;
    assert registrationManagerProvider != null;
    this.registrationManagerProvider = registrationManagerProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
  }

  @Override
  public void injectMembers(LibRegistrationActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider again, so whether instances are shared depends on how the
    // provider is scoped.
    instance.brainTracker = brainTrackerProvider.get();
    instance.registrationManager = registrationManagerProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
  }

  /**
   * Static factory that only calls the constructor with the same four arguments.
   */
  public static MembersInjector<LibRegistrationActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<MessengerSettings> messengerSettingsProvider) {
    return new LibRegistrationActivity_MembersInjector(
        supertypeInjector, brainTrackerProvider, registrationManagerProvider, messengerSettingsProvider);
  }
}
