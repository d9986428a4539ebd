/*
 * Sets the dependencies of ActivatePGPOnMobileDialogFragment. It first runs the injector of the
 * GenericDialogFragment superclass, then fills trackerHelper from its provider, so inherited
 * fields are set before the subclass's own.
 */
package com.meltarix.portal.ui.pgp;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.dialog.GenericDialogFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivatePGPOnMobileDialogFragment_MembersInjector implements MembersInjector<ActivatePGPOnMobileDialogFragment> {
  private final MembersInjector<GenericDialogFragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public ActivatePGPOnMobileDialogFragment_MembersInjector(
      MembersInjector<GenericDialogFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    // These assert checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(ActivatePGPOnMobileDialogFragment instance) {
    // A null target is rejected before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // A fresh get() is made on each injection, so sharing of the Tracker depends on how the
    // provider is scoped.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<ActivatePGPOnMobileDialogFragment> create(
      MembersInjector<GenericDialogFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new ActivatePGPOnMobileDialogFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
