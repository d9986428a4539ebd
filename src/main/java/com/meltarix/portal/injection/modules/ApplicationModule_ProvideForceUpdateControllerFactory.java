/*
 * Supplies a ForceUpdateController built by the module from a Context. get asks the context
 * provider first, then the module, and then rejects a null result, so any exception from the
 * context provider propagates before the module runs.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationModule_ProvideForceUpdateControllerFactory implements Factory<ForceUpdateController> {

    private final ApplicationModule module;

    private final Provider<Context> contextProvider;

    public ApplicationModule_ProvideForceUpdateControllerFactory(final ApplicationModule module, final Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public ForceUpdateController get() {
        // The Context must exist before the module can build the controller; nothing is stored
        // between calls.
        ForceUpdateController provided = module.provideForceUpdateController(contextProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<ForceUpdateController> create(final ApplicationModule module, final Provider<Context> contextProvider) {
        return new ApplicationModule_ProvideForceUpdateControllerFactory(module, contextProvider);
    }
}
