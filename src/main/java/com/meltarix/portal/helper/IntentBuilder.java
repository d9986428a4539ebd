package com.meltarix.portal.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.Accounts;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

/**
 * Builders that look up a message return null when the row is missing, so callers must check
 * before starting the activity.
 */
public class IntentBuilder {

    private IntentBuilder() {
    }

    public static Intent compose(Context context, Account account) {
        Intent composeIntent = new Intent(context, MailComposeActivity.class);

        composeIntent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, account.getUuid());
        return composeIntent;
    }

    /**
     * Projection must include pgpType, because setEncryptedExtra reads both columns from this
     * cursor.
     */
    public static Intent reply(Context context, long messageId) {
        Cursor cursor = null;
        Intent replyIntent = null;

        try {
            cursor = MailProviderClient.getMailExtended(messageId, new String[] {"account_uid", "pgpType"});
            if (cursor != null && cursor.moveToFirst()) {
                replyIntent = new Intent(context, MailComposeActivity.class);
                replyIntent.setAction(MailComposeActivity.ACTION_REPLY);
                replyIntent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, cursor.getString(cursor.getColumnIndex("account_uid")));
                replyIntent.putExtra(MailComposeActivity.EXTRA_MAILID, messageId);
                setEncryptedExtra(replyIntent, cursor);
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return replyIntent;
    }

    public static Intent replyAll(Context context, long messageId) {
        Cursor cursor = null;
        Intent replyAllIntent = null;

        try {
            cursor = MailProviderClient.getMailExtended(messageId, new String[] {"account_uid", "pgpType"});
            if (cursor != null && cursor.moveToFirst()) {
                replyAllIntent = new Intent(context, MailComposeActivity.class);
                replyAllIntent.setAction(MailComposeActivity.ACTION_REPLY_ALL);
                replyAllIntent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, cursor.getString(cursor.getColumnIndex("account_uid")));
                replyAllIntent.putExtra(MailComposeActivity.EXTRA_MAILID, messageId);
                setEncryptedExtra(replyAllIntent, cursor);
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return replyAllIntent;
    }

    /**
     * The cursor must be on a row and carry account_uid and pgpType. The flag is only ever added
     * when true, and it needs both an account with PGP enabled and a pgpType containing
     * "pgp/inline" or "pgp/mime".
     */
    protected static void setEncryptedExtra(Intent replyIntent, Cursor cursor) {
        /* set is_encrypted on conversation/message reply for pgp messages */
        String accountUid = cursor.getString(cursor.getColumnIndex("account_uid"));
        long accountId = ConversionHelper.getInstance().getAccountId(accountUid);
        boolean accountPGPEnabled = MailProviderClient.isAccountPGPEnabled(accountId);
        String pgpType = cursor.getString(cursor.getColumnIndex("pgpType"));
        if (accountPGPEnabled && pgpType != null
                && (pgpType.contains("pgp/inline")
                || pgpType.contains("pgp/mime"))) {
            replyIntent.putExtra(MailComposeActivity.EXTRA_IS_ENCRYPTED_MAIL, true);
        }
    }

    /**
     * The projection has no pgpType, so setEncryptedExtra must not be called here. Drafts never
     * get the is_encrypted extra.
     */
    public static Intent continueDraft(Context context, long messageId) {
        Cursor cursor = null;
        Intent continueDraftIntent = null;
        try {
            cursor = MailProviderClient.getMailExtended(messageId, new String[] {"account_uid"});
            if (cursor != null && cursor.moveToFirst()) {
                continueDraftIntent = new Intent(context, MailComposeActivity.class);
                continueDraftIntent.setAction(MailComposeActivity.ACTION_DRAFT);
                continueDraftIntent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, cursor.getString(cursor.getColumnIndex("account_uid")));
                continueDraftIntent.putExtra(MailComposeActivity.EXTRA_MAILID, messageId);
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return continueDraftIntent;
    }

    public static Intent forward(Context context, long messageId) {
        Cursor cursor = null;
        Intent forwardIntent = null;
        try {
            cursor = MailProviderClient.getMailExtended(messageId, new String[] {"account_uid", "pgpType"});
            if (cursor != null && cursor.moveToFirst()) {
                forwardIntent = new Intent(context, MailComposeActivity.class);
                forwardIntent.setAction(MailComposeActivity.ACTION_FORWARD);
                forwardIntent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, cursor.getString(cursor.getColumnIndex("account_uid")));
                forwardIntent.putExtra(MailComposeActivity.EXTRA_MAILID, messageId);
                setEncryptedExtra(forwardIntent, cursor);
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return forwardIntent;
    }

    /**
     * When account is null public key of the first account is sent.
     */
    public static Intent sharePublicKey(Context context, Account account) {
        Intent intent = new Intent(context, MailComposeActivity.class);
        intent.setAction(MailComposeActivity.ACTION_SHARE_PUBLICKEY);
        // A null account falls back to the first configured account. This needs at least one
        // account, or the array index throws.
        Account usedAccount = account != null ? account : Preferences.getPreferences(context).getAccounts()[0];
        intent.putExtra(MailComposeActivity.EXTRA_ACCOUNT, usedAccount.getUuid());
        return intent;
    }

    /**
     * Add configuration to intent so that later on mail application will open appropriate account.
     *
     * @param context       context to build intent
     * @param account       account to open
     * @param initialFolder needs to be activated at App start
     * @param messageId     mail that need to be opened directly
     */
    public static Intent createIntentOpenFromIntentOrWidget(Context context, Account account, String initialFolder, long messageId) {
        // Callers of this overload are treated as coming from a notification.
        return createIntentOpenFromIntentOrWidget(context, account, initialFolder, messageId, true);
    }

    /**
     * Add configuration to intent so that later on mail application will open appropriate account.
     *
     * @param context          context to build intent
     * @param account          account to open
     * @param initialFolder    needs to be activated at App start
     * @param messageId        mail that need to be opened directly
     * @param fromNotification <b>true</b> if intent was created due to clicking to notifications
     */
    public static Intent createIntentOpenFromIntentOrWidget(Context context, Account account, String initialFolder,
            long messageId, boolean fromNotification) {
        Intent intent = new Intent(Intent.ACTION_VIEW, null, context, Accounts.class);
        // reuse an existing Accounts instance on top of the stack instead of starting a new one
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FROM_NOTIFICATION is always set. Account and folder are only added when non-null.
        intent.putExtra("FROM_NOTIFICATION", fromNotification);
        if (account != null) {
            intent.putExtra("ACCOUNT_UUID", account.getUuid());
        }
        if (initialFolder != null) {
            intent.putExtra("FOLDER", initialFolder);
        }
        // Only positive ids are added, so 0 or a negative id means no message to open.
        if (messageId > 0) {
            intent.putExtra("MESSAGE_ID", messageId);
        }
        return intent;
    }

}
