/*
 * Sets the trackerHelper field of a FolderClickListener from a Provider of Tracker. create and the
 * constructor only store the provider; each injectMembers call asks it for a Tracker and assigns
 * the result.
 */
package com.meltarix.portal.ui.folder;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderClickListener_MembersInjector implements MembersInjector<FolderClickListener> {
  private final Provider<Tracker> trackerHelperProvider;

  public FolderClickListener_MembersInjector(Provider<Tracker> trackerHelperProvider) {  
    // This assert only runs when Java assertions are enabled, whereas injectMembers rejects a null
    // target with an exception in every case.
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(FolderClickListener instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<FolderClickListener> create(Provider<Tracker> trackerHelperProvider) {  
      return new FolderClickListener_MembersInjector(trackerHelperProvider);
  }
}
