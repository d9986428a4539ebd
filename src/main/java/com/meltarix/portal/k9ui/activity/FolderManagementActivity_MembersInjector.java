/*
 * Dagger members injector for FolderManagementActivity: it first runs the AppCompatActivity
 * supertype injector on the instance, then sets the trackerHelper field from a Tracker provider,
 * which keeps the same order as the other activity injectors, with inherited members filled before
 * the subclass field.
 */
package com.meltarix.portal.k9ui.activity;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderManagementActivity_MembersInjector
    implements MembersInjector<FolderManagementActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public FolderManagementActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(FolderManagementActivity instance) {
    // A null instance fails immediately, before any injection step has run.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // trackerHelper is package-visible, which lets this class in the same package assign it
    // directly.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<FolderManagementActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {    return new FolderManagementActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
