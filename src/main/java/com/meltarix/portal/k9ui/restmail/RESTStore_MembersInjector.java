/*
 * Injects RESTStore's members by running the Store-level injector on the instance and then setting
 * mailCommunicatorProvider from the supplied Provider's get().
 */
package com.meltarix.portal.k9ui.restmail;

import com.melletix.k9.mail.Store;
import com.meltarix.portal.network.MailCommunicatorProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RESTStore_MembersInjector implements MembersInjector<RESTStore> {
  private final MembersInjector<Store> supertypeInjector;
  private final Provider<MailCommunicatorProvider> mailCommunicatorProvider;

  public RESTStore_MembersInjector(
      MembersInjector<Store> supertypeInjector,
      Provider<MailCommunicatorProvider> mailCommunicatorProvider) {
    // These asserts are checked only when assertions are enabled; otherwise null arguments are
    // stored as given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mailCommunicatorProvider != null;
    this.mailCommunicatorProvider = mailCommunicatorProvider;
  }

  @Override
  public void injectMembers(RESTStore instance) {
    // A null instance is rejected before any injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Store's members are injected first, then RESTStore's own field.
    supertypeInjector.injectMembers(instance);
    instance.mailCommunicatorProvider = mailCommunicatorProvider.get();
  }

  public static MembersInjector<RESTStore> create(
      MembersInjector<Store> supertypeInjector,
      Provider<MailCommunicatorProvider> mailCommunicatorProvider) {
    return new RESTStore_MembersInjector(supertypeInjector, mailCommunicatorProvider);
  }
}
