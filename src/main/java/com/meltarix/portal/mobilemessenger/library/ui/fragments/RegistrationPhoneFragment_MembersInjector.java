/*
 * Injects a RegistrationPhoneFragment for the dagger MembersInjector contract. injectMembers first
 * runs the base-class injector for the inherited fields, then sets trackingInfo from its provider.
 * create builds the injector from those two parts.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationPhoneFragment_MembersInjector
    implements MembersInjector<RegistrationPhoneFragment> {
  private final MembersInjector<RegistrationBaseFragment> supertypeInjector;
  private final Provider<TrackingInfo> trackingInfoProvider;

  public RegistrationPhoneFragment_MembersInjector(
      MembersInjector<RegistrationBaseFragment> supertypeInjector,
      Provider<TrackingInfo> trackingInfoProvider) {
    // These checks run only when JVM assertions are enabled; otherwise null arguments are stored
    // unchecked.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackingInfoProvider != null;
    this.trackingInfoProvider = trackingInfoProvider;
  }

  @Override
  public void injectMembers(RegistrationPhoneFragment instance) {
    if (instance == null) {
      // A null instance fails at once instead of failing later inside the supertype injector.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.trackingInfo = trackingInfoProvider.get();
  }

  public static MembersInjector<RegistrationPhoneFragment> create(
      MembersInjector<RegistrationBaseFragment> supertypeInjector,
      Provider<TrackingInfo> trackingInfoProvider) {
    return new RegistrationPhoneFragment_MembersInjector(supertypeInjector, trackingInfoProvider);
  }
}
