/*
 * Dagger members injector for OAuthCredentialStore: it keeps a Provider of Context and, on
 * injectMembers, sets the store's context field from it.
 */
package com.meltarix.portal.authenticator.oauth2client;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OAuthCredentialStore_MembersInjector implements MembersInjector<OAuthCredentialStore> {
  private final Provider<Context> contextProvider;

  public OAuthCredentialStore_MembersInjector(
      Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(OAuthCredentialStore instance) {
    // A null target fails with a NullPointerException that names the cause.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on each injection, so each store gets whatever Context the
    // provider yields at that moment.
    instance.context = contextProvider.get();
  }

  public static MembersInjector<OAuthCredentialStore> create(
      Provider<Context> contextProvider) {
    return new OAuthCredentialStore_MembersInjector(contextProvider);
  }
}
