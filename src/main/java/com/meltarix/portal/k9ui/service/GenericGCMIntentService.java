/*
 * Handles GCM push intents on the IntentService worker thread. On Android M and later, while the
 * device is idle, handleDozeMode takes over: it may show a notification, releases the wake lock
 * and schedules an exact alarm that sends the intent back to GcmBroadcastReceiver. Otherwise a
 * mail push with folder and client ids refreshes one folder of the matched REST push account, and
 * an unknown account refreshes all accounts. Other pushes are offered to the modules, with a full
 * refresh if none consumes them. The wakeful intent is released at the end.
 */
package com.meltarix.portal.k9ui.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.NotificationHelper;
import com.melletix.k9.mail.MessagingException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meltarix.portal.helper.AlarmManagerCompat;
import com.meltarix.portal.helper.MailboxRefreshHelper;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

public class GenericGCMIntentService extends IntentService {

    /**
     * Keys of the push extras; EXTRA_TYPE separates mail pushes from other pushes.
     */
    protected static final String EXTRA_SENDER_ID = "from";
    protected static final String EXTRA_MESSAGE = "message";
    protected static final String EXTRA_CLIENTID = "clientId";
    protected static final String EXTRA_FOLDER_URI = "folderId";
    protected static final String EXTRA_TYPE = "type";

    protected static final String TYPE_MAIL = "MAIL";
    protected static final String TYPE_MESSENGER = "MESSENGER";



