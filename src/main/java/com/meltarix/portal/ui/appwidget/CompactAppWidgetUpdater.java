/*
 * Fills the compact mail widget's RemoteViews, which has a list, a compose button and a list
 * button but no toolbar text or account name. For a folder widget, it reads the configured
 * folder's path through MailProviderClient and points the list button at that folder. It falls
 * back to a reconfigure prompt when the folder row is gone. The unified case only wires the list
 * and compose buttons.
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
import com.meltarix.portal.ui.appwidget.config.CompactAppWidgetConfigurationActivity;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

public class CompactAppWidgetUpdater extends AbstractAppWidgetUpdater {

    /**
     * Hides the list, compose and list buttons and shows the reconfigure message. That message is
     * the only view wired to the configuration activity here.
     */
    @Override
    protected void displayShouldConfigure(final RemoteViews rv, final int appWidgetId) {
        rv.setViewVisibility(R.id.widget_list, View.GONE);
        rv.setViewVisibility(R.id.compose_button, View.GONE);
        rv.setViewVisibility(R.id.list_button, View.GONE);
        rv.setViewVisibility(R.id.widget_empty, View.VISIBLE);

        rv.setTextViewText(R.id.widget_empty, context.getResources().getString(R.string.app_widget_reconfigure));

        rv.setOnClickPendingIntent(R.id.widget_empty, getConfigurationPendingIntent(appWidgetId));
    }

    @Override
    protected void setUpUnifiedFolderAppWidget(final RemoteViews views) {
        // The list button opens the default pending intent, and compose is built with a null
        // account.
        views.setOnClickPendingIntent(R.id.list_button, getDefaultPendingIntent());

        views.setOnClickPendingIntent(R.id.compose_button, getComposePendingIntent(null));
    }

    @Override
    protected void setUpFolderSpecificAppWidget(final RemoteViews views, final AppWidgetConfiguration configuration, final int appWidgetId) {
        final Account account = getDefaultAccountIfNull(getAccount(configuration));
        // Only the path is read, because this layout shows no folder name. folderIntent stays null
        // when no cursor is returned, which leaves the list button with a null click intent.
        String folderPath;
        PendingIntent folderIntent = null;

        BetterCursor folderCursor = null;
        try {
            Cursor simpleFolderCursor = MailProviderClient.getFolder(configuration.getFolderId());
            // without a cursor the widget is still shown, just without folder intent
            if (simpleFolderCursor != null) {
                folderCursor = new BetterCursor(simpleFolderCursor);
                // An empty cursor shows the reconfigure state and returns before the visibility
                // changes. The finally block still closes the cursor.
                if (folderCursor.moveToFirst()) {
                    folderPath = folderCursor.getString("path");
                    folderIntent = convertIntentToPending(getFolderIntent(context, account, folderPath, appWidgetId, configuration.getFolderId()));
                } else {
                    Timber.i("Folder of AppWidget Configuration not found");
                    displayShouldConfigure(views, appWidgetId);
                    return;
                }
            }
        } finally {
            // Runs on every exit path, including the early return above.
            Io.closeQuietly(folderCursor);
        }

        // Makes visible the three views that displayShouldConfigure hides; this layout has no
        // account name to set.
        views.setViewVisibility(R.id.widget_list, View.VISIBLE);
        views.setViewVisibility(R.id.compose_button, View.VISIBLE);
        views.setViewVisibility(R.id.list_button, View.VISIBLE);

        // Compose is tied to the resolved account, and the list button to the configured folder.
        views.setOnClickPendingIntent(R.id.compose_button, getComposePendingIntent(account));
        views.setOnClickPendingIntent(R.id.list_button, folderIntent);
    }

    @Override
    protected RemoteViews getRemoteViewsFromLayout() {
        return new RemoteViews(context.getPackageName(), R.layout.app_widget_compact_layout);
    }

    @Override
    protected Class<? extends Activity> getConfigurationActivityClass() {
        return CompactAppWidgetConfigurationActivity.class;
    }

    @Override
    protected Class<? extends RemoteViewsService> getRemoteViewServiceClass() {
        return CompactAppWidgetRemoteViewsService.class;
    }

    @Override
    protected Class<? extends android.appwidget.AppWidgetProvider> getAppWidgetProviderClass() {
        return CompactAppWidgetProvider.class;
    }

    @Override
    protected TrackerSection getAppWidgetTrackerSectionRemove() {
        // A separate section from the full-size widget's APP_WIDGET_REMOVED keeps the two kinds of
        // removal apart.
        return TrackerSection.APP_WIDGET_COMPACT_REMOVED;
    }
}
