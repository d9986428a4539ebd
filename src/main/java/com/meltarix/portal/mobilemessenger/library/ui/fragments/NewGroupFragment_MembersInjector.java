/*
 * Fills NewGroupFragment's eventBus field, after running the plain Fragment injector first; the
 * provider is asserted non-null at construction and create is the matching static factory.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class NewGroupFragment_MembersInjector implements MembersInjector<NewGroupFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EventBus> eventBusProvider;

  public NewGroupFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<EventBus> eventBusProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(NewGroupFragment instance) {
    // A null target is rejected with a message before any injection runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The field has package access, and a fresh get is made on every injection.
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<NewGroupFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<EventBus> eventBusProvider) {
    return new NewGroupFragment_MembersInjector(supertypeInjector, eventBusProvider);
  }
}
