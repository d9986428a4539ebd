/*
 * Sets up the compact mail widget: the stored configuration gets its last flag true, tracking uses
 * APP_WIDGET_COMPACT_ADDED under the screen name compact_widget_config, and
 * CompactAppWidgetUpdater redraws the widget.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.appwidget.AppWidgetManager;

import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;

public class CompactAppWidgetConfigurationActivity extends AbstractAppWidgetConfigurationActivity {

    @Override
    public String getScreenname() {
        return "compact_widget_config";
    }

    @Override
    protected AppWidgetConfiguration buildAppWidgetConfiguration(int appWidgetId, int accountId, int folderId) {
        // This true flag is the only difference from the full-size widget's stored configuration.
        return new AppWidgetConfiguration(appWidgetId, accountId, folderId, true);
    }

    @Override
    protected TrackerSection getAppWidgetTrackerSectionAdded() {
        return TrackerSection.APP_WIDGET_COMPACT_ADDED;
    }

    @Override
    protected void updateAppWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        CompactAppWidgetUpdater appWidgetUpdater = new CompactAppWidgetUpdater();
        // Redraws the whole compact widget for appWidgetId after the base class has saved its
        // configuration.
        appWidgetUpdater.updateWholeWidget(appWidgetManager, appWidgetId);
    }

}
