/*
 * Fills the injected fields of AccountSetupNames. injectMembers first lets the K9Activity injector
 * set the inherited members and then sets trackerHelper from its provider. This is why
 * trackerHelper is ready once onCreate has called inject. create is a static factory equivalent to
 * the constructor.
 */
package com.melletix.k9.activity.setup;

import com.melletix.k9.activity.K9Activity;
import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

public final class AccountSetupNames_MembersInjector implements MembersInjector<AccountSetupNames> {
  private final MembersInjector<K9Activity> supertypeInjector;
  private final javax.inject.Provider<Tracker> trackerHelperProvider;

  public AccountSetupNames_MembersInjector(
      MembersInjector<K9Activity> supertypeInjector, javax.inject.Provider<Tracker> trackerHelperProvider) {
    // These checks run only when the VM has assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(AccountSetupNames instance) {
    // A null target fails fast before any injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<AccountSetupNames> create(
      MembersInjector<K9Activity> supertypeInjector, javax.inject.Provider<Tracker> trackerHelperProvider) {
    return new AccountSetupNames_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
