/*
 * Factory that builds a MessengerEncryption by passing a Context, a CryptoHelper and a Directories
 * instance, each from its provider, to LibModule.getMessengerEncryption. The Directories type
 * comes from the module integrator host package, so this binding depends on whatever that host
 * supplies. All three providers are resolved on every get(), nothing is cached, and a null result
 * from the module ends in a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.crypto.MessengerEncryption;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetMessengerEncryptionFactory implements Factory<MessengerEncryption> {

    private final LibModule module;

    private final Provider<Context> contextProvider;

    private final Provider<CryptoHelper> cryptoHelperProvider;

    private final Provider<Directories> directoriesProvider;

    /**
     * All four arguments must be non-null; the asserts enforce this only when assertions are
     * enabled, otherwise a null surfaces in get().
     */
    public LibModule_GetMessengerEncryptionFactory(final LibModule module, final Provider<Context> contextProvider, final Provider<CryptoHelper> cryptoHelperProvider, final Provider<Directories> directoriesProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert cryptoHelperProvider != null;
        this.cryptoHelperProvider = cryptoHelperProvider;
        assert directoriesProvider != null;
        this.directoriesProvider = directoriesProvider;
    }

    @Override
    public MessengerEncryption get() {
        // Arguments follow getMessengerEncryption's parameter order: context, crypto helper,
        // directories. A reordered signature there needs the same change here.
        MessengerEncryption provided = module.getMessengerEncryption(contextProvider.get(), cryptoHelperProvider.get(), directoriesProvider.get());
        // getMessengerEncryption is not marked @Nullable, so a null here breaks its contract and
        // is reported immediately.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<MessengerEncryption> create(final LibModule module, final Provider<Context> contextProvider, final Provider<CryptoHelper> cryptoHelperProvider, final Provider<Directories> directoriesProvider) {
        return new LibModule_GetMessengerEncryptionFactory(module, contextProvider, cryptoHelperProvider, directoriesProvider);
    }
}
