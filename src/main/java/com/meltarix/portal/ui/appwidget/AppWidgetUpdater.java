/*
 * Fills the full-size mail widget's RemoteViews for three states: a prompt to reconfigure, the
 * unified inbox, and one configured folder. For a folder widget, it looks up the folder row by the
 * configured id through MailProviderClient and reads the row's name and path. It then builds the
 * toolbar's folder PendingIntent and shows the list, toolbar text, compose button and account
 * name. If the row is missing, it switches to the reconfigure state. The other overrides give the
 * base updater this widget kind's layout, configuration activity, list service, provider and
 * removal tracking section.
 */
package com.meltarix.portal.ui.appwidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.BetterCursor;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.appwidget.config.AppWidgetConfigurationActivity;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

public class AppWidgetUpdater extends AbstractAppWidgetUpdater {

    /**
     * Hides the list, toolbar text and compose button, and turns the empty view into a reconfigure
     * message. Both the toolbar and that message open the configuration activity for this widget
     * id.
     */
    @Override
    protected void displayShouldConfigure(final RemoteViews rv, final int appWidgetId) {
        rv.setViewVisibility(R.id.widget_list, View.GONE);
        rv.setViewVisibility(R.id.widget_toolbar_text, View.GONE);
        rv.setViewVisibility(R.id.compose_button, View.GONE);
        rv.setViewVisibility(R.id.widget_empty, View.VISIBLE);

        rv.setTextViewText(R.id.widget_empty, context.getResources().getString(R.string.app_widget_reconfigure));

        rv.setOnClickPendingIntent(R.id.widget_toolbar, getConfigurationPendingIntent(appWidgetId));
        rv.setOnClickPendingIntent(R.id.widget_empty, getConfigurationPendingIntent(appWidgetId));
    }

    /**
     * Shows the integrated inbox title and hides the account name. The toolbar opens the default
     * pending intent, and compose is built with a null account.
     */
    @Override
    protected void setUpUnifiedFolderAppWidget(final RemoteViews views) {
        final String folderName = context.getResources().getString(R.string.integrated_inbox_title);

        views.setTextViewText(R.id.widget_foldername, folderName);
        views.setViewVisibility(R.id.widget_accountname, View.GONE);

        views.setOnClickPendingIntent(R.id.widget_toolbar, getDefaultPendingIntent());
        views.setOnClickPendingIntent(R.id.compose_button, getComposePendingIntent(null));

    }

    @Override
    protected void setUpFolderSpecificAppWidget(final RemoteViews views, final AppWidgetConfiguration configuration, final int appWidgetId) {
        // The result is used below for its email without a further null check.
        final Account account = getDefaultAccountIfNull(getAccount(configuration));
        // These stay null when the provider returns no cursor, so the toolbar then shows no folder
        // name and has no click intent.
        String folderName = null;
        String folderPath = null;
        PendingIntent folderIntent = null;

        BetterCursor folderCursor = null;
        try {
            Cursor simpleFolderCursor = MailProviderClient.getFolder(configuration.getFolderId());
            // without a cursor the widget is still shown, just without folder name and folder intent
            if (simpleFolderCursor != null) {
                folderCursor = new BetterCursor(simpleFolderCursor);
                // An empty cursor means no row matches the configured folder id. The widget then
                // shows the reconfigure state and returns before the visibility changes below.
                if (folderCursor.moveToFirst()) {
                    folderName = folderCursor.getString("name");
                    folderPath = folderCursor.getString("path");
                    folderIntent = convertIntentToPending(getFolderIntent(context, account, folderPath, appWidgetId, configuration.getFolderId()));
                } else {
                    Timber.i("Folder of AppWidget Configuration not found");
                    displayShouldConfigure(views, appWidgetId);
                    return;
                }
            }
        } finally {
            // Runs on every exit path, including the early return above, so the cursor is closed
            // before the views are touched.
            Io.closeQuietly(folderCursor);
        }

        // Makes visible the views that displayShouldConfigure hides, plus the account name that
        // the unified setup hides.
        views.setViewVisibility(R.id.widget_list, View.VISIBLE);
        views.setViewVisibility(R.id.widget_toolbar_text, View.VISIBLE);
        views.setViewVisibility(R.id.compose_button, View.VISIBLE);
        views.setViewVisibility(R.id.widget_accountname, View.VISIBLE);

        views.setTextViewText(R.id.widget_foldername, folderName);
        views.setTextViewText(R.id.widget_accountname, account.getEmail());

        views.setOnClickPendingIntent(R.id.compose_button, getComposePendingIntent(account));
        views.setOnClickPendingIntent(R.id.widget_toolbar, folderIntent);
    }

    @Override
    protected RemoteViews getRemoteViewsFromLayout() {
        return new RemoteViews(context.getPackageName(), R.layout.app_widget_layout);
    }

    @Override
    protected Class<? extends Activity> getConfigurationActivityClass() {
        return AppWidgetConfigurationActivity.class;
    }

    @Override
    protected Class<? extends RemoteViewsService> getRemoteViewServiceClass() {
        return AppWidgetRemoteViewsService.class;
    }

    @Override
    protected Class<? extends android.appwidget.AppWidgetProvider> getAppWidgetProviderClass() {
        return AppWidgetProvider.class;
    }

    @Override
    protected TrackerSection getAppWidgetTrackerSectionRemove() {
        return TrackerSection.APP_WIDGET_REMOVED;
    }

}
