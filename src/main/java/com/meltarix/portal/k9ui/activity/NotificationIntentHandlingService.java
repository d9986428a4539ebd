/*
 * Handles notification actions on the IntentService worker thread: delete a mail, or dismiss a
 * notification. onHandleIntent compares each intent's action with package-qualified action strings
 * from the two static getters, so whoever builds the pending intents must use the same getters and
 * extra keys. Deleting cancels two notifications, posts a toast through a handler created on the
 * main thread, asks the service layer to delete the message, then records tracking and clears the
 * launcher badge. Dismissing stores the account's newest mail timestamp as its last-entered time.
 * onCreate must inject the tracker and set up the handler and preferences before any intent is
 * handled.
 */
package com.meltarix.portal.k9ui.activity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.controller.NotificationHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;

import javax.inject.Inject;

import me.leolin.shortcutbadger.ShortcutBadger;

import timber.log.Timber;

/**
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NotificationIntentHandlingService extends IntentService {

    /**
     * Extra keys read by the handlers below; senders must put values under exactly these keys.
     */
    public static final String PENDING_INTENT_EXTRA_MESSAGE_ID = "PENDING_INTENT_EXTRA_MESSAGE_ID";
    public static final String PENDING_INTENT_EXTRA_ACCOUNT_UID = "PENDING_INTENT_EXTRA_ACCOUNT_UID";
    public static final String PENDING_INTENT_EXTRA_REQUEST_CODE = "PENDING_INTENT_REQUEST_CODE";

    /**
     * Only suffixes; the real action string is the package name, a dot and this suffix, as built
     * by the getters at the end of the class.
     */
    private static final String PENDING_INTENT_ACTION_DELETE_MAIL = "PENDING_INTENT_ACTION_DELETE_MAIL";
    private static final String PENDING_INTENT_ACTION_DISMISS_NOTIFICATION = "PENDING_INTENT_ACTION_DISMISS_NOTIFICATION";

    @Inject
    Tracker trackerHelper;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there rather than on
     * the IntentService worker thread.
     */
    private Handler toastHandler;
    private Preferences prefs;

    public NotificationIntentHandlingService() {
        super("NotificationIntentHandlingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills trackerHelper; both handlers call it, so this must run before any intent is
        // processed.
        ComponentProvider.getApplicationComponent().inject(this);
        toastHandler = new Handler();
        prefs = Preferences.getPreferences(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unknown actions fall through and do nothing.
        if (intent != null) {
            if (getPendingIntentActionMailDelete(this).equals(intent.getAction())) {
                handleDeleteAction(intent);
            } else if (getPendingIntentActionDismissNotification(this).equals(intent.getAction())) {
                handleDismissAction(intent);
            }
        }
    }

    /**
     * A missing account id or an unknown account returns silently, with no save and no tracking
     * event.
     */
    private void handleDismissAction(Intent intent) {
        String accountUuid = intent.getStringExtra(PENDING_INTENT_EXTRA_ACCOUNT_UID);
        if (accountUuid != null) {
            Account account = prefs.getAccount(accountUuid);
            if (account != null) {
                final long accountId = ConversionHelper.getInstance().getAccountId(accountUuid);
                // The account's newest mail timestamp becomes its last-entered time; save then
                // persists the change through the shared preferences.
                account.setLastTimeUserEnteredAccount(MailProviderClient.getMostRecentMailTimeStampForAccount(accountId));
                account.save(prefs);
                trackerHelper.callEnhancedTracker(null, TrackerSection.NOTIFICATION_DISMISSED);
            }
        }
    }

    private void handleDeleteAction(Intent intent) {
        // A missing message id defaults to -1, which fails the messageId > 0 check below, so no
        // notification is cancelled and no delete is sent.
        long messageId = intent.getLongExtra(PENDING_INTENT_EXTRA_MESSAGE_ID, -1);
        String accountUuid = intent.getStringExtra(PENDING_INTENT_EXTRA_ACCOUNT_UID);
        // Identifies the watch notification to cancel; defaults to 0 when absent.
        int requestCode = intent.getIntExtra(PENDING_INTENT_EXTRA_REQUEST_CODE, 0);

        Account account = prefs.getAccount(accountUuid);
        if (messageId > 0 && account != null) {
            account.save(prefs);
            // update android notifications
            // remove watch notification belonging to deleted message
            NotificationHelper.cancelNotification(MailApplication.app, account, requestCode, "watch");
            // remove any local notification after delete.
            final int localAppMessageNotificationId = NotificationHelper.generateNotificationId(account, 1000);
            // The local notification id is derived from the account with the fixed argument 1000,
            // so it matches only if the posting code derives it the same way.
            NotificationHelper.cancelNotification(MailApplication.app, account, localAppMessageNotificationId, "local");
            // show toast message
            toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Toasts are shown from the main thread via toastHandler because
                    // onHandleIntent runs on a worker thread.
                    Toast.makeText(NotificationIntentHandlingService.this, R.string.message_deleted_toast, Toast.LENGTH_LONG).show();
                }
            });
            //delete message server side
            ServiceCommandFactory.deleteMessageById(messageId);
        }

        // Runs even when the id or account check failed, so a click on an invalid delete action is
        // still tracked and still clears the badge.
        trackerHelper.callEnhancedTracker(null, TrackerSection.NOTIFICATION_CLICKED_DELETE);
        resetShortcutBadgeCount();
    }

    /**
     * Failures from the badge library are logged and swallowed so they cannot abort intent
     * handling.
     */
    @SuppressWarnings("ConstantConditions")
    private void resetShortcutBadgeCount() {
        try {
            ShortcutBadger.removeCount(getApplicationContext());
        } catch (Exception e) {
            Timber.e(e, "Exception when resetting shortcut badge");
        }
    }

    /**
     * Prefixing the package name keeps the action specific to this app; the same string must be
     * set on the pending intent for onHandleIntent to match it.
     */
    public static String getPendingIntentActionMailDelete(Context context) {
        return context.getPackageName() + "." + PENDING_INTENT_ACTION_DELETE_MAIL;
    }

    public static String getPendingIntentActionDismissNotification(Context context) {
        return context.getPackageName() + "." + PENDING_INTENT_ACTION_DISMISS_NOTIFICATION;
    }

}
