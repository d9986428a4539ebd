/*
 * Fills the injected fields of PublicKeyImportDialogFragment. injectMembers first runs the
 * injector for AbstractDialogFragment's fields, then sets trackerHelper from its provider. The
 * constructor and create only store these two collaborators, and the provider is asked for a
 * Tracker on every injection.
 */
package com.meltarix.portal.ui.pgp;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PublicKeyImportDialogFragment_MembersInjector
    implements MembersInjector<PublicKeyImportDialogFragment> {
  private final MembersInjector<AbstractDialogFragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public PublicKeyImportDialogFragment_MembersInjector(
      MembersInjector<AbstractDialogFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    // These asserts check only when JVM assertions are enabled. Otherwise a null collaborator is
    // first noticed when injectMembers uses it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(PublicKeyImportDialogFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass fields are filled before this class's own field, so each level is injected in
    // order.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<PublicKeyImportDialogFragment> create(
      MembersInjector<AbstractDialogFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new PublicKeyImportDialogFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
