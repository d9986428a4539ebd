/*
 * Fills the injected field of CommandBase. On each injectMembers call it asks the Provider for a
 * MailCommunicatorProvider and writes it into the package-private field, which this class can
 * reach because it shares the commands package.
 */
package com.meltarix.portal.commands;

import com.meltarix.portal.network.MailCommunicatorProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CommandBase_MembersInjector
        implements MembersInjector<CommandBase> {
  private final Provider<MailCommunicatorProvider> mailCommunicatorProvider;

  public CommandBase_MembersInjector(Provider<MailCommunicatorProvider> mailCommunicatorProvider) {  
    // This check runs only when assertions are enabled. Otherwise a null provider fails later, at
    // get() inside injectMembers.
    assert mailCommunicatorProvider != null;
    this.mailCommunicatorProvider = mailCommunicatorProvider;
  }

  @Override
  public void injectMembers(CommandBase instance) {
    if (instance == null) {
      // Rejects null explicitly rather than failing on the field write.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
      instance.mailCommunicatorProvider = mailCommunicatorProvider.get();
  }

  public static MembersInjector<CommandBase> create(Provider<MailCommunicatorProvider> mailCommunicatorProvider) {  
      return new CommandBase_MembersInjector(mailCommunicatorProvider);
  }
}
