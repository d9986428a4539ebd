/*
 * Supplies a MailCommunicatorProvider through the module, which constructs a new one on each call,
 * and raises NullPointerException if null comes back.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.network.MailCommunicatorProvider;

import dagger.internal.Factory;

public final class NetworkModule_ProvideMailCommunicatorProviderFactory implements Factory<MailCommunicatorProvider> {

    private final NetworkModule module;

    /**
     * Needs no other provider because provideMailCommunicatorProvider takes no arguments, so only
     * the module is held; its null check runs only with assertions enabled.
     */
    public NetworkModule_ProvideMailCommunicatorProviderFactory(final NetworkModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public MailCommunicatorProvider get() {
        MailCommunicatorProvider provided = module.provideMailCommunicatorProvider();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<MailCommunicatorProvider> create(final NetworkModule module) {
        return new NetworkModule_ProvideMailCommunicatorProviderFactory(module);
    }
}
