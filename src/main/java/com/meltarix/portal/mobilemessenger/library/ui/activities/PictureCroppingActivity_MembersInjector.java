/*
 * Dagger MembersInjector for PictureCroppingActivity. It first lets the AppCompatActivity injector
 * fill the inherited members, then sets the directories field by asking its provider on each
 * injectMembers call.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PictureCroppingActivity_MembersInjector implements MembersInjector<PictureCroppingActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Directories> directoriesProvider;

  public PictureCroppingActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Directories> directoriesProvider) {
    // Both arguments must be non-null, but the asserts check this only when assertions are
    // enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert directoriesProvider != null;
    this.directoriesProvider = directoriesProvider;
  }

  @Override
  public void injectMembers(PictureCroppingActivity instance) {
    // A null activity fails at once with a NullPointerException, before any member is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are filled first, then the subclass field.
    supertypeInjector.injectMembers(instance);
    instance.directories = directoriesProvider.get();
  }

  public static MembersInjector<PictureCroppingActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Directories> directoriesProvider) {
    return new PictureCroppingActivity_MembersInjector(supertypeInjector, directoriesProvider);
  }
}
