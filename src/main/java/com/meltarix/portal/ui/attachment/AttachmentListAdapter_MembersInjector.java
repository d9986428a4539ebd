/*
 * Dagger members injector for AttachmentListAdapter: it first runs the injector for the
 * CursorAdapter supertype and then sets trackerHelper from its provider.
 */
package com.meltarix.portal.ui.attachment;

import android.support.v4.widget.CursorAdapter;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AttachmentListAdapter_MembersInjector implements MembersInjector<AttachmentListAdapter> {
  private final MembersInjector<CursorAdapter> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public AttachmentListAdapter_MembersInjector(
      MembersInjector<CursorAdapter> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    // These null checks are assertions, active only when assertions are enabled, whereas
    // injectMembers rejects a null instance explicitly.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(AttachmentListAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls get on each injection; whether the same Tracker comes back depends on how the provider
    // is scoped.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  /**
   * Static factory with the same arguments as the constructor.
   */
  public static MembersInjector<AttachmentListAdapter> create(
      MembersInjector<CursorAdapter> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new AttachmentListAdapter_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
