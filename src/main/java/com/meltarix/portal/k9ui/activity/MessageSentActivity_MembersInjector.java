/*
 * Supplies MessageSentActivity's injected fields as a dagger MembersInjector. It first injects the
 * BaseActivity members, then sets trackerHelper from its provider. A null instance is rejected
 * with a NullPointerException.
 */
package com.meltarix.portal.k9ui.activity;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.BaseActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageSentActivity_MembersInjector implements MembersInjector<MessageSentActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public MessageSentActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    // The asserts only take effect with assertions enabled; otherwise a null surfaces later in
    // injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(MessageSentActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is queried on each call, so whether instances share one Tracker depends on the
    // provider's scope.
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<MessageSentActivity> create(
      MembersInjector<BaseActivity> supertypeInjector, Provider<Tracker> trackerHelperProvider) {
    return new MessageSentActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
