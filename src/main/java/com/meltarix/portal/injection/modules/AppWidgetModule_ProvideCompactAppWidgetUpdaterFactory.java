/*
 * Supplies the compact widget's updater: get calls the module's provideCompactAppWidgetUpdater,
 * which returns a new CompactAppWidgetUpdater, and throws NullPointerException if the result is
 * null.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.ui.appwidget.CompactAppWidgetUpdater;

import dagger.internal.Factory;

public final class AppWidgetModule_ProvideCompactAppWidgetUpdaterFactory implements Factory<CompactAppWidgetUpdater> {

    private final AppWidgetModule module;

    /**
     * The module must not be null; the assert enforces this only when assertions are enabled, and
     * otherwise the first get fails.
     */
    public AppWidgetModule_ProvideCompactAppWidgetUpdaterFactory(final AppWidgetModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public CompactAppWidgetUpdater get() {
        CompactAppWidgetUpdater provided = module.provideCompactAppWidgetUpdater();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<CompactAppWidgetUpdater> create(final AppWidgetModule module) {
        return new AppWidgetModule_ProvideCompactAppWidgetUpdaterFactory(module);
    }
}