    public GenericGCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent currentIntent) {
        // A null intent is skipped with no work at all.
        if (currentIntent != null) {
            Timber.i("GCM Push Intent Received");
            Bundle extras = currentIntent.getExtras();
            boolean dozeModeIsHandled = handleDozeMode(currentIntent);
            // When the doze path handled the intent it has already released the wake lock, so
            // everything below is skipped.
            if(!dozeModeIsHandled) {
                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                // The getMessageType() intent parameter must be the intent you received
                // in your BroadcastReceiver.
                final String messageType = getGCMMessageType(currentIntent, gcm);

                if ((extras != null)) {
                    // Empty bundles skip processing but still reach completeWakefulIntent.
                    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                            Timber.e("GCMIntentErrorMessage");
                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {


                            if (isPushForMail(currentIntent)) {
                                // Mail pushes missing either id are dropped without a refresh or a
                                // widget update.
                                if (currentIntent.hasExtra(EXTRA_FOLDER_URI) && currentIntent.hasExtra(EXTRA_CLIENTID)) {
                                    String folderUri = extras.getString(EXTRA_FOLDER_URI);
                                    String accountUuid = extras.getString(EXTRA_CLIENTID);
                                    Timber.d("Received message from GCM for Account (" + accountUuid + ") ");

                                    Account acc = getAccountFromParsedUUID(getApplicationContext(), accountUuid);
                                    // An unknown uuid falls back to refreshing every account.
                                    if (acc == null) {
                                        Timber.e("GCM message could not be matched to an account. Just refreshing all accounts as fallback.");
                                        checkMailsForEnabledAccounts(getApplicationContext());
                                    } else {
                                        long accountId = acc.getId();
                                        // Only accounts using both the REST store and REST push
                                        // refresh a folder; other matched accounts only get the
                                        // widget update.
                                        if (acc.isUsingRestStore() && acc.isUsingRestPush()) {
                                            try {
                                                handlePushFolderUpdate(getApplicationContext(), folderUri, accountId);
                                            } catch (MessagingException e) {
                                                // On a MessagingException, every folder of the same
                                                // account is refreshed.
                                                Timber.e(e, "Some problem on getting push folder information\u2026 refreshing all folders\u2026");
                                                // -300 stands for all folders
                                                refreshFolderInMailBox(getApplicationContext(),accountId, -300L);
                                            }
                                        }
                                    }

                                    // Runs for every mail push that carries both ids, whether or
                                    // not a refresh ran.
                                    ServiceCommandFactory.updateWidgets();
                                }
                            } else {
                                // Non-mail pushes, including those with no type extra, are offered
                                // to the modules.
                                boolean isPushMessageConsumed = MailApplication.app.getModulesManager().passPushMessageToAllModules(currentIntent);
                                if (!isPushMessageConsumed) {
                                    Timber.e("GCM message type could not be found. Just refreshing all accounts as fallback.");
                                    checkMailsForEnabledAccounts(getApplicationContext());
                                }
                            }
                        }

                    }
                }
                // Releases the wake lock for every non-null intent not taken by the doze path.
                GcmBroadcastReceiver.completeWakefulIntent(currentIntent);
            }
        }
    }



    /**
     * Returns true only on M or later while the device is idle; for example, on API 22 it always
     * returns false.
     */
    private boolean handleDozeMode(Intent currentIntent) {
        boolean dozeModeIsHandled = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isInDozeMode = powerManager.isDeviceIdleMode();
            if (isInDozeMode) {
                dozeModeIsHandled = true;
                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                final String messageType = getGCMMessageType(currentIntent, gcm);
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    if (isPushForMail(currentIntent)) {
                        if (currentIntent.hasExtra(EXTRA_CLIENTID)) {
                            String accountUUid = currentIntent.getExtras().getString(EXTRA_CLIENTID);
                            Account account = getAccountFromParsedUUID(getApplicationContext(), accountUUid);
                            // The doze notification is shown only for a known account with new
                            // mail notifications enabled.
                            if (account != null && account.isNotifyNewMail()) {
                                NotificationHelper notificationHelper = new NotificationHelper();
                                notificationHelper.showDozeNotification(this, account);
                            }
                        }
                    }
                    // The wake lock is released before the push is rescheduled.
                    GcmBroadcastReceiver.completeWakefulIntent(currentIntent);

                    // re-deliver the push to the receiver through an alarm
                    ComponentName comp = new ComponentName(getPackageName(), GcmBroadcastReceiver.class.getName());
                    // Setting the component makes the alarm broadcast explicit to
                    // GcmBroadcastReceiver.
                    currentIntent.setComponent(comp);
                    AlarmManagerCompat alarmManager = new AlarmManagerCompat(this);

                    // The alarm fires at the current time. Because the request code is part of a
                    // PendingIntent's identity, using the current millis cast to int gives each
                    // push its own PendingIntent instead of reusing one for an equal intent.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), currentIntent, 0));
                } else {
                    // During doze, types other than messages are only released and never
                    // redelivered.
                    GcmBroadcastReceiver.completeWakefulIntent(currentIntent);
                }

            }
        }
        return dozeModeIsHandled;
    }

    private boolean isPushForMail(Intent currentIntent) {
        // The comparison is case-sensitive, so "mail" does not count as a mail push.
        return currentIntent.hasExtra(EXTRA_TYPE) && TYPE_MAIL.equals(currentIntent.getExtras().getString(EXTRA_TYPE));
    }

    protected String getGCMMessageType(Intent currentIntent, GoogleCloudMessaging gcm) {
        return gcm.getMessageType(currentIntent);
    }

    protected Account getAccountFromParsedUUID(Context context, String accountUUid) {
        return Preferences.getPreferences(context).getAccount(accountUUid);
    }

    protected void handlePushFolderUpdate(Context context, String folderUri, long accountId) throws MessagingException {
        // The folder extra is a numeric uid; "42" becomes 42 and is looked up for the account, and
        // the first row's "_id" is the local folder id that gets refreshed.
        long folderUid = Long.parseLong(folderUri);

        Cursor cursor = MailProviderClient.getFolder(accountId, folderUid);
        if (cursor != null && cursor.moveToFirst()) {
            long folderId = cursor.getLong(cursor.getColumnIndex("_id"));
            refreshFolderInMailBox(context, accountId, folderId);
        } else {
            Timber.w("Matching folder not found, updating everything");
            // With no matching row, all folders of the account are refreshed.
            refreshFolderInMailBox(context, accountId, -300L);
        }
        // The cursor is closed after the refresh in both branches.
        if (cursor != null) {
            cursor.close();
        }
    }

    protected void refreshFolderInMailBox(Context context,long accountId, long folderId) {

        MailboxRefreshHelper.refreshMailBox(context,accountId,folderId, false,false,true);
    }

    protected void checkMailsForEnabledAccounts(Context context) {

        // -100 stands for all accounts, -300 for all folders
        refreshFolderInMailBox(context,-100L,-300L);

    }
}
