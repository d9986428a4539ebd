/*
 * Sets the one injectable field of a SingleContactSelectionFragment. injectMembers rejects null,
 * lets the ContactsSelectionFragment injector fill the inherited fields, then assigns
 * eventBusProvider.get() to eventBus. The constructor and create just store the two arguments.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class SingleContactSelectionFragment_MembersInjector implements MembersInjector<SingleContactSelectionFragment> {
  private final MembersInjector<ContactsSelectionFragment> supertypeInjector;
  private final Provider<EventBus> eventBusProvider;

  public SingleContactSelectionFragment_MembersInjector(
      MembersInjector<ContactsSelectionFragment> supertypeInjector,
      Provider<EventBus> eventBusProvider) {
    // The asserts check only when assertions are enabled; otherwise a null argument surfaces later
    // inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(SingleContactSelectionFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<SingleContactSelectionFragment> create(
      MembersInjector<ContactsSelectionFragment> supertypeInjector,
      Provider<EventBus> eventBusProvider) {
    return new SingleContactSelectionFragment_MembersInjector(supertypeInjector, eventBusProvider);
  }
}
