/*
 * Builds and posts notifications about new mail in an account's synced folders, reading the mails
 * from a provider cursor. showNotificationAboutNewMails drives the flow: one watch-tagged
 * notification per mail, then one local-tagged notification (big text for a single mail, an
 * inbox-style group summary for several), then the launcher badge and the account's last notified
 * date. Ids come from generateNotificationId, which gives each account a block of 10000 ids; the
 * doze placeholder uses the same block so the single-mail path can cancel it. Sound, vibration and
 * LED come from the account's notification setting unless quiet time applies, and taps and action
 * buttons go through pending intents to an activity or to NotificationIntentHandlingService.
 */
package com.melletix.k9.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.NotificationSetting;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.contacts.ContactUtils;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.IntentBuilder;
import com.meltarix.portal.k9ui.activity.NotificationIntentHandlingService;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class NotificationHelper {

    public static final String NOTIFICATION_GROUP_POSTFIX = ".notificationGroup";

    public static final String NOTIFICATION_TAG_LOCAL = "local";
    public static final String NOTIFICATION_TAG_WATCH = "watch";

    // 1 value reserved for notification dummy
    public static final int PLACEHOLDER_NOTIFICATION_ID = 9580;

    /**
     * @param account    The account object
     * @param identifier An additional identifier to get a different id for each notification of the account
     * @return An int ID for a notification
     */
    public static int generateNotificationId(Account account, int identifier) {
        // Worked example: account number 3 with identifier 1000 gives 31000, and the placeholder
        // identifier 9580 gives 39580. Ids stay distinct across accounts only while the identifier
        // is below 10000.
        return account.getAccountNumber() * 10000 + identifier;
    }

    @SuppressLint("InlinedApi")
    public void showNotificationAboutNewMails(final Context context, final Account account) {

        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        String accountEmail = account.getEmail();
        // One dismiss intent is shared by the watch notifications and the local notification of
        // this account, so swiping any of them sends the same action.
        PendingIntent dismissPendingIntent = createDismissIntent(context, account);

        // New mails are those since the user last entered the account; the finally block closes
        // the cursor on every path, including exceptions.
        Cursor newMessages = MailProviderClient.getNewMailsInSyncedFolder(account.getUuid(), account.getLastTimeUserEnteredAccount());
        try {
        if (newMessages != null && newMessages.getCount() > 0) {
            // Runs first and walks the cursor from before the first row to past the last, so the
            // branches below must reposition it before reading.
            showAndroidWearNotification(context, account, notifMgr, accountEmail, dismissPendingIntent, newMessages);
            // Identifier 1000 is the same one cancelNotification(Context, Account) targets, so
            // both refer to this local notification.
            int notificationIdLocal = generateNotificationId(account, 1000);

            // a single new mail gets a big text notification built from the first item
            if (newMessages.getCount() == 1) {
                // moveToFirst is needed because the watch loop left the cursor past the last row.
                if (newMessages.moveToFirst()) {
                    NotificationCompat.Builder builderLocal = buildBaseNotification(context, account, 1, false);
                    builderLocal.setDeleteIntent(dismissPendingIntent);
                    Notification bigTextLocalNotification = createBigTextNotification(context, account, newMessages, accountEmail, builderLocal, notificationIdLocal, true);

                    // Only this single-mail path removes the doze placeholder; the multi-mail
                    // branch below leaves it as it is.
                    if (bigTextLocalNotification != null) {
                        //remove dummy notification
                        notifMgr.cancel(NOTIFICATION_TAG_LOCAL, generateNotificationId(account, PLACEHOLDER_NOTIFICATION_ID));
                        notifMgr.notify(NOTIFICATION_TAG_LOCAL, notificationIdLocal, bigTextLocalNotification);
                    }
                }
            } else if (newMessages.getCount() > 1) {
                // Passing the count lets buildBaseNotification set it as the notification number,
                // for example 4 for four new mails.
                NotificationCompat.Builder inboxBaseBuilder = buildBaseNotification(context, account, newMessages.getCount(), false);
                inboxBaseBuilder.setDeleteIntent(dismissPendingIntent);
                Notification inboxNotification = createInboxNotification(context, account, accountEmail, newMessages, inboxBaseBuilder);
                notifMgr.notify(NOTIFICATION_TAG_LOCAL, notificationIdLocal, inboxNotification);
            }

            // The cursor is rewound because the branches above leave it at varying positions; the
            // date column of the first row is what gets stored.
            newMessages.moveToFirst();
            final long lastNotifiedDate = newMessages.getLong(newMessages.getColumnIndex("date"));
            Timber.d("Set last notified date to: " + lastNotifiedDate);

            // The badge total is recomputed over all accounts, not only this one.
            showShortcutBadge(context);

            // don't show again for new mails in synced imap folder
            account.setLastNotifiedInternalDate(lastNotifiedDate);
            account.save(Preferences.getPreferences(MailApplication.app.getApplicationContext()));
        }
        } finally {
        if (newMessages != null) {
            newMessages.close();
        }
        }
    }

    /**
     * Shows the count of new messages of all accounts as a badge on the app icon
     *
     * @param context       in which we should show the badge
     */
    private void showShortcutBadge(Context context) {
        // Any exception while reading accounts or applying the badge is logged and swallowed, so
        // badge problems do not interrupt the notification flow.
        int newMessageCount = 0;
        try {
            for (Account account : Preferences.getPreferences(context).getAccounts()) {
                newMessageCount += getNewMessageCount(account);
            }
            ShortcutBadger.applyCount(context.getApplicationContext(), newMessageCount);
        } catch (Exception e) {
            Timber.e(e, "Exception when showShortcutBadge");
        }
    }

    /**
     * Queries new mails the same way showNotificationAboutNewMails does; a null cursor or a query
     * error counts as 0.
     */
    private int getNewMessageCount(Account account) {
        int count = 0;
        Cursor newMessages = null;
        try {
            newMessages = MailProviderClient.getNewMailsInSyncedFolder(account.getUuid(), account.getLastTimeUserEnteredAccount());
            if (newMessages != null) {
                count = newMessages.getCount();
            }
        } catch (Exception e) {
            Timber.e(e, "Exception when getting new message count");
        } finally {
            Io.closeQuietly(newMessages);
        }
        return count;
    }

    private void showAndroidWearNotification(Context context, Account account, NotificationManagerCompat notifMgr, String accountEmail, PendingIntent dismissPendingIntent, Cursor newMessages) {
        // Starts from the cursor's current position, so it covers every row only when the cursor
        // is before the first row, as a fresh query cursor is.
        while (newMessages.moveToNext()) {
            // The row position becomes the identifier, so rows 0, 1 and 2 of account 3 get ids
            // 30000, 30001 and 30002 under the watch tag.
            int notificationId = generateNotificationId(account, newMessages.getPosition());

            //mail for wearable device
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // pushWear true gives a plain default builder without sound, vibration or lights,
                // so the per-mail notifications do not each ring. On platform levels below the
                // check, the loop still advances but posts nothing.
                NotificationCompat.Builder builderInbox = buildBaseNotification(context, account, newMessages.getCount(), true);
                builderInbox.setDeleteIntent(dismissPendingIntent);
                // asSummary false makes each of these a child in the app's group, whose summary is
                // the local notification.
                Notification bigTextNotification = createBigTextNotification(context, account, newMessages, accountEmail, builderInbox, notificationId, false);
                notifMgr.notify(NOTIFICATION_TAG_WATCH, notificationId, bigTextNotification);
            }
        }
    }

    /**
     * Send notification to Pebble Device
     *
     * @param context current context
     * @param from    sender
     * @param body    notification text (mail subject)
     */
    protected void sendNotificationToPebble(Context context, String from, String body) {

        body = body.replace("<br/>", "\n");
        final Intent pebbleIntent = new Intent("com.getpebble.action.SEND_NOTIFICATION");

        final Map<String, String> data = new HashMap<String, String>();
        data.put("title", from);
        data.put("body", body);
        final JSONObject jsonData = new JSONObject(data);
        // The payload is a JSON array with one object holding title and body keys, for example
        // [{"title":"Sender","body":"Subject"}].
        final String notificationData = new JSONArray().put(jsonData).toString();

        pebbleIntent.putExtra("messageType", "PEBBLE_ALERT");
        pebbleIntent.putExtra("sender", context.getString(R.string.branded_app_name));
        pebbleIntent.putExtra("notificationData", notificationData);

        context.sendBroadcast(pebbleIntent);
    }

    /**
     * message serves as both summary text and content text; showNotificationAboutNewMails passes
     * the account email.
     */
    protected Notification createInboxNotification(Context context, Account account, String message, Cursor mails, NotificationCompat.Builder baseBuilder) {
        String title = context.getString(R.string.notifiation_new_messages_string, mails.getCount());

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText(message);
        String folderToOpen = "";

        // From any position other than before-first, this puts the cursor back before the first
        // row (first row, then one step back), so the loop reads every mail.
        if (!mails.isBeforeFirst()) {
            mails.moveToFirst();
            mails.moveToPrevious();
        }
        while (mails.moveToNext()) {
            //Extract folder of the nextMail
            String currentFolder = mails.getString(mails.getColumnIndex("path"));
            // An empty folderToOpen means no folder seen yet: the first row sets it, a row in
            // another folder sets it to null, and null stays because neither test matches again.
            // Folders INBOX, INBOX give INBOX; INBOX, Work give null.
            if ("".equals(folderToOpen)) {
                folderToOpen = currentFolder;
            }
            //If all nextMails are in the same folder
            // open the folder if you click the notification without any navigation
            if (!currentFolder.equals(folderToOpen)) {
                folderToOpen = null;
            }

            String rawMail = mails.getString(mails.getColumnIndex("from_column"));
            String subject = mails.getString(mails.getColumnIndex("subject"));

            if (TextUtils.isEmpty(subject)) {
                subject = context.getString(R.string.general_no_subject);
            }
            String senderName = context.getString(R.string.general_no_sender);
            // Only the first address in the from column is used: its display name if present,
            // otherwise its address; with no tokens the no-sender text stays.
            Rfc822Token[] senderTokens = TextUtils.isEmpty(rawMail) ? new Rfc822Token[0] : Rfc822Tokenizer.tokenize(rawMail);
            if (senderTokens.length > 0) {
                Rfc822Token senderAddress = senderTokens[0];
                if (!TextUtils.isEmpty(senderAddress.getName())) {
                    senderName = senderAddress.getName();
                } else {
                    senderName = senderAddress.getAddress();
                }
                String email = senderAddress.getAddress();
                if (!TextUtils.isEmpty(email)) {
                    // Each row whose sender has an address adds a mailto person to the summary.
                    baseBuilder.addPerson("mailto:"+email);
                }

            }
            // Each mail becomes one line, for example "Sender Name - Subject".
            style.addLine(senderName + " - " + subject);
        }

        baseBuilder.setStyle(style);
        baseBuilder.setTicker(title);
        baseBuilder.setContentTitle(title);
        baseBuilder.setContentText(message);
        baseBuilder.setAutoCancel(true);
        // All notifications of the app share one group key; this one is the group summary over the
        // per-mail watch notifications.
        baseBuilder.setGroup(context.getPackageName() +  NotificationHelper.NOTIFICATION_GROUP_POSTFIX);
        baseBuilder.setGroupSummary(true);
        // Private visibility makes the lock screen show the public version set below, which holds
        // only the count title and the message text.
        baseBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // A count of 1 keeps the public version without a number; pushWear false still applies the
        // account's sound, vibration and LED.
        NotificationCompat.Builder publicBuilder = buildBaseNotification(context, account, 1, false);
        Notification dummyPublicSummaryNotification = publicBuilder.setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .build();
        baseBuilder.setPublicVersion(dummyPublicSummaryNotification);

        //Open Specific folder if all nextMails are in the same folder
        Intent multipleContentIntent  = IntentBuilder.createIntentOpenFromIntentOrWidget(context, account, folderToOpen, -1);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later summary with a matching intent
        // updates this PendingIntent's extras instead of adding a new one.
        PendingIntent pendingMultipleContentIntent = PendingIntent.getActivity(context, 0, multipleContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        baseBuilder.setContentIntent(pendingMultipleContentIntent);
        return baseBuilder.build();
    }

    @SuppressLint("InlinedApi")
    protected Notification createBigTextNotification(Context context, Account account, Cursor mail, String message, NotificationCompat.Builder baseBuilder, int notificationId, boolean asSummary) {

        // The public version always reads as one new message because this notification covers a
        // single mail.
        String newMailText = context.getString(R.string.notifiation_new_messages_string, 1);
        String senderName = context.getResources().getString(R.string.general_no_sender);
        String subject = context.getResources().getString(R.string.general_no_subject);

        //get data from mail
        String rawEmail = mail.getString(mail.getColumnIndex("from_column"));
        // The sender text falls back from display name to address to the no-sender string. An
        // address also looks up a contact photo, which replaces the app icon set by
        // buildBaseNotification.
        Rfc822Token[] senderTokens = TextUtils.isEmpty(rawEmail) ? new Rfc822Token[0] : Rfc822Tokenizer.tokenize(rawEmail);
        if (senderTokens.length > 0) {
            Rfc822Token senderAddress = senderTokens[0];
            String email = senderAddress.getAddress();
            String name = senderAddress.getName();

            if (!TextUtils.isEmpty(name)) {
                senderName = name;
            } else if (!TextUtils.isEmpty(email)) {
                senderName = email;
            }

            if (!TextUtils.isEmpty(email)) {
                Bitmap contactPhoto = ContactUtils.getContactPhotoByEmailAddress(context, email);
                if (contactPhoto != null) {
                    baseBuilder.setLargeIcon(contactPhoto);
                }
                baseBuilder.addPerson("mailto:"+email);
            }
        }

        String rawSubject = mail.getString(mail.getColumnIndex("subject"));
        if (!TextUtils.isEmpty(rawSubject)) {
            subject = rawSubject;
        }

        // A pgpType containing pgp/inline or pgp/mime shows the encrypted-preview text instead of
        // the body; a null type counts as not encrypted.
        String pgpType = mail.getString(mail.getColumnIndex("pgpType"));
        boolean isPgpMail = false;
        if (pgpType != null) {
            isPgpMail = pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime");
        }

        String bigText;
        if (isPgpMail) {
            //show text, if it is an OpenPgp mail
            String encryptedBody = context.getString(R.string.encrypted_message_preview);
            bigText = createBigBodyText(encryptedBody, subject);
        } else {
            String text = mail.getString(mail.getColumnIndex("textbody"));
            // A null text body leaves just the bold subject followed by a break.
            bigText = createBigBodyText(text != null ? text : "", subject);
        }

        if (bigText != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            // The combined string is parsed as HTML, so the subject renders bold and the break
            // becomes a new line.
            bigTextStyle.bigText(Html.fromHtml(bigText));
            bigTextStyle.setSummaryText(message);
            baseBuilder.setStyle(bigTextStyle);
        }

        long messageId = mail.getLong(mail.getColumnIndex("_id"));
        String folder = mail.getString(mail.getColumnIndex("path"));

        //Create Pending Intents for reply, contentIntent, and Delete Mail
        PendingIntent pendingContentIntent = createContentIntent(context, account, folder, messageId, notificationId);
        // Each PendingIntent uses notificationId as its request code, which keeps the actions of
        // different notifications apart; a null reply intent means no reply action is added below.
        PendingIntent answerPendingIntent = createAnswerIntent(context, account, messageId, notificationId);
        PendingIntent deleteMailPendingIntent = createDeleteMailIntent(context, account, messageId, notificationId);

        baseBuilder.setTicker(senderName);
        baseBuilder.setContentTitle(senderName);
        baseBuilder.setContentText(subject);

        if (answerPendingIntent != null) {
            baseBuilder.addAction(R.drawable.ic_stat_reply, context.getString(R.string.reply_action), answerPendingIntent);
        }
        baseBuilder.addAction(R.drawable.ic_stat_delete, context.getString(R.string.delete_action), deleteMailPendingIntent);
        baseBuilder.setContentIntent(pendingContentIntent);
        baseBuilder.setAutoCancel(true);
        baseBuilder.setGroup(context.getPackageName() +  NotificationHelper.NOTIFICATION_GROUP_POSTFIX);
        // True for the local single-mail notification, false for each watch notification.
        baseBuilder.setGroupSummary(asSummary);
        baseBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        //Create public notification with title text and message information only
        NotificationCompat.Builder publicBuilder = buildBaseNotification(context, account, 1, false);
        Notification publicNotification = publicBuilder.setTicker(newMailText)
                .setContentTitle(newMailText)
                .setContentText(message)
                .build();
        baseBuilder.setPublicVersion(publicNotification);
        return baseBuilder.build();
    }

    /**
     * The notification id is used both as the PendingIntent request code and as an extra, next to
     * the message id and account uuid.
     */
    private PendingIntent createDeleteMailIntent(Context context, Account account, long messageId, int notificationId) {
        //use a specific mail intent for delete and answer
        Intent deleteMailIntent = new Intent(context, NotificationIntentHandlingService.class);
        deleteMailIntent.setData(account.getContentUri());
        deleteMailIntent.setAction(NotificationIntentHandlingService.getPendingIntentActionMailDelete(context));
        deleteMailIntent.putExtra("PENDING_INTENT_EXTRA_MESSAGE_ID", messageId);
        deleteMailIntent.putExtra("PENDING_INTENT_EXTRA_ACCOUNT_UID", account.getUuid());
        deleteMailIntent.putExtra("PENDING_INTENT_REQUEST_CODE", notificationId);
        return PendingIntent.getService(context, notificationId, deleteMailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Deprecated
    private PendingIntent createAnswerIntent(Context context, Account account, long messageId, int notificationId) {
        Intent answerIntent = IntentBuilder.reply(context, messageId);
        // When IntentBuilder gives no reply intent, this returns null and the caller adds no reply
        // action.
        if (answerIntent == null) {
            return null;
        }
        answerIntent.putExtra("FROM_NOTIFICATION", true);
        answerIntent.putExtra("PENDING_INTENT_REQUEST_CODE", notificationId);
        answerIntent.setData(account.getContentUri());
        return PendingIntent.getActivity(context, notificationId, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createContentIntent(Context context, Account account, String folder, long messageId, int notificationId) {
        Intent contentIntent  = IntentBuilder.createIntentOpenFromIntentOrWidget(context, account, folder, messageId);
        contentIntent.putExtra("FROM_NOTIFICATION", true);
        contentIntent.setData(account.getContentUri());
        return PendingIntent.getActivity(context, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The request code is 0 for every account; the account content URI set as data keeps the
     * accounts' dismiss intents apart, because intent data takes part in PendingIntent matching.
     */
    private PendingIntent createDismissIntent(Context context, Account account) {
        Intent dismissIntent = new Intent(context, NotificationIntentHandlingService.class);
        dismissIntent.setAction(NotificationIntentHandlingService.getPendingIntentActionDismissNotification(context));
        dismissIntent.setData(account.getContentUri());
        dismissIntent.putExtra("PENDING_INTENT_EXTRA_ACCOUNT_UID", account.getUuid());
        return PendingIntent.getService(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Example: subject Hi and text Body give <b>Hi</b><br/>Body.
     */
    private String createBigBodyText(String text, String subject) {
        String bigText = "<b>" + subject + "</b><br/>";
        bigText += text;
        return bigText;
    }

    /**
     * pushWear true skips ringtone, vibration and LED. Otherwise each comes from the account
     * setting only when enabled, and null is passed when it is disabled.
     */
    private NotificationCompat.Builder buildBaseNotification(Context context, Account account, int messageCounter, boolean pushWear) {
        NotificationSetting notificationSetting = account.getNotificationSetting();
        NotificationCompat.Builder b;
        if (pushWear) {
            b = getDefaultBuilder();
        } else {
            b = this.configureNotificationBuilder(
                    notificationSetting.shouldRing() ? notificationSetting.getRingtone() : null,
                    notificationSetting.shouldVibrate() ? notificationSetting.getVibration() : null,
                    notificationSetting.isLed() ? Integer.valueOf(notificationSetting.getLedColor()) : null,
                    true);
        }
        b.setSmallIcon(R.drawable.ic_stat_notification);
        //showing color when showing public notification, otherwise it shows white only
        b.setColor(notificationSetting.getLedColor());
        Resources res = context.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.icon);
        b.setLargeIcon(largeIcon);
        b.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        b.setCategory(NotificationCompat.CATEGORY_EMAIL);
        // A count of 0 or 1 leaves the number unset.
        if (messageCounter > 1) {
            b.setNumber(messageCounter);
        }
        return b;
    }


    /**
     * Only accounts with new-mail notifications on are checked. The check runs against the stored
     * last notified date, not the last time the user entered the account, so mails that were
     * already notified give false.
     */
    protected boolean isNotificationUpdateNecessary(Account account) {
        boolean updateNecessary = false;
        if (account.isNotifyNewMail()) {

            Cursor newMails = MailProviderClient.getNewMailsInSyncedFolder(account.getUuid(), account.getLastNotifiedInternalDate());
            if (newMails != null && newMails.getCount() > 0) {
                updateNecessary = true;
            }
            if (newMails != null) {
                newMails.close();
            }
        }
        return updateNecessary;
    }


    /**
     * In quiet time the builder gets no sound, vibration or lights. With ringAndVibrate false,
     * sound and vibration are skipped but lights are still set.
     */
    public NotificationCompat.Builder configureNotificationBuilder(String ringtone, long[] vibration, Integer ledColor, boolean ringAndVibrate) {
        NotificationCompat.Builder b = this.getDefaultBuilder();
        if (!MailApplication.isQuietTime()) {
            if (ringAndVibrate) {
                if (!TextUtils.isEmpty(ringtone)) {
                    b.setSound(Uri.parse(ringtone));
                }
                // A null pattern becomes {0}: a zero delay with no vibration step after it.
                if (vibration == null) {
                    b.setVibrate(new long[]{0});
                } else {
                    b.setVibrate(vibration);
                }
            }
            if (ledColor != null) {
                // The LED blinks 500 ms on and 2000 ms off.
                b.setLights(ledColor, 500, 2000);
            }
        }
        return b;
    }

    protected NotificationCompat.Builder getDefaultBuilder() {
        return new NotificationCompat.Builder(MailApplication.app);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        notifMgr.cancelAll();
    }

    public static void cancelNotification(Context context, Account account) {
        // Targets the local-tagged notification with identifier 1000 of this account.
        cancelNotification(context, account, generateNotificationId(account, 1000), NOTIFICATION_TAG_LOCAL);
    }

    /**
     * A null account cancels every notification of the app. Otherwise only the untagged
     * notification with this id is cancelled, so local- and watch-tagged ones are not affected.
     */
    public static void cancelNotification(Context context, Account account, int notificationId) {
        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        if (account != null) {
            notifMgr.cancel(notificationId);
        } else {
            notifMgr.cancelAll();
        }
    }

    /**
     * Same null-account rule; the tag must match here, so local and watch notifications with equal
     * ids are cancelled separately.
     */
    public static void cancelNotification(Context context, Account account, int notificationId, String tag) {
        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        if (account != null) {
            notifMgr.cancel(tag, notificationId);
        } else {
            notifMgr.cancelAll();
        }
    }

    /**
     * Posts the placeholder under the local tag and the account's placeholder id, which the
     * single-mail path of showNotificationAboutNewMails cancels. A count of 0 sets no number, and
     * folder null with message id -1 go to IntentBuilder.
     */
    public void showDozeNotification(Context context, Account account) {
        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        NotificationCompat.Builder builder = buildBaseNotification(context, account, 0, false);
        builder.setContentTitle(context.getString(R.string.notification_doze_title));
        builder.setContentText(context.getString(R.string.notification_doze_content_text));
        builder.setTicker(context.getString(R.string.notification_doze_title));
        builder.setGroup(context.getPackageName() + NOTIFICATION_GROUP_POSTFIX);

        Intent multipleContentIntent = IntentBuilder.createIntentOpenFromIntentOrWidget(context, account, null, -1);
        PendingIntent pendingMultipleContentIntent = PendingIntent.getActivity(context, 0, multipleContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingMultipleContentIntent);

        Notification dummyNotification = builder.build();
        notifMgr.notify(NOTIFICATION_TAG_LOCAL, generateNotificationId(account, PLACEHOLDER_NOTIFICATION_ID), dummyNotification);
    }
}
