/*
 * Fills LoginFragment's injected field for the dependency-injection component. injectMembers
 * rejects a null target, runs the Fragment supertype injector first and then assigns trackerHelper
 * from its provider on each call; create is a static factory for the constructor.
 */
package com.meltarix.portal.k9ui.fragment;

import android.support.v4.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginFragment_MembersInjector implements MembersInjector<LoginFragment> {
  private final MembersInjector<Fragment> supertypeInjector;

  private final Provider<Tracker> trackerHelperProvider;

  public LoginFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    // These null checks run only when JVM assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(LoginFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<LoginFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    return new LoginFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
