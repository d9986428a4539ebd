/*
 * Supplies the widget configuration store by asking the context provider for a Context and passing
 * it to the module, which constructs a new AppWidgetDatabase from it. The factory itself caches
 * nothing, so every get makes another database object.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.meltarix.portal.ui.appwidget.config.data.AppWidgetDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppWidgetModule_ProvideAppWidgetDatabaseFactory implements Factory<AppWidgetDatabase> {

    private final AppWidgetModule module;

    private final Provider<Context> contextProvider;

    public AppWidgetModule_ProvideAppWidgetDatabaseFactory(final AppWidgetModule module, final Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        // These asserts run only when assertions are enabled; otherwise a null provider shows up
        // as a NullPointerException at the first get.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public AppWidgetDatabase get() {
        AppWidgetDatabase provided = module.provideAppWidgetDatabase(contextProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<AppWidgetDatabase> create(final AppWidgetModule module, final Provider<Context> contextProvider) {
        return new AppWidgetModule_ProvideAppWidgetDatabaseFactory(module, contextProvider);
    }
}
