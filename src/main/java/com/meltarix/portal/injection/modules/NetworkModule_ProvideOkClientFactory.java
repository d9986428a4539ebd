/*
 * Supplies the Retrofit OkClient by taking an OkHttpClient from its provider and wrapping it
 * through provideOkClient. Requests sent through the result therefore use whatever client that
 * provider returns.
 */
package com.meltarix.portal.injection.modules;

import com.squareup.okhttp.OkHttpClient;
import retrofit.client.OkClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkModule_ProvideOkClientFactory implements Factory<OkClient> {

    private final NetworkModule module;

    /**
     * The module method expects the "normal" client, but this field's type carries no qualifier,
     * so the client handed in is decided by whoever constructs the factory.
     */
    private final Provider<OkHttpClient> okHttpClientProvider;

    public NetworkModule_ProvideOkClientFactory(final NetworkModule module, final Provider<OkHttpClient> okHttpClientProvider) {
        assert module != null;
        this.module = module;
        assert okHttpClientProvider != null;
        this.okHttpClientProvider = okHttpClientProvider;
    }

    @Override
    public OkClient get() {
        OkClient provided = module.provideOkClient(okHttpClientProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<OkClient> create(final NetworkModule module, final Provider<OkHttpClient> okHttpClientProvider) {
        return new NetworkModule_ProvideOkClientFactory(module, okHttpClientProvider);
    }
}
