/*
 * Fills the injectable fields of a MainActivity. injectMembers first hands the instance to the
 * injector for LibBaseDrawerActivity so the inherited fields are set, then stores the class taken
 * from the registration-activity provider in registrationActivityClass. create only wraps the two
 * collaborators in a new instance.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final MembersInjector<LibBaseDrawerActivity> supertypeInjector;
  private final Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider;

  public MainActivity_MembersInjector(
      MembersInjector<LibBaseDrawerActivity> supertypeInjector,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert registrationActivityClassProvider != null;
    this.registrationActivityClassProvider = registrationActivityClassProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass fields are filled before the subclass field, so whatever the drawer base class
    // receives is already in place when registrationActivityClass is assigned.
    supertypeInjector.injectMembers(instance);
    instance.registrationActivityClass = registrationActivityClassProvider.get();
  }

  public static MembersInjector<MainActivity> create(
      MembersInjector<LibBaseDrawerActivity> supertypeInjector,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider) {
    return new MainActivity_MembersInjector(supertypeInjector, registrationActivityClassProvider);
  }
}
