/*
 * Supplies a CommandFactory by delegating to the module's provideCommandFactory and refusing a
 * null result; the factory adds no caching of its own.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.commands.mail.CommandFactory;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideCommandFactoryFactory implements Factory<CommandFactory> {

    private final ApplicationModule module;

    public ApplicationModule_ProvideCommandFactoryFactory(final ApplicationModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public CommandFactory get() {
        // Called again on every get, so whether one CommandFactory is shared depends only on what
        // the module method returns.
        CommandFactory provided = module.provideCommandFactory();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<CommandFactory> create(final ApplicationModule module) {
        return new ApplicationModule_ProvideCommandFactoryFactory(module);
    }
}
