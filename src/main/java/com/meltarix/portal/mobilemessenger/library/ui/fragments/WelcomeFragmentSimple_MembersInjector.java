/*
 * Fills the injected field of WelcomeFragmentSimple as a Dagger MembersInjector: it runs the
 * Fragment supertype's injector first, then assigns registrationActivity from its provider.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WelcomeFragmentSimple_MembersInjector
    implements MembersInjector<WelcomeFragmentSimple> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Class<? extends AppCompatActivity>> registrationActivityProvider;

  public WelcomeFragmentSimple_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Class<? extends AppCompatActivity>> registrationActivityProvider) {
    // These null checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert registrationActivityProvider != null;
    this.registrationActivityProvider = registrationActivityProvider;
  }

  @Override
  public void injectMembers(WelcomeFragmentSimple instance) {
    // A null instance fails with an explicit NullPointerException before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // A value is fetched from the provider on each call, so injecting twice may assign different
    // results, depending on the provider's scope.
    instance.registrationActivity = registrationActivityProvider.get();
  }

  public static MembersInjector<WelcomeFragmentSimple> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Class<? extends AppCompatActivity>> registrationActivityProvider) {
    return new WelcomeFragmentSimple_MembersInjector(supertypeInjector, registrationActivityProvider);
  }
}
