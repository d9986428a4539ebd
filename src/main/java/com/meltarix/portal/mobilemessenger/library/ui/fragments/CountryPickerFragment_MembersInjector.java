/*
 * Fills the InputMethodManager field of CountryPickerFragment for Dagger after first running the
 * injector for the Fragment base class; create is a static factory that matches the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CountryPickerFragment_MembersInjector implements MembersInjector<CountryPickerFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<InputMethodManager> inputMethodManagerProvider;

  public CountryPickerFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<InputMethodManager> inputMethodManagerProvider) {
    // These asserts check only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert inputMethodManagerProvider != null;
    this.inputMethodManagerProvider = inputMethodManagerProvider;
  }

  @Override
  public void injectMembers(CountryPickerFragment instance) {
    // A null fragment is rejected before either injection step runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.inputMethodManager = inputMethodManagerProvider.get();
  }

  public static MembersInjector<CountryPickerFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<InputMethodManager> inputMethodManagerProvider) {
    return new CountryPickerFragment_MembersInjector(supertypeInjector, inputMethodManagerProvider);
  }
}
