/*
 * Dagger members injector for MailCommunicatorProvider. It keeps the Provider of Preferences it is
 * built with, and each injectMembers call writes preferencesProvider.get() into the instance's
 * preferences field.
 */
package com.meltarix.portal.network;

import com.melletix.k9.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MailCommunicatorProvider_MembersInjector implements MembersInjector<MailCommunicatorProvider> {
  private final Provider<Preferences> preferencesProvider;

  public MailCommunicatorProvider_MembersInjector(
      Provider<Preferences> preferencesProvider) {
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public void injectMembers(MailCommunicatorProvider instance) {
    // A null target is rejected with an explicit message before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.preferences = preferencesProvider.get();
  }

  public static MembersInjector<MailCommunicatorProvider> create(
      Provider<Preferences> preferencesProvider) {
    return new MailCommunicatorProvider_MembersInjector(preferencesProvider);
  }
}
