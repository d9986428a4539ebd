/*
 * Fills the injectable fields of a MailComposeFragment using Dagger's MembersInjector contract.
 * The Fragment-level injector runs first, then a value from each provider is written into
 * commandFactory and trackerHelper. The constructor or create keeps the three dependencies for
 * every later injectMembers call.
 */
package com.meltarix.portal.k9ui.fragment.compose;

import android.support.v4.app.Fragment;

import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MailComposeFragment_MembersInjector implements MembersInjector<MailComposeFragment> {
  private final MembersInjector<Fragment> supertypeInjector;

  private final Provider<CommandFactory> commandFactoryProvider;

  private final Provider<Tracker> trackerHelperProvider;

  public MailComposeFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<CommandFactory> commandFactoryProvider,
      Provider<Tracker> trackerHelperProvider) {
    // These checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails only when injectMembers runs.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert commandFactoryProvider != null;
    this.commandFactoryProvider = commandFactoryProvider;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(MailComposeFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before this class's own fields, so the inherited state is in
    // place first.
    supertypeInjector.injectMembers(instance);
    instance.commandFactory = commandFactoryProvider.get();
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<MailComposeFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<CommandFactory> commandFactoryProvider,
      Provider<Tracker> trackerHelperProvider) {
    return new MailComposeFragment_MembersInjector(
        supertypeInjector, commandFactoryProvider, trackerHelperProvider);
  }
}
