/*
 * Supplies an AppWidgetController on each get by calling the module's provider method, which
 * builds a new controller every time, and rejects a null result.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;

import dagger.internal.Factory;

public final class AppWidgetModule_ProvideAppWidgetControllerFactory implements Factory<AppWidgetController> {

    private final AppWidgetModule module;

    public AppWidgetModule_ProvideAppWidgetControllerFactory(final AppWidgetModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public AppWidgetController get() {
        AppWidgetController provided = module.provideAppWidgetController();
        // A null here fails with NullPointerException at once instead of being handed to the field
        // that asked for a controller.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<AppWidgetController> create(final AppWidgetModule module) {
        return new AppWidgetModule_ProvideAppWidgetControllerFactory(module);
    }
}
