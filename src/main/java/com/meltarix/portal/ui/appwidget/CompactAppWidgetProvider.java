/*
 * Receives the system's widget broadcasts for the compact widget and forwards them to an injected
 * CompactAppWidgetUpdater. Updates and the complete-refresh action redraw whole widgets, and the
 * list-refresh action only reloads the message list. Deletions remove the stored configuration for
 * the deleted ids. The static helpers build the two refresh intents from AppWidgetProvider's
 * action strings, but address this class explicitly.
 */
package com.meltarix.portal.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.injection.ComponentProvider;

import javax.inject.Inject;

public class CompactAppWidgetProvider extends android.appwidget.AppWidgetProvider {

    /**
     * Null until initAppWidgetUpdater injects it, so each callback calls that first.
     */
    protected @Inject CompactAppWidgetUpdater appWidgetUpdater;

    public static Intent getCompleteRefreshBroadcastIntent(final Context context) {
        return new Intent(AppWidgetProvider.getCompleteRefreshAction(context))
                .setComponent(new ComponentName(context, CompactAppWidgetProvider.class));
    }

    public static Intent getListRefreshBroadcastIntent(final Context context) {
        return new Intent(AppWidgetProvider.getListRefreshAction(context))
                .setComponent(new ComponentName(context, CompactAppWidgetProvider.class));
    }

    /**
     * Widget need update.
     *
     * @param context   context
     * @param appWidgetManager manager
     * @param appWidgetIds     widget IDs
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        initAppWidgetUpdater();

        appWidgetUpdater.updateWholeWidget(appWidgetManager, appWidgetIds);
    }

    /**
     * Broadcast,intent, has received.
     *
     * @param context context
     * @param intent  having the action
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // super.onReceive dispatches the standard widget actions to onUpdate and onDeleted, which
        // inject on their own. Custom refresh actions fall through to the checks below.
        super.onReceive(context, intent);

        initAppWidgetUpdater();

        // The action strings are built from the context. Any action other than the two refresh
        // actions is ignored here.
        if (AppWidgetProvider.getCompleteRefreshAction(context).equals(intent.getAction())) {
            appWidgetUpdater.updateWholeWidget();
        } else if (AppWidgetProvider.getListRefreshAction(context).equals(intent.getAction())) {
            appWidgetUpdater.updateListView();
        }
    }

    @Override
    public void onDeleted(final Context context, final int[] widgetIds) {
        super.onDeleted(context, widgetIds);

        initAppWidgetUpdater();

        appWidgetUpdater.removeWidgetConfiguration(widgetIds);
    }

    /**
     * The system creates the provider instance, so the field is filled on first use. Once it is
     * set, later calls do nothing.
     */
    protected void initAppWidgetUpdater() {
        if (appWidgetUpdater == null) {
            ComponentProvider.getApplicationComponent().inject(this);
        }
    }
}
