/*
 * Injects dependencies into an AccountSetupCheckSettingsActivity. The static factory or the
 * constructor stores a parent-class injector and a Tracker provider. Each call to injectMembers
 * first runs the parent injector and then sets the activity's trackerHelper field from the
 * provider.
 */
package com.melletix.k9.activity.setup;

import com.melletix.k9.activity.K9Activity;
import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

public final class AccountSetupCheckSettingsActivity_MembersInjector
  implements MembersInjector<AccountSetupCheckSettingsActivity>
{
  private final MembersInjector<K9Activity> supertypeInjector;
  private final javax.inject.Provider<Tracker> trackerHelperProvider;
  
  public AccountSetupCheckSettingsActivity_MembersInjector(MembersInjector<K9Activity> supertypeInjector, javax.inject.Provider<Tracker> trackerHelperProvider)
  {
    assert (supertypeInjector != null);
    this.supertypeInjector = supertypeInjector;
    assert (trackerHelperProvider != null);
    this.trackerHelperProvider = trackerHelperProvider;
  }
  
  public static MembersInjector<AccountSetupCheckSettingsActivity> create(MembersInjector<K9Activity> supertypeInjector, javax.inject.Provider<Tracker> trackerHelperProvider)
  {
    return new AccountSetupCheckSettingsActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
  
  @Override
  public void injectMembers(AccountSetupCheckSettingsActivity instance)
  {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The parent injector runs first, so the K9Activity fields are filled before this class's own
    // field. A fresh provider lookup is made on every call, so each injected activity gets
    // whatever instance the provider returns.
    this.supertypeInjector.injectMembers(instance);
    instance.trackerHelper = this.trackerHelperProvider.get();
  }
}
