/*
 * Supplies the normal OkHttpClient. get pulls a HeaderInterceptor from its provider and calls
 * provideOkHttpClient, which builds a client with 30-second connect, read and write timeouts and
 * that interceptor, and which follows redirects as the library does by default.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.network.HeaderInterceptor;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {

    private final NetworkModule module;

    private final Provider<HeaderInterceptor> headerInterceptorProvider;

    public NetworkModule_ProvideOkHttpClientFactory(final NetworkModule module, final Provider<HeaderInterceptor> headerInterceptorProvider) {
        assert module != null;
        this.module = module;
        assert headerInterceptorProvider != null;
        this.headerInterceptorProvider = headerInterceptorProvider;
    }

    @Override
    public OkHttpClient get() {
        // A fresh client is built per call; the factory keeps none, and a null result would throw
        // NullPointerException.
        OkHttpClient provided = module.provideOkHttpClient(headerInterceptorProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<OkHttpClient> create(final NetworkModule module, final Provider<HeaderInterceptor> headerInterceptorProvider) {
        return new NetworkModule_ProvideOkHttpClientFactory(module, headerInterceptorProvider);
    }
}
