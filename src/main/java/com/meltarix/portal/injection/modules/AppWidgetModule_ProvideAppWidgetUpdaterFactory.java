/*
 * Supplies an AppWidgetUpdater by calling the module method, which constructs a fresh updater on
 * each call, and turns a null return into a NullPointerException.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.ui.appwidget.AppWidgetUpdater;

import dagger.internal.Factory;

public final class AppWidgetModule_ProvideAppWidgetUpdaterFactory implements Factory<AppWidgetUpdater> {

    private final AppWidgetModule module;

    public AppWidgetModule_ProvideAppWidgetUpdaterFactory(final AppWidgetModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Nothing is cached here: two calls yield two updaters.
     */
    @Override
    public AppWidgetUpdater get() {
        AppWidgetUpdater provided = module.provideAppWidgetUpdater();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Does the same as the constructor, as a static entry point.
     */
    public static Factory<AppWidgetUpdater> create(final AppWidgetModule module) {
        return new AppWidgetModule_ProvideAppWidgetUpdaterFactory(module);
    }
}
