/*
 * Dagger members injector that fills the six @Inject fields of WelcomeFragmentWithTokens from
 * providers, after first running the injector for WelcomeFragmentSimple. create and the
 * constructor take the supertype injector plus one provider per field. injectMembers rejects a
 * null instance and then calls get on each provider in turn. Whether a field receives a shared or
 * a new object is up to its provider. The fragment's onCreate reaches this through the library
 * component's inject call, and the fields are unset before that.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class WelcomeFragmentWithTokens_MembersInjector implements MembersInjector<WelcomeFragmentWithTokens> {
  private final MembersInjector<WelcomeFragmentSimple> supertypeInjector;
  private final Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider;
  private final Provider<HostApi> hostApiProvider;
  private final Provider<RegistrationManager> registrationManagerProvider;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<BrainTracker> brainTrackerProvider;
  private final Provider<TrackingInfo> trackingInfoProvider;

  public WelcomeFragmentWithTokens_MembersInjector(
      MembersInjector<WelcomeFragmentSimple> supertypeInjector,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider,
      Provider<HostApi> hostApiProvider,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<EventBus> eventBusProvider,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<TrackingInfo> trackingInfoProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later, when injectMembers calls get on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert registrationActivityClassProvider != null;
    this.registrationActivityClassProvider = registrationActivityClassProvider;
    assert hostApiProvider != null;
    this.hostApiProvider = hostApiProvider;
    assert registrationManagerProvider != null;
    this.registrationManagerProvider = registrationManagerProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert brainTrackerProvider != null;
    this.brainTrackerProvider = brainTrackerProvider;
    assert trackingInfoProvider != null;
    this.trackingInfoProvider = trackingInfoProvider;
  }

  @Override
  public void injectMembers(WelcomeFragmentWithTokens instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base-class fields are injected before the subclass fields, so the superclass is fully
    // set up first.
    supertypeInjector.injectMembers(instance);
    // get is called once per field on each injection.
    instance.registrationActivityClass = registrationActivityClassProvider.get();
    instance.hostApi = hostApiProvider.get();
    instance.registrationManager = registrationManagerProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.brainTracker = brainTrackerProvider.get();
    instance.trackingInfo = trackingInfoProvider.get();
  }

  /**
   * Takes the same arguments as the constructor and adds no checks of its own.
   */
  public static MembersInjector<WelcomeFragmentWithTokens> create(
      MembersInjector<WelcomeFragmentSimple> supertypeInjector,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider,
      Provider<HostApi> hostApiProvider,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<EventBus> eventBusProvider,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<TrackingInfo> trackingInfoProvider) {
    return new WelcomeFragmentWithTokens_MembersInjector(supertypeInjector, registrationActivityClassProvider, hostApiProvider, registrationManagerProvider, eventBusProvider, brainTrackerProvider, trackingInfoProvider);
  }
}
