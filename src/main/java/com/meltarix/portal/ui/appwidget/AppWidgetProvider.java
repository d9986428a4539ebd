/*
 * Receives the system's widget broadcasts and two app-specific refresh actions and hands all work
 * to an injected AppWidgetUpdater. Standard update and delete callbacks rebuild the given widgets
 * or drop their configurations, the complete-refresh action rebuilds every widget, and the
 * list-refresh action only reloads their lists.
 */
package com.meltarix.portal.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.injection.ComponentProvider;

import javax.inject.Inject;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    private static final String ACTION_COMPLETE_REFRESH = ".mailwidget.action.COMPLETE_REFRESH";
    private static final String ACTION_LIST_REFRESH = ".mailwidget.action.LIST_REFRESH";

    /**
     * Action names are prefixed with the package name, giving
     * <package>.mailwidget.action.COMPLETE_REFRESH, so they match only this app's broadcasts.
     */
    public static String getCompleteRefreshAction(Context context) {
        return context.getPackageName() + ACTION_COMPLETE_REFRESH;
    }

    public static String getListRefreshAction(Context context) {
        return context.getPackageName() + ACTION_LIST_REFRESH;
    }

    /**
     * The explicit component makes these broadcasts reach this provider only.
     */
    public static Intent getCompleteRefreshBroadcastIntent(Context context) {
        return new Intent(getCompleteRefreshAction(context))
                .setComponent(new ComponentName(context, AppWidgetProvider.class));
    }

    public static Intent getListRefreshBroadcastIntent(Context context) {
        return new Intent(getListRefreshAction(context))
                .setComponent(new ComponentName(context, AppWidgetProvider.class));
    }

    @Inject
    protected AppWidgetUpdater appWidgetUpdater;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        initAppWidgetUpdater();
        appWidgetUpdater.updateWholeWidget(appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches standard widget actions to onUpdate or onDeleted, which each
        // inject on their own; the custom actions are checked after it.
        super.onReceive(context, intent);
        initAppWidgetUpdater();
        if(getCompleteRefreshAction(context).equals(intent.getAction())){
            appWidgetUpdater.updateWholeWidget();
        } else if(getListRefreshAction(context).equals(intent.getAction())){
            appWidgetUpdater.updateListView();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        initAppWidgetUpdater();
        appWidgetUpdater.removeWidgetConfiguration(appWidgetIds);
    }

    /**
     * The system creates receiver instances itself, so injection happens on the first callback and
     * is skipped once the field is set.
     */
    private void initAppWidgetUpdater() {
        if(appWidgetUpdater == null){
            ComponentProvider.getApplicationComponent().inject(this);
        }
    }
}
