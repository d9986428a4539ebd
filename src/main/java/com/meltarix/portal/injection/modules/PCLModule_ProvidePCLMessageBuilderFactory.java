/*
 * Supplies a PCLMessageBuilder by calling the module, which constructs a new builder on each call;
 * a null return throws NullPointerException instead of being injected.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.pcl.controller.PCLMessageBuilder;

import dagger.internal.Factory;

public final class PCLModule_ProvidePCLMessageBuilderFactory implements Factory<PCLMessageBuilder> {

    private final PCLModule module;

    public PCLModule_ProvidePCLMessageBuilderFactory(final PCLModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public PCLMessageBuilder get() {
        // No provider is needed because the builder takes no constructor input.
        PCLMessageBuilder provided = module.providePCLMessageBuilder();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<PCLMessageBuilder> create(final PCLModule module) {
        return new PCLModule_ProvidePCLMessageBuilderFactory(module);
    }
}
