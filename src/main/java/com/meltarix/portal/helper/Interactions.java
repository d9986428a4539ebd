package com.meltarix.portal.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.k9ui.activity.FolderManagementActivity;
import com.meltarix.portal.k9ui.activity.LoginActivity;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.model.Query;
import com.meltarix.portal.preferences.AboutActivity;
import com.meltarix.portal.preferences.AccountSettingsActivity;
import com.meltarix.portal.preferences.GeneralSettingsActivity;
import com.meltarix.portal.preferences.SettingsActivity;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.tracking.TrackerSingleton;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.MailViewActivity;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.marktjagd.MarktJagdActivity;

import timber.log.Timber;

/**
 * Helper methods for user interactions.
 */
public class Interactions {

    /**
     * Constructor. For static methods usage only.
     */
    private Interactions() {
    }

    /**
     * Opens sub settings activity.
     * 
     * @param context
     *            Parent view context.
     * @param currentAccountId
     *            The account id.
     */
    public static void startSettings(Context context, long currentAccountId) {
        // SettingsActivity reads the account id under this exact extra key. If the key differs on
        // either side, the screen gets no account id.
        Intent i = new Intent(context, SettingsActivity.class);
        i.putExtra("SettingsFragment.AccountId", currentAccountId);
        context.startActivity(i);
    }

    /**
     * Opens logon activity.
     * 
     * @param context
     *            Parent view context.
     */
    public static void startCreateNewAccount(Activity context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The calling activity's onActivityResult must check for REQUEST_CREATE_ACCOUNT to react
        // when the login screen finishes.
        context.startActivityForResult(intent, LoginActivity.REQUEST_CREATE_ACCOUNT);
    }

    /**
     * Opens account settings activity.
     * 
     * @param context
     *            Parent view context.
     * @param currentAccount
     *            The account.
     */
    public static void startAccountSettings(Context context, Account currentAccount) {
        // A null account only writes a log entry and opens nothing, so callers never see an
        // exception from this path.
        if (currentAccount != null) {
            TrackerSingleton.getTrackerInstance().callTracker(TrackerSection.ACCOUNT_SETTINGS);

            Intent i = new Intent(context, AccountSettingsActivity.class);
            i.putExtra("ACCOUNT_UUID", currentAccount.getUuid());
            context.startActivity(i);
        } else {
            Timber.e("Can't open account settings for a non existent account.");
        }
    }

    /**
     * Opens global settings activity.
     * 
     * @param context
     *            Parent view context.
     */
    public static void startGlobalSettings(Context context) {

        // A tracker failure is swallowed so the settings screen still opens. No other method in
        // this class guards its tracker call like this.
        try {
            TrackerSingleton.getTrackerInstance().callTracker(TrackerSection.SETTINGS);
        } catch (Exception e) {
            Timber.d(e, "can not call tracker.");
        }
        Intent i = new Intent(context, GeneralSettingsActivity.class);
        context.startActivity(i);

    }

