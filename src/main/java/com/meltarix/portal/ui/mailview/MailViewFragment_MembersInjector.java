/*
 * Injects a MailViewFragment's fields through Dagger's MembersInjector contract. The Fragment
 * supertype injector runs first, then the Tracker provider's get() result goes into trackerHelper
 * and the CommandFactory provider's result goes into commandFactory.
 */
package com.meltarix.portal.ui.mailview;

import android.support.v4.app.Fragment;

import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MailViewFragment_MembersInjector
    implements MembersInjector<MailViewFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;
  private final Provider<CommandFactory> commandFactoryProvider;

  public MailViewFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider,
      Provider<CommandFactory> commandFactoryProvider) {
    // These asserts only run when Java assertions are enabled; otherwise a null argument is stored
    // and only fails once injectMembers calls it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
    assert commandFactoryProvider != null;
    this.commandFactoryProvider = commandFactoryProvider;
  }

  @Override
  public void injectMembers(MailViewFragment instance) {
    // A null instance is rejected before the supertype injector sees it, so no partial injection
    // happens.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base Fragment members are injected before this fragment's own fields.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
    instance.commandFactory = commandFactoryProvider.get();
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<MailViewFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider,
      Provider<CommandFactory> commandFactoryProvider) {
    return new MailViewFragment_MembersInjector(
        supertypeInjector, trackerHelperProvider, commandFactoryProvider);
  }
}
