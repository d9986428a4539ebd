/*
 * Supplies the compact widget's list rows. Each row inflates the compact list-item layout and
 * fills date, sender and subject from the factory's current cursor position.
 */
package com.meltarix.portal.ui.appwidget;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.R;

public class CompactAppWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new AbstractRemoteViewFactory(intent) {

            @Override
            protected RemoteViews getFilledRemoteViews() {
                RemoteViews rv = new RemoteViews(CompactAppWidgetRemoteViewsService.this.getPackageName(), R.layout.app_widget_compact_list_item);

                rv.setTextViewText(R.id.txtDate, getDate());
                // The sender is read straight from the cursor column, while date and subject go
                // through factory helpers.
                rv.setTextViewText(R.id.txtFrom, cursor.getString("sender"));
                rv.setTextViewText(R.id.txtSubject, getSubject());

                return rv;
            }

        };
    }
}
