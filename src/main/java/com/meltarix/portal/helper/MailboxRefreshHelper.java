/*
 * Queues folder refreshes through ServiceCommandFactory for one account or, for the unified pseudo
 * account, for every account, and reports whether any refresh was queued. Before queuing,
 * checkConnectionAndHandleNoConnection tests the network; without one it resets refreshing state
 * or notifies the account's messaging listeners, shows a toast when a context is given, and
 * returns false, so nothing is refreshed. Each path requests a folder list for the account before
 * refreshing folders. The deprecated refreshMailbox maps an Account and folder name onto the
 * id-based entry point.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.tracking.TrackerSingleton;
import com.meltarix.portal.ui.database.MailProviderClient;

public class MailboxRefreshHelper {

    private MailboxRefreshHelper() {
    }

    /**
     * Returns true once at least one refresh has been queued; false covers no network, no matching
     * folders, an unknown folder id, and the offline push case, which queues a deferred refresh
     * but still returns false.
     */
    public static boolean refreshMailBox(Context context, long accountId, long folderId, boolean isRefreshAllWithDrafts,
            boolean isTrackable, boolean isPushTriggeredRefresh) {
        boolean queued = false;
        if (accountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
            // The connection is checked once for all accounts; offline, no account is tracked,
            // listed or refreshed.
            if (checkConnectionAndHandleNoConnection(context, accountId, folderId)) {

                Cursor accountCursor = null;
                try {
                    accountCursor = MailProviderClient.getAllAccounts();
                    while (accountCursor != null && accountCursor.moveToNext()) {
                        long currentAccountId = accountCursor.getLong(accountCursor.getColumnIndex("_id"));
                        if (isTrackable) {
                            TrackerSingleton.getTrackerInstance().callEnhancedTracker(null, currentAccountId,
                                    TrackerSection.MAILLIST_REFRESH);
                        }

                        // A folder list is requested for every account before that account's
                        // folders are read from the provider.
                        ServiceCommandFactory.listFolders(currentAccountId, true, false);

                        // and refresh folders
                        Cursor folderCursor = null;
                        try {
                            folderCursor = MailProviderClient.getAllFolders(currentAccountId);
                            while (folderCursor != null && folderCursor.moveToNext()) {
                                int type = folderCursor.getInt(folderCursor.getColumnIndex("type"));
                                // In the unified case only inbox and unknown folders are refreshed,
                                // whatever their sync setting.
                                if (type == FolderHelper.FOLDER_TYPE_INBOX || type == FolderHelper.FOLDER_TYPE_UNKNOWN) {
                                    long currentFolderId = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
                                    ServiceCommandFactory.refresh(currentFolderId);
                                    queued = true;
                                }
                            }

                        } finally {
                            Io.closeQuietly(folderCursor);
                        }
                    }
                } finally {
                    Io.closeQuietly(accountCursor);
                }


            }
        } else {
            // For a single account, tracking happens before any connection check, so it is
            // recorded even when no refresh is queued.
            if (isTrackable) {
                TrackerSingleton.getTrackerInstance().callEnhancedTracker(null, accountId,
                        TrackerSection.MAILLIST_REFRESH);
            }

            // Only push-triggered refreshes are deferred offline. An offline user refresh falls
            // through to the else branch, which requests the folder list before any connection
            // check and then refreshes an outbox folder anyway.
            if (!NetworkUtils.hasActiveNetworkConnection(MailApplication.app) && isPushTriggeredRefresh) {
                // Push triggered refresh on a disconnected device: queue the refresh service command
                ServiceCommandFactory.queueRefresh(accountId, folderId);
            } else {
                ServiceCommandFactory.listFolders(accountId, true, false);

                // Any negative folder id means all sync-enabled folders of the account, including
                // the UNIFIED_INBOX_FOLDER_ID that refreshMailbox passes in.
                if (folderId < 0) {
                    // Refresh all sync enabled folders

                    if (checkConnectionAndHandleNoConnection(context, accountId, folderId)) {

                        Cursor folderCursor = null;
                        try {
                            // One refresh is queued per sync-enabled folder; an account with none
                            // returns false even when online.
                            folderCursor = MailProviderClient.getSyncEnabledFolders(accountId);
                            while (folderCursor != null && folderCursor.moveToNext()) {
                                long currentFolderId = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
                                ServiceCommandFactory.refresh(currentFolderId);
                                queued = true;
                            }

                        } finally {
                            Io.closeQuietly(folderCursor);
                        }
                    }

                } else {
                    // Refresh one folder
                    Cursor folderCursor = null;
                    try {
                        // An unknown folder id yields no row, so nothing is queued, false is
                        // returned, and no connection message is shown.
                        folderCursor = MailProviderClient.getFolder(folderId);
                        if (folderCursor != null && folderCursor.moveToFirst()) {
                            int type = folderCursor.getInt(folderCursor.getColumnIndex("type"));
                            // Outbox folders are refreshed without a connection check
                            if (type == FolderHelper.FOLDER_TYPE_OUTBOX
                                    || checkConnectionAndHandleNoConnection(context, accountId, folderId)) {

                                // Draft sync state is requested only on the refresh-with-drafts
                                // path and only for drafts folders. It is set before the refresh
                                // is queued.
                                if (isRefreshAllWithDrafts && type == FolderHelper.FOLDER_TYPE_DRAFTS) {
                                    DraftSyncHelper.setDraftSyncStateRequested(accountId);
                                }

                                ServiceCommandFactory.refresh(folderId);
                                queued = true;

                            }
                        }
                    } finally {
                        Io.closeQuietly(folderCursor);
                    }

                }
            }
        }

        return queued;
    }

    /**
     * With an active network it returns true and does nothing else. Offline it returns false after
     * resetting state: for the unified account the unified inbox refreshing flag is cleared; for a
     * REST-store account with a positive folder id that folder's refreshing flag is cleared;
     * otherwise every listener of the account's messaging controller gets synchronizeMailboxFailed
     * with the folder path and the no-connection text. An unknown account gets no state change but
     * still the toast.
     */
    private static boolean checkConnectionAndHandleNoConnection(Context context, long accountId, long folderId) {
        boolean queued = true;

        if (!NetworkUtils.hasActiveNetworkConnection(MailApplication.app)) {

            if (accountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
                // Force refresh to false
                MailProviderClient.updateUnifiedInboxRefreshing(false);
            } else {
                ConversionHelper conversionHelper = ConversionHelper.getInstance();
                Account account = conversionHelper.getAccountById(accountId);
                if (account != null) {

                    // A folder id of zero or below, as on the all-folders path, takes the listener
                    // branch even for a REST-store account.
                    if (account.isUsingRestStore() && folderId > 0) {
                        MailProviderClient.updateFolderCurrentlyRefreshing(folderId, false);

                    } else {
                        AbstractMessagingController messagingController = AbstractMessagingController.getInstance(account);
                        for (MessagingListener l : messagingController.getListeners()) {
                            l.synchronizeMailboxFailed(account, conversionHelper.getFolderPath(folderId), MailApplication.app.getString(R.string.toast_no_connection));
                         }
                    }
                }
            }
            // With a null context the state changes above still happen; only the toast is skipped.
            if (context != null) {
                // Also inform user by toast
                Toast.makeText(context, context.getString(R.string.toast_no_connection), Toast.LENGTH_SHORT)
                        .show();
            }
            queued = false;
        }
        return queued;
    }

    @Deprecated
    public static void refreshMailbox(Context context, Account account, String folderName) {
        // A null account maps to the unified pseudo account, and a null folder name maps to
        // UNIFIED_INBOX_FOLDER_ID, which selects all sync-enabled folders. All flags are false: no
        // tracking, no draft sync, not push-triggered.
        long realAccountId;
        long realFolderId;
        if (account == null) {
            realAccountId = AccountHelper.UNIFIED_ACCOUNT_ID;
            // TODO correct
            realFolderId = FolderHelper.UNIFIED_INBOX_FOLDER_ID;
        } else {
            ConversionHelper conversionHelper = ConversionHelper.getInstance();
            realAccountId = account.getId();
            if (folderName != null) {
                // The folder id is looked up by name within the account; whatever getFolderId
                // returns decides between the single-folder and all-folders paths of
                // refreshMailBox.
                realFolderId = conversionHelper.getFolderId(realAccountId, folderName);
            } else {
                realFolderId = FolderHelper.UNIFIED_INBOX_FOLDER_ID;
            }
        }
        // The boolean result is discarded, so callers of this method cannot tell whether anything
        // was queued.
        refreshMailBox(context, realAccountId, realFolderId, false, false, false);
    }

}
