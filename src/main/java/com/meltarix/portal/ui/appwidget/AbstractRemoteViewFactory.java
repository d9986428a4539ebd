/*
 * Supplies the rows of a mail widget's list to the widget host, one RemoteViews per message in a
 * cursor. The widget id is read from the data URI of the service intent, and each onDataSetChanged
 * reloads that widget's configuration and replaces the cursor with a query for either one folder
 * or the unified inbox. getCount, getViewAt and getItemId all read that shared cursor, and
 * getViewAt adds status icons, read or unread colours and a per-message click intent to the views
 * a subclass fills through getFilledRemoteViews.
 */
package com.meltarix.portal.ui.appwidget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.google.common.base.Strings;
import com.meltarix.portal.android.lib.util.BetterCursor;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.IntentBuilder;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetConfiguration;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;
import com.meltarix.portal.ui.database.MailProviderClient;

import javax.inject.Inject;

import timber.log.Timber;

public abstract class AbstractRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Reloaded on each onDataSetChanged; null when no configuration is stored, in which case the
     * unified inbox is shown.
     */
    protected AppWidgetConfiguration configuration;

    @SuppressWarnings("WeakerAccess")
    @Inject
    protected Context context;

    protected int appWidgetId;

    /**
     * Null before the first successful load, after a failed query and after onDestroy; getCount
     * and getViewAt treat null as an empty list.
     */
    protected BetterCursor cursor = null;

    public AbstractRemoteViewFactory(Intent intent){
        ComponentProvider.getApplicationComponent().inject(this);
        // Expects a data URI such as content:7 from the updater; a missing URI throws
        // NullPointerException and a non-numeric part throws NumberFormatException.
        appWidgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The previous cursor is closed before being replaced, so repeated reloads do not leave it
        // open.
        Io.closeQuietly(cursor);
        cursor = null;

        configuration = new AppWidgetController().getConfig((appWidgetId));
        // Clears the caller's identity so the provider query runs as this app rather than as the
        // widget host, then restores it.
        long token = Binder.clearCallingIdentity();
        try {
            cursor = new BetterCursor(getDataForConfiguration());
        } catch (IllegalArgumentException x) {
            Timber.d(x, "No cursor received for config");
        }
        Binder.restoreCallingIdentity(token);
    }

    @Override
    public void onDestroy() {
        Io.closeQuietly(cursor);
        cursor = null;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        // Returns null for -1, a missing or closed cursor, or a position the cursor cannot reach;
        // otherwise the cursor stays on pos for all the column reads below.
        if (pos == -1 || cursor == null || cursor.isClosed() || !cursor.moveToPosition(pos)) {
            return null;
        }
        RemoteViews rv = getFilledRemoteViews();

        setViewVisibility(rv, R.id.imgAnsweredIcon, "answered");
        setViewVisibility(rv, R.id.imgForwardedIcon, "forwarded");
        setViewVisibility(rv, R.id.imgAttachmentIcon, "has_attachments");
        setViewVisibility(rv, R.id.pgpIcon, hasMailPGP());

        // Unread rows use the unread colours for subject and date; read rows use mailReadDateColor
        // for both.
        if (cursor.getBoolean("unread")) {
            rv.setTextColor(R.id.txtSubject, getColor(R.color.mailUnreadSubjectColor));
            rv.setTextColor(R.id.txtDate, getColor(R.color.mailUnreadDateColor));
        } else {
            rv.setTextColor(R.id.txtSubject, getColor(R.color.mailReadDateColor));
            rv.setTextColor(R.id.txtDate, getColor(R.color.mailReadDateColor));
        }
        Timber.d("getViewAt: " + pos + " appwidgetId: " + appWidgetId + " folderId: " + (configuration == null ? null : configuration.getFolderId()) + " subject: " + getSubject());
        // Fill-in intent that the host merges with the pending intent template the updater sets on
        // widget_list.
        rv.setOnClickFillInIntent(R.id.content_of_mailitem, getMailViewIntent());
        return rv;
    }

    @Override
    public long getItemId(int position) {
        // Uses the message _id as the stable id, returning the position itself when the cursor
        // cannot reach it.
        return cursor.moveToPosition(position) ? cursor.getLong("_id") : position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void setViewVisibility(RemoteViews rv, int id, String dbFieldName) {
        boolean condition = cursor.getBoolean(dbFieldName);
        setViewVisibility(rv, id, condition);
    }

    private void setViewVisibility(RemoteViews rv, int id, boolean condition) {
        rv.setViewVisibility(id, condition ? View.VISIBLE : View.GONE);
    }

    private int getColor(int colorId) {
        return context.getResources().getColor(colorId);
    }

    /**
     * A null or empty pgpType hides the PGP icon.
     */
    private boolean hasMailPGP() {
        String pgpType = cursor.getString("pgpType");
        return !Strings.isNullOrEmpty(pgpType);
    }

    /**
     * A stored config whose account id is not UNIFIED_INBOX_ACCOUNT_ID queries its folder; the
     * unified id or a missing config loads inbox mails through getInboxMailsWithoutAds.
     */
    private Cursor getDataForConfiguration() {
        Cursor result;
        if (configuration != null) {
            if (configuration.getAccountId() != AppWidgetConfiguration.UNIFIED_INBOX_ACCOUNT_ID) {
                result = MailProviderClient.getMailsForFolder(configuration.getFolderId(), configuration.getAccountId());
            } else {
                result = MailProviderClient.getInboxMailsWithoutAds();
            }
        } else {
            Timber.d("AppWidgetConfiguration is null, loading unifiedInbox");
            result = MailProviderClient.getInboxMailsWithoutAds();
        }
        return result;
    }

    /**
     * Shows the preformatted time for messages dated today and the preformatted date otherwise;
     * both strings come from the cursor, not from local formatting.
     */
    protected String getDate() {
        long timeMillis = cursor.getLong("date");

        String columnIdentifier;
        if (DateUtils.isToday(timeMillis)) {
            columnIdentifier = "date_time_formatted";
        } else {
            columnIdentifier = "date_date_formatted";
        }
        return cursor.getString(columnIdentifier);
    }

    /**
     * Null or empty subjects fall back to the general_no_subject string.
     */
    protected String getSubject() {
        String subject = cursor.getString("subject");
        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.general_no_subject);
        }
        return subject;
    }

    /**
     * Resolves the account from the row's own account_uid, so unified-inbox rows open in their own
     * account, and passes the row's path as folder and its _id as message id.
     */
    private Intent getMailViewIntent() {
        long messageId = cursor.getLong("_id");
        String folderServerId = cursor.getString("path");
        String accountUid = cursor.getString("account_uid");
        Account account = Preferences.getPreferences(context).getAccount(accountUid);

        return IntentBuilder.createIntentOpenFromIntentOrWidget(context, account, folderServerId, messageId, false);
    }

    protected abstract RemoteViews getFilledRemoteViews();
}