    /**
     * Opens feedback activity.
     * 
     * @param context
     *            Parent view context.
     * @param accountUuid
     *            The account uuid.
     */
    public static void startFeedback(Context context, String accountUuid) {
        // The "feedback" action is the only difference from a plain compose launch. The uuid is
        // passed on unchecked, even when null or empty.
        Intent intent = new Intent(context, MailComposeActivity.class);
        intent.setAction(MailComposeActivity.ACTION_FEEDBACK);
        intent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    /**
     * Opens about activity.
     * 
     * @param context
     *            Parent view context.
     */
    public static void startAboutScreen(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens folder management activity.
     * 
     * @param context
     *            Parent view context.
     * @param currentAccountId
     *            The account id.
     */
    public static void startFolderManagement(Activity context, long currentAccountId) {

        Intent intent = new Intent(context, FolderManagementActivity.class);

        intent.putExtra(FolderManagementActivity.ACCOUNT_ID, currentAccountId);
        intent.putExtra(FolderManagementActivity.FOLDER_ID, -1L);
        context.startActivity(intent);
    }

    /**
     * Opens compose mail activity.
     * 
     * @param context
     *            Parent view context.
     * @param currentAccountId
     *            The account id.
     */
    public static void startComposeNewMail(Context context, long currentAccountId) {
        String accountUId;
        // For the unified inbox pseudo account, the default account's uuid is used.
        if (currentAccountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
            // for now use the default account instead
            accountUId = Preferences.getPreferences(context).getDefaultAccount().getUuid();
        } else {
            accountUId = ConversionHelper.getInstance().getAccountUid(currentAccountId);
        }
        // A null or empty uuid, for example from an unknown account id, only writes a log entry
        // and opens no screen.
        if (!TextUtils.isEmpty(accountUId)) {
            Intent intent = new Intent(context, MailComposeActivity.class);
            intent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, accountUId);
            context.startActivity(intent);
        } else {
            Timber.e("Can't open Compose New Mail for a non existent account.");
        }

    }

    /**
     * Opens compose activity for reply to sender or reply to all.
     * 
     * @param context
     *            Context for creating intent.
     * @param messageId
     *            The id of a message to reply to.
     * @param isReplyAll
     *            True for reply to all; false for reply to sender.
     */
    public static void startReplyMessage(Context context, long messageId, boolean isReplyAll) {
        Intent intent;
        if (isReplyAll) {
            intent = IntentBuilder.replyAll(context, messageId);
        } else {
            intent = IntentBuilder.reply(context, messageId);
        }
        // When IntentBuilder returns null, nothing starts and no error is reported.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Opens compose activity for forwarding a message.
     * 
     * @param context
     *            Context for creating intent.
     * @param messageId
     *            The id of a message to forward.
     */
    public static void startForwardMessage(Context context, long messageId) {
        Intent intent = IntentBuilder.forward(context, messageId);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Starts to view a message. The view activity may be a "normal" view mode or a draft continue mode.
     * 
     * @param activity
     *            Parent activity.
     * @param userActionPerformer
     *            User Action performer
     * @param folderId
     *            Folder id.
     * @param messageId
     *            Message id.
     * @param query
     *            The query filter to apply to the message list.
     */
    public static void startViewMessage(Activity activity, UserActionPerformer userActionPerformer, long folderId,
            long messageId, Query query) {

        // If the query throws, mailCursor stays null but is still handed to closeQuietly in the
        // finally block. The finally block also runs when a start call throws.
        Cursor mailCursor = null;
        try {
            mailCursor = MailProviderClient.getMailExtended(messageId, new String[] { "uid", "type",
                    "from_column", "is_nma" });

            // A message id with no matching row opens nothing.
            if (mailCursor != null && mailCursor.moveToFirst()) {
                int folderType = mailCursor.getInt(mailCursor.getColumnIndex("type"));

                // Marking as read does not depend on which screen opens next. A row that passes
                // both NMA checks is marked read and then opened as free-reader content.
                if (UserActionPerformer.isNMA(mailCursor)) {
                    userActionPerformer.markNMAasRead(mailCursor.getString(mailCursor.getColumnIndex("uid")));
                }

                // The free-reader check comes before the folder-type check. Such a row therefore
                // never opens as a draft or in the mail view, even when it is in a drafts folder.
                if (UserActionPerformer.isFreereaderNMA(mailCursor)) {
                    // Open the content of a free reader NMA
                    TrackerSingleton.getTrackerInstance().callEnhancedTracker("free_reader",
                            TrackerSection.FREEREADER_OPEN);
                    Intent intent = new Intent(activity, MarktJagdActivity.class);
                    intent.putExtra(MarktJagdActivity.CONTENT_URL,
                            mailCursor.getString(mailCursor.getColumnIndex("from_column")));
                    intent.putExtra(MarktJagdActivity.NMA_ID, mailCursor.getLong(mailCursor.getColumnIndex("_id")));
                    activity.startActivity(intent);
                } else if (folderType == FolderHelper.FOLDER_TYPE_DRAFTS) {
                    // Open draft mails for edit
                    Intent intent = IntentBuilder.continueDraft(activity, messageId);
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                } else {
                    // Open normal mail for read
                    Intent intent = new Intent(activity, MailViewActivity.class);
                    intent.putExtra("MailViewActivity.pagerSelectionFolderId", folderId);
                    intent.putExtra("MailViewActivity.ClickedMailId", messageId);
                    intent.putExtra("MailViewActivity.Query", query);
                    // The calling activity must match REQUEST_CODE_MAIL_VIEW in onActivityResult. The
                    // folder id and query go along with the message, so the view keeps the list
                    // context it was opened from.
                    activity.startActivityForResult(intent, HostActivity.REQUEST_CODE_MAIL_VIEW);
                }
            }
        } finally {
            Io.closeQuietly(mailCursor);
        }
    }
}
