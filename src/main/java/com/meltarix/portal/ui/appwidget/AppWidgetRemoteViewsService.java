/*
 * Serves each widget's mail list by returning a row factory for the adapter intent; the factory
 * fills the list item layout with date, sender, body text and subject from the current cursor row.
 */
package com.meltarix.portal.ui.appwidget;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.R;

public class AppWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AbstractRemoteViewFactory(intent) {
            @Override
            protected RemoteViews getFilledRemoteViews() {
                RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget_list_item);
                rv.setTextViewText(R.id.txtDate, getDate());
                // Sender and body come straight from the cursor, unlike date and subject, which go
                // through the base class's selection and fallback logic.
                rv.setTextViewText(R.id.txtFrom, cursor.getString("sender"));
                rv.setTextViewText(R.id.txtMessage, cursor.getString("textbody"));
                rv.setTextViewText(R.id.txtSubject, getSubject());
                return rv;
            }
        };
    }
}
