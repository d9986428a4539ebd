/*
 * Dagger members injector for UasAuthenticator. It fills the single okHttpClient field from the
 * Provider handed to the constructor or to create.
 */
package com.meltarix.portal.network.auth;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UasAuthenticator_MembersInjector implements MembersInjector<UasAuthenticator> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public UasAuthenticator_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider) {
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(UasAuthenticator instance) {
    // A null target fails with a NullPointerException that names the cause, before the provider is
    // asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Every injectMembers call asks the provider again.
    instance.okHttpClient = okHttpClientProvider.get();
  }

  public static MembersInjector<UasAuthenticator> create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new UasAuthenticator_MembersInjector(okHttpClientProvider);
  }
}
