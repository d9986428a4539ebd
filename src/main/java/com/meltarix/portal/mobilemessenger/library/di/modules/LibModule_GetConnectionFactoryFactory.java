/*
 * Factory that produces a ConnectionFactory from LibModule.getConnectionFactory, giving it a
 * Context and a HostnameVerifier taken from their providers. Both providers are resolved on every
 * get(), none of the results are cached, and a null ConnectionFactory is rejected.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;

public final class LibModule_GetConnectionFactoryFactory implements Factory<ConnectionFactory> {

    private final LibModule module;

    private final Provider<Context> contextProvider;

    private final Provider<HostnameVerifier> hostnameVerifierProvider;

    /**
     * The module and both providers must be non-null; the asserts enforce this only when
     * assertions are enabled.
     */
    public LibModule_GetConnectionFactoryFactory(final LibModule module, final Provider<Context> contextProvider, final Provider<HostnameVerifier> hostnameVerifierProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert hostnameVerifierProvider != null;
        this.hostnameVerifierProvider = hostnameVerifierProvider;
    }

    @Override
    public ConnectionFactory get() {
        // The context is resolved before the hostname verifier on each call, and both values go
        // straight into the module method.
        ConnectionFactory provided = module.getConnectionFactory(contextProvider.get(), hostnameVerifierProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<ConnectionFactory> create(final LibModule module, final Provider<Context> contextProvider, final Provider<HostnameVerifier> hostnameVerifierProvider) {
        return new LibModule_GetConnectionFactoryFactory(module, contextProvider, hostnameVerifierProvider);
    }
}
