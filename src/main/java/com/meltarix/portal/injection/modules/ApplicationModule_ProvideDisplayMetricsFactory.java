/*
 * Supplies DisplayMetrics: each get first pulls a Context from the context provider, then passes
 * it to the module's provideDisplayMetrics, so the metrics come from whichever Context that
 * provider yields at call time.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;
import android.util.DisplayMetrics;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationModule_ProvideDisplayMetricsFactory implements Factory<DisplayMetrics> {

    private final ApplicationModule module;

    private final Provider<Context> contextProvider;

    public ApplicationModule_ProvideDisplayMetricsFactory(final ApplicationModule module, final Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public DisplayMetrics get() {
        // The context is fetched inside get rather than in the constructor, so a Context is only
        // requested when metrics are actually needed.
        DisplayMetrics provided = module.provideDisplayMetrics(contextProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<DisplayMetrics> create(final ApplicationModule module, final Provider<Context> contextProvider) {
        return new ApplicationModule_ProvideDisplayMetricsFactory(module, contextProvider);
    }
}
