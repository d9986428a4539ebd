package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.meltarix.portal.ui.appwidget.AppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetDatabase;

import javax.inject.Singleton;

/**
 * Provides the widget configuration store and the updaters of both widget kinds. The controller is
 * not scoped: each injection gets its own.
 */
public class AppWidgetModule {

    @Singleton
    AppWidgetDatabase provideAppWidgetDatabase(Context context) {
        return new AppWidgetDatabase(context);
    }

    @Singleton
    AppWidgetUpdater provideAppWidgetUpdater() {
        return new AppWidgetUpdater();
    }

    @Singleton
    CompactAppWidgetUpdater provideCompactAppWidgetUpdater() {
        return new CompactAppWidgetUpdater();
    }

    AppWidgetController provideAppWidgetController() {
        return new AppWidgetController();
    }
}
