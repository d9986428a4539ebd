/*
 * Dagger members injector that fills EnterPasswordDialogFragment's Tracker field. injectMembers
 * first runs the DialogFragment injector, then sets trackerHelper from its provider, and create is
 * the factory that receives both dependencies.
 */
package com.meltarix.portal.ui.pgp;

import android.support.v4.app.DialogFragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EnterPasswordDialogFragment_MembersInjector implements MembersInjector<EnterPasswordDialogFragment> {
  private final MembersInjector<DialogFragment> supertypeInjector;

  private final Provider<Tracker> trackerHelperProvider;

  public EnterPasswordDialogFragment_MembersInjector(
      MembersInjector<DialogFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    // These checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(EnterPasswordDialogFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype goes first, so members declared higher up are set before this class's field.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<EnterPasswordDialogFragment> create(
      MembersInjector<DialogFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new EnterPasswordDialogFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
