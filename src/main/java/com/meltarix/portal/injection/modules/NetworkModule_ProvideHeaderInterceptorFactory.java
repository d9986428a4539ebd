/*
 * Supplies the HeaderInterceptor that NetworkModule's clients take. get fetches a Context from its
 * provider and hands it to provideHeaderInterceptor, which constructs a new interceptor from it,
 * and then rejects a null result.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.meltarix.portal.network.HeaderInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkModule_ProvideHeaderInterceptorFactory implements Factory<HeaderInterceptor> {

    private final NetworkModule module;

    private final Provider<Context> contextProvider;

    public NetworkModule_ProvideHeaderInterceptorFactory(final NetworkModule module, final Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public HeaderInterceptor get() {
        // Each call makes a new HeaderInterceptor, since neither this method nor
        // provideHeaderInterceptor keeps one.
        HeaderInterceptor provided = module.provideHeaderInterceptor(contextProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<HeaderInterceptor> create(final NetworkModule module, final Provider<Context> contextProvider) {
        return new NetworkModule_ProvideHeaderInterceptorFactory(module, contextProvider);
    }
}
