/*
 * Injects the fragment's dependencies. injectMembers rejects a null instance, runs the Fragment
 * supertype injector first and then sets trackerHelper from its provider. The create factory
 * builds the injector from both collaborators; the constructor's null checks only fire when
 * assertions are enabled.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.app.Fragment;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PGPEnterCodeFragment_MembersInjector implements MembersInjector<PGPEnterCodeFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public PGPEnterCodeFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(PGPEnterCodeFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are filled before the fragment's own field, following the class hierarchy.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get(); 
  }

  public static MembersInjector<PGPEnterCodeFragment> create(MembersInjector<Fragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {  
      return new PGPEnterCodeFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
