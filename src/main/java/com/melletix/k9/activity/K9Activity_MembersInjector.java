/*
 * Fills the injected fields of K9Activity: it first injects whatever the AppCompatActivity
 * supertype needs, then sets trackerHelper from its provider. Passing null to injectMembers throws
 * a NullPointerException.
 */
package com.melletix.k9.activity;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class K9Activity_MembersInjector implements MembersInjector<K9Activity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public K9Activity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<Tracker> trackerHelperProvider) {  
    // These asserts run only when JVM assertions are enabled; otherwise a null argument surfaces
    // later during injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(K9Activity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's field.
    supertypeInjector.injectMembers(instance);
    // A value is fetched from the provider on every injection; whether it is shared depends on the
    // provider's scope.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<K9Activity> create(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<Tracker> trackerHelperProvider) {  
    return new K9Activity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
