/*
 * Builds the networking objects. One HeaderInterceptor made from the Context feeds both
 * OkHttpClients through createClient, which sets the shared timeouts and adds the interceptor. The
 * "normal" client then backs the Retrofit OkClient, and the redirect-free variant differs only in
 * two flags.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.meltarix.portal.network.HeaderInterceptor;
import com.meltarix.portal.network.MailCommunicatorProvider;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import retrofit.client.OkClient;

/**
 * Provides the HTTP clients. Both OkHttpClients send the app headers; the "non_redirect" one keeps
 * redirects visible to the login code.
 */
public class NetworkModule {

    /**
     * Used for connect, read and write alike, so each phase of a request may wait up to 30 seconds
     * on its own.
     */
    private static final long TIMEOUT_SECONDS = 30;

    @Singleton
    HeaderInterceptor provideHeaderInterceptor(Context context) {
        return new HeaderInterceptor(context);
    }

    @Singleton
    @Named("normal")
    OkHttpClient provideOkHttpClient(HeaderInterceptor headerInterceptor) {
        return createClient(headerInterceptor);
    }

    @Singleton
    @Named("non_redirect")
    OkHttpClient provideNonRedirectOkHttpClient(HeaderInterceptor headerInterceptor) {
        OkHttpClient client = createClient(headerInterceptor);
        // Both flags are needed: the first covers plain redirects, and the second covers redirects
        // between HTTP and HTTPS.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        return client;
    }

    @Singleton
    OkClient provideOkClient(@Named("normal") OkHttpClient okHttpClient) {
        return new OkClient(okHttpClient);
    }

    @Singleton
    MailCommunicatorProvider provideMailCommunicatorProvider() {
        return new MailCommunicatorProvider();
    }

    private OkHttpClient createClient(HeaderInterceptor headerInterceptor) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // interceptors() returns the client's own list, so adding to it changes the client in
        // place.
        client.interceptors().add(headerInterceptor);
        return client;
    }
}
