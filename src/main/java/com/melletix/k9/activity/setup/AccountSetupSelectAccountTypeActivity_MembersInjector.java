/*
 * Fills the injected fields of AccountSetupSelectAccountTypeActivity. Members declared by
 * K9SetupActivity are injected first, then trackerHelper is assigned from its provider. create is
 * a static factory equivalent to the constructor.
 */
package com.melletix.k9.activity.setup;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

public final class AccountSetupSelectAccountTypeActivity_MembersInjector implements MembersInjector<AccountSetupSelectAccountTypeActivity> {
  private final MembersInjector<K9SetupActivity> supertypeInjector;
  private final javax.inject.Provider<Tracker> trackerHelperProvider;

  public AccountSetupSelectAccountTypeActivity_MembersInjector(MembersInjector<K9SetupActivity> supertypeInjector, javax.inject.Provider<Tracker> trackerHelperProvider) {  
    // These null checks run only when the VM has assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(AccountSetupSelectAccountTypeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members come first; a new get call is made on every injection, and whether it
    // returns a shared Tracker depends on the provider's binding.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<AccountSetupSelectAccountTypeActivity> create(MembersInjector<K9SetupActivity> supertypeInjector, javax.inject.Provider<Tracker> trackerHelperProvider) {  
      return new AccountSetupSelectAccountTypeActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
