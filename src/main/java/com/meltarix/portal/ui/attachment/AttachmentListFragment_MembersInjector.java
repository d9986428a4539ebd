/*
 * Dagger members injector for AttachmentListFragment: it runs the Fragment supertype injector
 * first, then sets trackerHelper from its provider. create builds one from the two dependencies,
 * which the constructor asserts are non-null.
 */
package com.meltarix.portal.ui.attachment;

import android.support.v4.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AttachmentListFragment_MembersInjector implements MembersInjector<AttachmentListFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public AttachmentListFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {

    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(AttachmentListFragment instance) {
    // A null instance fails at once with a NullPointerException before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is asked on each injection, so every fragment gets whatever it supplies at that
    // moment.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<AttachmentListFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    return new AttachmentListFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
