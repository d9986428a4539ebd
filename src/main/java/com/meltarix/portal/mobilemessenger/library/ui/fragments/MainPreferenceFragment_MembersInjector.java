/*
 * Fills the two injected fields of MainPreferenceFragment. injectMembers first runs the injector
 * for PreferenceFragmentCompat, then asks each provider for a value and assigns it. Each injection
 * therefore calls get again and receives whatever scoping the provider applies.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainPreferenceFragment_MembersInjector
    implements MembersInjector<MainPreferenceFragment> {
  private final MembersInjector<PreferenceFragmentCompat> supertypeInjector;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<Class<? extends AppCompatActivity>> aboutActivityClassProvider;

  public MainPreferenceFragment_MembersInjector(
      MembersInjector<PreferenceFragmentCompat> supertypeInjector, 
      Provider<MessengerSettings> messengerSettingsProvider, 
      Provider<Class<? extends AppCompatActivity>> aboutActivityClassProvider) {
    // These asserts check only when Java assertions are enabled; otherwise a null provider fails
    // later, on the first injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert aboutActivityClassProvider != null;
    this.aboutActivityClassProvider = aboutActivityClassProvider;
  }

  @Override
  public void injectMembers(MainPreferenceFragment instance) {
    // A null target is rejected with NullPointerException before the supertype injector or any
    // provider runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.aboutActivityClass = aboutActivityClassProvider.get();
  }

  /**
   * Static factory taking the same arguments as the constructor, returned as the MembersInjector
   * interface.
   */
  public static MembersInjector<MainPreferenceFragment> create(
      MembersInjector<PreferenceFragmentCompat> supertypeInjector, 
      Provider<MessengerSettings> messengerSettingsProvider, 
      Provider<Class<? extends AppCompatActivity>> aboutActivityClassProvider) {
    return new MainPreferenceFragment_MembersInjector(supertypeInjector, messengerSettingsProvider, aboutActivityClassProvider);  
  }
}
