/*
 * Sets up the full-size mail widget: the stored configuration gets its last flag false, tracking
 * uses APP_WIDGET_ADDED under the screen name widget_config, and AppWidgetUpdater redraws the
 * widget whose id the base class holds.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.appwidget.AppWidgetManager;

import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.appwidget.AppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;

public class AppWidgetConfigurationActivity extends AbstractAppWidgetConfigurationActivity {

    @Override
    public String getScreenname() {
        return "widget_config";
    }

    @Override
    protected AppWidgetConfiguration buildAppWidgetConfiguration(int appWidgetId, int accountId, int folderId) {
        return new AppWidgetConfiguration(appWidgetId, accountId, folderId, false);
    }

    @Override
    protected TrackerSection getAppWidgetTrackerSectionAdded() {
        return TrackerSection.APP_WIDGET_ADDED;
    }

    @Override
    protected void updateAppWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetUpdater appWidgetUpdater = new AppWidgetUpdater();
        // Redraws the whole widget for appWidgetId after the base class has saved its
        // configuration.
        appWidgetUpdater.updateWholeWidget(appWidgetManager, appWidgetId);
    }

}
