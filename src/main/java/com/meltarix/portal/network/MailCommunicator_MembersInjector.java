/*
 * Fills the three injectable fields of a MailCommunicator from Dagger providers, so a communicator
 * built with a plain constructor still gets its HTTP clients. A fresh get() is made on each
 * provider per injectMembers call. Whether that yields a new or a shared client depends on the
 * provider's scope. The two OkHttpClient providers have the same type and are told apart only by
 * their argument order in the constructor and create.
 */
package com.meltarix.portal.network;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import retrofit.client.OkClient;

public final class MailCommunicator_MembersInjector implements MembersInjector<MailCommunicator> {
    private final Provider<OkHttpClient> okHttpClientProvider;
    private final Provider<OkHttpClient> nonRedirectOkHttpClientProvider;
    private final Provider<OkClient> clientProvider;

    public MailCommunicator_MembersInjector(
            Provider<OkHttpClient> okHttpClientProvider,
            Provider<OkHttpClient> nonRedirectOkHttpClientProvider,
            Provider<OkClient> clientProvider) {
        // These null checks run only when assertions are enabled at runtime; otherwise a null
        // provider surfaces later as a NullPointerException inside injectMembers.
        assert okHttpClientProvider != null;
        this.okHttpClientProvider = okHttpClientProvider;
        assert nonRedirectOkHttpClientProvider != null;
        this.nonRedirectOkHttpClientProvider = nonRedirectOkHttpClientProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
    }

    @Override
    public void injectMembers(MailCommunicator instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.okHttpClient = okHttpClientProvider.get();
        // Receives the second OkHttpClient provider, so swapping the two constructor arguments
        // would silently swap the clients.
        instance.nonRedirectOkHttpClient = nonRedirectOkHttpClientProvider.get();
        instance.client = clientProvider.get();
    }

    /**
     * Static factory equivalent to the constructor, taking the providers in the same order.
     */
    public static MembersInjector<MailCommunicator> create(
            Provider<OkHttpClient> okHttpClientProvider,
            Provider<OkHttpClient> nonRedirectOkHttpClientProvider,
            Provider<OkClient> clientProvider) {
        return new MailCommunicator_MembersInjector(okHttpClientProvider, nonRedirectOkHttpClientProvider, clientProvider);
    }
}
