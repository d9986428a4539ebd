/*
 * Dagger members injector for TokenAuthenticator. It keeps Providers for the Android Context and
 * the OkHttpClient, and each injectMembers call writes one value from each into the instance's
 * context and okHttpClient fields.
 */
package com.meltarix.portal.network.auth;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TokenAuthenticator_MembersInjector implements MembersInjector<TokenAuthenticator> {
  private final Provider<Context> contextProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;

  public TokenAuthenticator_MembersInjector(
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(TokenAuthenticator instance) {
    // A null target is rejected before either provider is asked, so no get() call happens for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each field gets whatever its provider returns at this call, the context first and then the
    // client.
    instance.context = contextProvider.get();
    instance.okHttpClient = okHttpClientProvider.get();
  }

  public static MembersInjector<TokenAuthenticator> create(
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new TokenAuthenticator_MembersInjector(contextProvider, okHttpClientProvider);
  }
}
