/*
 * Facade that saves, loads and deletes widget settings by delegating each call to the injected
 * AppWidgetDatabase. It adds no logic of its own.
 */
package com.meltarix.portal.ui.appwidget.config.data;

import android.content.Context;

import com.meltarix.portal.injection.ComponentProvider;

import javax.inject.Inject;

public class AppWidgetController {

    @Inject
    protected Context context;
    @Inject
    protected AppWidgetDatabase database;

    public AppWidgetController() {
        // Injection runs inside the constructor, so the application component must already exist
        // before any controller is created.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    public void saveConfig(AppWidgetConfiguration appWidgetConfiguration) {
        database.saveAppWidgetConfiguration(appWidgetConfiguration);
    }

    /**
     * Returns null when no row has this widget id or the database cannot be opened.
     */
    public AppWidgetConfiguration getConfig(int appWidgetId) {
        return database.getAppWidgetConfiguration(appWidgetId);
    }

    public void deleteConfig(int appWidgetId) {
        database.deleteAppWidgetConfiguration(appWidgetId);
    }
}
