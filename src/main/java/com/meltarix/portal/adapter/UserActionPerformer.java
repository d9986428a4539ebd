/*
 * Turns UI requests in a mail client into work on accounts, messages, folders and attachments.
 * Message operations usually hide the affected rows in the local mail provider first, then queue
 * the real work through ServiceCommandFactory. Attachment saving, opening and cloud upload run on
 * new threads or AsyncTasks. They report back through EventBus events such as AttachmentTostEvent
 * and AttachmentActionEvent, not through return values. Accounts are looked up through Preferences
 * by id or UUID, and a missing account usually ends an action without notice. The constructor must
 * inject the Tracker before any tracking method runs, and the wrongPasswordDialogFragment field
 * blocks a repeat wrong-password dialog until resetWrongPasswordInstance clears it.
 */
package com.meltarix.portal.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.controller.NotificationHelper;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.Pop3Store;
import com.melletix.k9.provider.AttachmentProvider;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;
import com.meltarix.portal.android.lib.event.UASJumpEvent;
import com.meltarix.portal.android.lib.feature.Feature;
import com.meltarix.portal.android.lib.feature.FeatureFlags;
import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.SlimRestFSClientImpl;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.commands.forceupdate.ForceUpdateCommand;
import com.meltarix.portal.commands.pcl.UpdatePCLCommand;
import com.meltarix.portal.event.PublicKeyAttachmentEvent;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.Constants;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.helper.MailUtils;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.activity.BillingActivity;
import com.meltarix.portal.k9ui.dao.DomainNamesDatabase;
import com.meltarix.portal.k9ui.fragment.AccountLockedDialogFragment;
import com.meltarix.portal.k9ui.provider.TokenBasedAttachmentProvider;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.MobstatManager;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.k9ui.utils.SmartDriveRetrieverDelegate;
import com.meltarix.portal.model.Query;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.service.UserActionServiceHelper;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.attachment.AttachmentActionEvent;
import com.meltarix.portal.ui.attachment.AttachmentErrorEvent;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.attachment.AttachmentTostEvent;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.dialog.SendToSettingsDialogFragment;
import com.meltarix.portal.ui.mail.MailListFragment;
import com.meltarix.portal.ui.pgp.ActivatePGPOnMobileDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Performs user-triggered actions. Long-running work is done on background threads.
 */
public class UserActionPerformer {

    /**
     * Marks a fallback upsell URL that carries a browser target. jumpToUpsellingPage strips these
     * 12 characters and opens the rest, so "partnerdata=X" opens X.
     */
    private static final String PARTNER_DATA_PREFIX = "partnerdata=";
    /**
     * Content type that, besides text/plain, lets an .asc attachment be checked for a public key
     * block.
     */
    private static final String MIME_PGP_KEYS = "application/pgp-keys";

    /**
     * Milliseconds in five minutes (300000). shouldUpdateFolderOnResume uses it as the maximum age
     * of a folder's last sync.
     */
    public static final int FIVE_MINUTES = 5 * 60 * 1000;

    /**
     * Holds the wrong-password dialog shown by reactOnForceLogout. While it is non-null no further
     * dialog is shown, even when its fragment tag is no longer found, so the owner must call
     * resetWrongPasswordInstance when the dialog goes away.
     */
    protected DialogFragment wrongPasswordDialogFragment;

    /**
     * Filled by the injection call in the constructor; every tracking call in this class depends
     * on it being set.
     */
    @Inject
    Tracker trackerHelper;

    /**
     * Injection happens here, so an instance built through this constructor has trackerHelper
     * ready before any method runs.
     */
    public UserActionPerformer() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * Missing accounts are ignored. The application context is used, not a caller context.
     */
    public void removeAccount(long accountId) {
        Account account = getAccount(MailApplication.app, accountId);

        if (account != null) {
            AccountHelper.removeAccount(MailApplication.app, account);
        }
    }

    /**
     * True when the folder was last synced more than five minutes ago, or when a single folder is
     * a drafts or outbox folder. For the unified inbox the least recently synced of its folders
     * decides. Example: last_synced 1,000,000 and now 1,400,000 gives 1,000,000 + 300,000 <
     * 1,400,000, so the result is true.
     */
    public boolean shouldUpdateFolderOnResume(long folderId) {
        final int interval = FIVE_MINUTES;
        Cursor cursor = null;
        boolean shouldCheck;
        long lastCheck = 0;

        try {
            // The unified inbox has no single folder row, so its folders are read together and the
            // drafts/outbox shortcut does not apply.
            if (folderId != FolderHelper.UNIFIED_INBOX_FOLDER_ID) {
                cursor = MailProviderClient.getFolder(folderId);
                shouldCheck = false;
                // If the folder row is missing, lastCheck stays 0 and the time test returns true
                // for any current clock.
                if (cursor != null && cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    shouldCheck = (type == FolderHelper.FOLDER_TYPE_DRAFTS || type == FolderHelper.FOLDER_TYPE_OUTBOX);
                    lastCheck = cursor.getLong(cursor.getColumnIndex("last_synced"));
                }
            } else {
                shouldCheck = false;
                cursor = MailProviderClient.getAllFoldersForUnifiedInbox();
                while (cursor != null && cursor.moveToNext()) {
                    long folderLastCheck = cursor.getLong(cursor.getColumnIndex("last_synced"));
                    // The first folder's value is taken as is. Later folders replace it only when
                    // their value is smaller, so a last_synced of 0 is kept as the minimum.
                    if (cursor.isFirst() || lastCheck > folderLastCheck) {
                        lastCheck = folderLastCheck;
                    }
                }
            }
            // shouldCheck forces a refresh for drafts and outbox however recent the sync was.
            return System.currentTimeMillis() > lastCheck + interval || shouldCheck;
        } finally {
            // Runs on every path, including an exception, and also when the cursor is null because
            // no lookup succeeded.
            Io.closeQuietly(cursor);
        }
    }

    public void emptyFolder(long accountId, long folderId) {
        ServiceCommandFactory.emptyFolder(accountId, folderId);
    }

    /**
     * Any account whose remote store is not a POP3 store counts as move capable. A missing account
     * or a failing store lookup gives false.
     */
    public boolean isMoveCapable(Context context, long accountId) {
        Account account = getAccount(context, accountId);
        boolean result = false;
        if (account != null) {
            try {
                if (!(account.getRemoteStore() instanceof Pop3Store)) {
                    result = true;
                }
            } catch (MessagingException e) {
                Timber.e(e, "isMoveCapable check failed");
            }
        }
        return result;
    }

    public void sendPendingMessages(long accountId) {
        ServiceCommandFactory.sendPendingMessages(accountId);
    }

    public void markNMAasRead(String nmaUid) {
        ServiceCommandFactory.markNMAasRead(nmaUid);
    }

    /**
     * Needs both an is_nma value of 1 and a from_column that starts with the fixed scheme prefix;
     * a null sender gives false. The cursor must already be on a row.
     */
    public static boolean isFreereaderNMA(Cursor mailCursor) {
        String fromColumnText = mailCursor.getString(mailCursor.getColumnIndex("from_column"));
        return mailCursor.getInt(mailCursor.getColumnIndex("is_nma")) == 1 && fromColumnText != null && fromColumnText.startsWith("marktjagd://");
    }

    /**
     * Reads the current row only; any flag value other than 1 means false.
     */
    public static boolean isNMA(Cursor mailListCursor) {
        return mailListCursor.getInt(mailListCursor.getColumnIndex("is_nma")) == 1;
    }

    /**
     * Rows are hidden locally before the service deletion is queued, so the list drops them at
     * once. The toast picks its plural by count, e.g. ids.length 3 selects the form for three. A
     * null context only skips the toast.
     */
    public void deleteSelectedMessages(Context context, long... ids) {
        if (context != null) {
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.messages_deleted_toast, ids.length),
                    Toast.LENGTH_LONG).show();
        }
        MailProviderClient.setMessageHidden(ids, 1);
        ServiceCommandFactory.deleteMessageById(ids);
    }

    /**
     * Same hide-then-queue order as deleteSelectedMessages, but with no toast.
     */
    public void deleteMessageById(Context context, long id) {
        MailProviderClient.setMessageHidden(id, 1);
        ServiceCommandFactory.deleteMessageById(id);
    }

    public void toggleUnread(long[] ids, boolean unread) {
        ServiceCommandFactory.toggleUnread(ids, unread);
    }

    public void toggleStar(long id) {
        ServiceCommandFactory.toggleStar(id);
    }

    /**
     * Refuses the unified account id and null or empty id arrays, because the move needs a real
     * account. A refused call only logs a warning.
     */
    public void moveSelectedMessages(FragmentActivity activity,
                                     long[] mailIds, long accountId,
                                     long targetFolderId) {
        if (accountId != AccountHelper.UNIFIED_ACCOUNT_ID && mailIds != null && mailIds.length != 0) {
            // Uses the same hide value as toggleSpam, so moved rows leave the list before the
            // service finishes.
            MailProviderClient.setMessageHidden(mailIds, 2);

            Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.messages_moved_toast, mailIds.length), Toast.LENGTH_LONG).show();
            ServiceCommandFactory.moveMessages(mailIds, targetFolderId);
        } else {
            Timber.w("move selected messages failed, incorrect parameters");
        }
    }

    /**
     * An empty array does nothing and shows no toast. Otherwise rows are hidden and the spam
     * command gets the isSpamFolder flag unchanged.
     */
    public void toggleSpam(Context activity, long[] mailIds, boolean isSpamFolder) {
        if (mailIds.length != 0) {
            Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.messages_moved_toast, mailIds.length), Toast.LENGTH_LONG).show();
            MailProviderClient.setMessageHidden(mailIds, 2);
            ServiceCommandFactory.setSpam(mailIds, isSpamFolder);
        }
    }

    /**
     * Single-message form: always shows the one-message toast and wraps the id in a one-element
     * array for the same spam command.
     */
    public void toggleSpam(Context activity, long mailId, boolean isSpamFolder) {
        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.messages_moved_toast, 1), Toast.LENGTH_LONG).show();
        MailProviderClient.setMessageHidden(mailId, 2);
        ServiceCommandFactory.setSpam(new long[]{mailId}, isSpamFolder);
    }

    /**
     * Delegates to a fresh UserActionServiceHelper with the application context on each call.
     */
    public void accountEntered(long accountToUse) {
        UserActionServiceHelper helper = new UserActionServiceHelper();
        helper.accountEntered(MailApplication.app, accountToUse);
    }

    /**
     * The click is tracked first. The given account is used if it passes isUpsellingAccount and
     * uses the REST store; otherwise the first such account in Preferences order is used. Only
     * when no account qualifies does a partner URL open in the browser.
     */
    public void jumpToUpsellingPage(Context context, String url, String serviceId, long accountId) {
        Preferences prefs = Preferences.getPreferences(context);
        Account account = getAccount(context, accountId);

        try {
            trackerHelper.callEnhancedTracker(null, TrackerSection.UPSELLING_CLICK_MOBILE_NAVIGATOR);

            if (account != null && isUpsellingAccount(account) && account.isUsingRestStore()) {
                UASHelper.makeUasJump(context, null, account, url, serviceId);
                return;
            }

            // Null entries in the account list are skipped.
            Account[] accounts = prefs.getAccounts();
            boolean foundAccountToUse = false;
            for (Account account1 : accounts) {
                if (account1 == null) {
                    continue;
                }
                if (isUpsellingAccount(account1) && account1.isUsingRestStore()) {
                    UASHelper.makeUasJump(context, null, account1, url, serviceId);
                    foundAccountToUse = true;
                    break;
                }
            }

            if (!foundAccountToUse) {
                // A null or non-matching url with no usable account ends the call with nothing
                // opened. NEW_TASK lets a non-Activity context start the browser.
                if (url != null && url.startsWith(PARTNER_DATA_PREFIX)) {
                    String partnerUrl = url.substring(PARTNER_DATA_PREFIX.length());
                    Uri uri = Uri.parse(partnerUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a failed browser start, is logged and swallowed, so the caller
            // never sees it.
            Timber.w(e,
                    "No Account, cannot jump ");
        }
    }

    /**
     * True when any of the account's three brand checks holds; subclasses may override it.
     */
    protected boolean isUpsellingAccount(Account account) {
        return account.isWEBDE() || account.isGMXNet() || account.isGMXCom();
    }

    /**
     * Clears the recheck marker that onAddsRemoveClicked sets. Then, on a pool thread, a REST
     * store is asked for the paymail state after a one-minute delay. An account with REST
     * infrastructure but another store instead gets a REST login. The result is only logged.
     */
    public void checkPaymailStatus(final Context context, final long accountId) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                Timber.i("PAYMAILCHECK: Start refresh of paymail state after user clicked club upselling");
                // onPreExecute runs on the thread that starts the task, before the work, so the
                // marker is cleared even if the check later fails.
                ConfigHandler.setRecheckPayMailStateMarker(context, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                Account account = getAccount(context, accountId);
                try {
                    if (account != null) {
                        if (account.getRemoteStore() instanceof RESTStore) {
                            try {
                                // Wait one minute before requesting the paymail state
                                Thread.sleep(60 * 1000);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                            RESTStore restStore = (RESTStore) account.getRemoteStore();
                            RESTStore.AdvertisementShown value = restStore.requestPayMailState();
                            Timber.i("PAYMAILCHECK Result is " + value);
                        } else if (account.hasRestInfrastructure() && account.isEue()) {
                            // REST infrastructure is available, but no REST account is configured.
                            // Perform a REST login.
                            RESTStore tmpRestStore = new RESTStore(account);
                            // The temporary store is used only for this login and is not kept.
                            tmpRestStore.doLogin();
                        }
                    }
                } catch (MessagingException e) {
                    Timber.e(e, "Was not able to proceed with PayMailCheck");
                }
                return null;
            }

        };
        // The pool executor lets the one-minute sleep run beside other AsyncTasks instead of
        // holding up the serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Does nothing unless the UAS_JUMP feature is on. The jump URI's host becomes the service id
     * and its query becomes the target. A null click-track URI is passed on as null.
     */
    public void doUasJump(UASJumpEvent uasJumpEvent, Context fragActivity, long accountToUse) {
        if (FeatureFlags.hasFeature(Feature.UAS_JUMP)) {
            Timber.d("Received UAS JUMP event");
            Account account = getAccount(fragActivity, accountToUse);
            if (account == null) {
                Timber.d("No account for UAS jump assigned to activity");
                return;
            }
            String serviceIdHost = uasJumpEvent.getJumpUri().getHost();
            UASHelper.makeUasJump(fragActivity,
                    uasJumpEvent.getClickTrackUri() != null? uasJumpEvent.getClickTrackUri().toString():null,
                    account, uasJumpEvent.getJumpUri().getQuery(),
                    serviceIdHost, uasJumpEvent.getUASJumpTargetInterface());
        }
    }

    /**
     * Shows one dialog per event: the account-locked dialog for USER_LOCKED_ERRORCODE, the
     * wrong-password dialog for every other code. It always sends a tracking string, e.g. for a
     * REST account on Wi-Fi
     * "thisIs=ForceLogOutEvent&account=NOTnull_showingDialog&isRestAccount=true&activeNetworkConnection=WIFI&".
     */
    public void reactOnForceLogout(ForceLogoutEvent forceLogoutEvent, FragmentActivity fragmentActivity) {
        Timber.w("ForceLogout called for reason: " + forceLogoutEvent.getErrorCode());
        String trackingDescriptionInterpreter = "thisIs=ForceLogOutEvent&";
        String userName = forceLogoutEvent.getUserName();
        if (userName != null) {
            Preferences preferences = Preferences.getPreferences(fragmentActivity);
            Account account = preferences.getAccountByName(userName, null);
            if (account != null) {
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                if (forceLogoutEvent.getErrorCode() == LoginLogic.USER_LOCKED_ERRORCODE) {
                    // The tag lookup keeps a repeated event from stacking a second locked dialog.
                    if (fragmentManager.findFragmentByTag("AccountLockedDialog") == null) {
                        AccountLockedDialogFragment accountLockedDialogFragment = AccountLockedDialogFragment.newInstance(AccountHelper.getBrand(account));
                        accountLockedDialogFragment.show(fragmentManager, "AccountLockedDialog");
                    }
                } else {
                    // onForceLogoutEvent can be called multiple times and we only
                    // want to show one single dialog
                    if (!(fragmentManager.findFragmentByTag("WrongPasswordDialogFragment") != null || wrongPasswordDialogFragment != null)) {
                        wrongPasswordDialogFragment = SendToSettingsDialogFragment.newWrongPasswordInstance(account.getUuid());
                        wrongPasswordDialogFragment.show(fragmentManager, "WrongPasswordDialogFragment");
                    }
                }
                // Appended whether or not a dialog was actually shown, so a suppressed duplicate
                // is tracked the same as a shown dialog.
                trackingDescriptionInterpreter = trackingDescriptionInterpreter + "account=NOTnull_showingDialog&";
                trackingDescriptionInterpreter = trackingDescriptionInterpreter + "isRestAccount=" + account.isUsingRestStore() + "&";
                // Checks run in the order Wi-Fi, 3G, any other connection, so a device on Wi-Fi
                // reports WIFI even if mobile data is also up.
                if (NetworkUtils.hasWifiConnection(fragmentActivity.getApplicationContext())) {
                    trackingDescriptionInterpreter = trackingDescriptionInterpreter + "activeNetworkConnection=WIFI&";
                } else if (NetworkUtils.has3GNetworkConnection(fragmentActivity.getApplicationContext())) {
                    trackingDescriptionInterpreter = trackingDescriptionInterpreter + "activeNetworkConnection=3G&";
                } else if (NetworkUtils.hasActiveNetworkConnection(fragmentActivity.getApplicationContext())) {
                    trackingDescriptionInterpreter = trackingDescriptionInterpreter + "activeNetworkConnection=otherType&";
                } else {
                    trackingDescriptionInterpreter = trackingDescriptionInterpreter + "activeNetworkConnection=offline&";
                }
            } else {
                trackingDescriptionInterpreter = trackingDescriptionInterpreter + "account=null_notShowingNothing&";
            }
        } else {
            Timber.w("Trying to display an force logout error message without supplying an account.");
            trackingDescriptionInterpreter = trackingDescriptionInterpreter + "user=null_shouldNeverHappen&";
        }
        trackerHelper.callEnhancedTracker(null, TrackerSection.LOGIN_FAILED_DIALOG, trackingDescriptionInterpreter);
    }

    /**
     * Must be called when the wrong-password dialog closes; until then reactOnForceLogout shows no
     * new one.
     */
    public void resetWrongPasswordInstance() {
        wrongPasswordDialogFragment = null;
    }

    public void trackNMADisplay(String mailUid) {
        ServiceCommandFactory.trackNMADisplay(mailUid);
    }

    /**
     * Tracks the click. Then, only with the INAPP_PURCHASES feature on, it chooses between the
     * billing screen and a club upselling jump. The jump needs a found account that its brand
     * check does not exclude, and random.nextFloat() below the configured probability. E.g.
     * probability 0.25 sends about a quarter of eligible clicks to the jump, and 0 sends none.
     */
    public void onAddsRemoveClicked(Activity activity, String productId, long accountId) {
        trackerHelper.callEnhancedTracker("mail_list", TrackerSection.ADVERTISEMENT_REMOVE, "Source=HostActivity");
        if (FeatureFlags.hasFeature(Feature.INAPP_PURCHASES)) {
            Random random = new Random();
            Account account = getInappPurchaseAccount(activity, accountId);
            if (account == null || ConfigHandler.getClubUpsellingProbability() <= random.nextFloat() || account.isGMXCom()) {
                trackerHelper.callEnhancedTracker(null, TrackerSection.BILLING_TO_IAP,
                        "Source=HostActivity");
                // The product id travels as the authority of a purchase URI for BillingActivity.
                Uri uri = Uri.parse("purchase://" + productId);
                Intent billingIntent = new Intent(activity, BillingActivity.class);
                billingIntent
                        .setData(uri);
                activity.startActivity(billingIntent);
            } else {
                trackerHelper.callEnhancedTracker(null, TrackerSection.BILLING_TO_CLUPUPSELLING,
                        "Source=HostActivity");
                // Before the jump, the paymail status is set to NOBANNER and the recheck marker is
                // raised; checkPaymailStatus clears it when it starts.
                PaymailManager.setPaymailStatus(account.getUuid(), RESTStore.AdvertisementShown.NOBANNER);
                ConfigHandler.setRecheckPayMailStateMarker(activity, true);
                UASHelper.makeUasJump(activity, null,
                        account,
                        activity.getString(R.string.no_ads_upselling_link),
                        activity.getString(R.string.no_ads_upselling_service_id));
            }
        }
    }

    /**
     * Returns the account for the given id when it passes the first brand check of
     * isUpsellingAccount. Otherwise it returns the first REST-store account in Preferences order
     * that passes the same check, or null if none does.
     */
    protected Account getInappPurchaseAccount(Context context, long accountId) {
        Account account = null;
        // The combined account view has no single account to look up.
        if (accountId != AccountHelper.UNIFIED_ACCOUNT_ID) {
            account = getAccount(context, accountId);
        }
        // Resetting to null means the method returns null, not an account of the wrong brand, when
        // the scan finds nothing.
        if (account == null || !account.isWEBDE()) {
            account = null;
            Preferences preferences = Preferences.getPreferences(context);
            for (final Account acc : preferences.getAccounts()) {
                if (acc.isUsingRestStore() && acc.isWEBDE()) {
                    account = acc;
                    break;
                }
            }
        }
        return account;
    }

    /**
     * Opens the account and folder named by the intent extras in the mail list. For a positive
     * MESSAGE_ID it also opens the message or offers PGP activation. Intents with no extras, no
     * ACCOUNT_UUID or an unknown account do nothing. The account's notification is cancelled
     * whenever the account resolves, even from a non-HostActivity context.
     */
    public void handleOpenIntent(Context context, Intent intent, MailListFragment mailListFragment) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String accountUid = bundle.getString("ACCOUNT_UUID");
            Cursor mailCursor = null;

            if (accountUid != null) {
                try {
                    ConversionHelper converter = ConversionHelper.getInstance();
                    long accountId = converter.getAccountId(accountUid);

                    // Any converted id other than ACCOUNT_ID_INVALID is looked up as an account.
                    if (accountId != AccountHelper.ACCOUNT_ID_INVALID) {
                        final Account account = getAccount(context, accountId);
                        if (account != null) {
                            if (context instanceof HostActivity) {
                                HostActivity activity = (HostActivity) context;
                                String folderName = bundle.getString("FOLDER");
                                final long mailId = bundle.getLong("MESSAGE_ID", -1);
                                // A missing or empty FOLDER extra falls back to the account's
                                // inbox.
                                if (TextUtils.isEmpty(folderName)) {
                                    folderName = account.getInboxFolderName();
                                }
                                long folderId = converter.getFolderId(accountId, folderName);

                                mailListFragment.onAccountChanged(accountId);
                                mailListFragment.onFolderSelected(folderId);
                                // The default -1 and a 0 both skip message handling, so only the
                                // list is shown.
                                if (mailId > 0) {
                                    mailCursor = MailProviderClient.getMail(mailId, new String[]{"pgpType"});
                                    if (mailCursor != null && mailCursor.moveToFirst()) {
                                        String type = mailCursor.getString(mailCursor.getColumnIndex("pgpType"));
                                        // Either PGP marker in the stored type counts, e.g. a
                                        // value containing "pgp/mime" or "pgp/inline".
                                        boolean isPGP = type != null && (type.contains("pgp/inline") || type.contains("pgp/mime"));
                                        // The dialog is offered only when PGP is off for the
                                        // account but can be set up. Otherwise the message opens
                                        // normally.
                                        if (isPGP && !MailProviderClient.isAccountPGPEnabled(accountId) && MailProviderClient.isPGPSetupPossible(accountId)) {
                                            final ActivatePGPOnMobileDialogFragment dialogFragment = ActivatePGPOnMobileDialogFragment.newInstance(accountId);
                                            if (!activity.isFinishing()) {
                                                // show() can throw IllegalStateException once the
                                                // activity's state is saved; that case is logged and
                                                // the dialog skipped.
                                                try {
                                                    dialogFragment.show(activity.getSupportFragmentManager(), ActivatePGPOnMobileDialogFragment.TAG);
                                                } catch (IllegalStateException e) {
                                                    Timber.i(e, "Could not open dialog for pgp activation");
                                                }
                                            }
                                            // Don't open mail view automatically
                                        } else {
                                            Interactions.startViewMessage(activity, this, folderId, mailId, new Query());
                                        }
                                    }
                                }
                            }
                            NotificationHelper.cancelNotification(context, account);
                        }
                    }
                } finally {
                    // Closes the mail cursor on every exit; it stays null when no message was
                    // queried.
                    Io.closeQuietly(mailCursor);
                }
            }
        }
    }

    /**
     * Both lookups get Preferences from the context on each call and return whatever account it
     * holds for the key, possibly null.
     */
    protected Account getAccount(Context context, String uuid) {
        Preferences prefs = Preferences.getPreferences(context);
        return prefs.getAccount(uuid);
    }

    protected Account getAccount(Context context, long accountId) {
        Preferences prefs = Preferences.getPreferences(context);
        return prefs.getAccount(accountId);
    }

    /**
     * Runs saveOnSmartDriveViaTUSAsync on a new thread, so the account and login lookups stay off
     * the caller's thread.
     */
    public void saveOnSmartDriveViaTUS(final Context context, final AttachmentToView attachment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveOnSmartDriveViaTUSAsync(context, attachment);
            }
        }).start();

    }

    /**
     * Needs both an account and its login logic. If either is missing nothing is posted and the
     * caller gets no signal. Otherwise attachment.action is changed in place before the event
     * carries the attachment.
     */
    public void saveOnSmartDriveViaTUSAsync(Context context, AttachmentToView attachment) {
        // Get current account
        Account account = getAccount(context, attachment.accountId);
        if (account != null) {
            LoginLogic loginLogic = MailApplication.app.getLoginLogicFromAccount(account);

            if (loginLogic != null) {
                SmartDriveRetrieverDelegate smartDriveRetrieverDelegate = new SmartDriveRetrieverDelegate(account.getUuid());
                // 6 marks the attachment for a TUS upload
                attachment.action = 6;
                EventBus.getDefault().post(new AttachmentActionEvent(attachment, smartDriveRetrieverDelegate));
            }
        }
    }

    public void loadAttachment(AttachmentToView attachment) {
        ServiceCommandFactory.loadAttachment(attachment);
    }

    /**
     * Starts a thread for openAttachmentAsynch, which may read the whole attachment to look for a
     * key.
     */
    public void openAttachment(final Context context, final AttachmentToView attachment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                openAttachmentAsynch(context, attachment);
            }
        }).start();
    }

    /**
     * Builds a provider URI, then either hands a public key to the import flow or fires an
     * ACTION_VIEW intent. Attachments with a local file URI are authorized by their database id,
     * all others by their remote attachment id for the account.
     */
    public void openAttachmentAsynch(final Context context, AttachmentToView attachment) {
        final Account account = Preferences.getPreferences(context).getAccount(attachment.accountId);
        TokenBasedAttachmentProvider attachmentProvider = MailApplication.app.getAttachmentProvider();
        Uri uri;
        if (attachment.attachmentLocalPathUri != null && TextUtils.equals(attachment.attachmentLocalPathUri.getScheme(), "file")) {
            uri = attachmentProvider.createAuthorizedUriForLocalAttachment(context, Uri.parse(String.valueOf(attachment.id)));
        } else {
            uri = attachmentProvider.createAuthorizedUriForAttachment(context, account, attachment.attachmentId);
        }

        // Short-circuit order matters: content is read only when the metadata already looks like a
        // key. The viewer opens when the metadata does not match or the content holds no key
        // block.
        if (!isAttachmentPGPPublicKey(attachment) || !triggerPgpKeyImport(attachment, uri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, attachment.contentType);
            // Required because this may run with a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e, "Could not display attachment of type " + attachment.contentType
                );
                // Viewer failures reach the UI as an error event, because this code runs off the
                // main thread.
                EventBus.getDefault().post(new AttachmentErrorEvent(AttachmentErrorEvent.OPEN_ATTACHMENT_ERROR, attachment));
            }
        }
    }

    /**
     * Needs all three: PGP enabled for the account, content type text/plain or
     * application/pgp-keys in any case, and a name ending in .asc after lowercasing, e.g.
     * "Key.ASC" matches.
     */
    private boolean isAttachmentPGPPublicKey(final AttachmentToView attachment) {
        return MailProviderClient.isAccountPGPEnabled(attachment.accountId) &&
                ("text/plain".equalsIgnoreCase(attachment.contentType)|| MIME_PGP_KEYS.equalsIgnoreCase(attachment.contentType)) &&
                attachment.name.toLowerCase().endsWith(".asc");
    }

    /**
     * Reads the whole attachment into a string and posts a PublicKeyAttachmentEvent only when both
     * the begin and end armor lines appear. Read failures, including a URI that cannot be opened,
     * return false, so openAttachmentAsynch falls back to the viewer.
     */
    protected boolean triggerPgpKeyImport(final AttachmentToView attachment, final Uri uri) {
        boolean isPgpPublicKey = false;
        InputStream inputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = MailApplication.app.getContentResolver().openFileDescriptor(uri, "r");
            inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            String readKey = IOUtils.toString(inputStream);
            if (readKey.contains("-----BEGIN PGP PUBLIC KEY BLOCK-----") && readKey.contains("-----END PGP PUBLIC KEY BLOCK-----")) {
                EventBus.getDefault().post(new PublicKeyAttachmentEvent(uri, attachment));
                isPgpPublicKey = true;
            }
        } catch (IOException e) {
            Timber.i(e, "Could not detect public key content");
        } finally {
            // Both the stream and the descriptor are closed here, and either may still be null if
            // opening failed.
            Io.closeQuietly(inputStream);
            Io.closeQuietly(parcelFileDescriptor);
        }
        return isPgpPublicKey;
    }

    /**
     * Starts a thread that picks the save route from the account type.
     */
    public void saveAttachment(final Context context, final AttachmentToView attachment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveAttachmentAsync(context, attachment);
            }
        }).start();
    }

    /**
     * REST-store accounts save from the locally cached copy; all others read through the
     * attachment provider.
     */
    public void saveAttachmentAsync(Context context, AttachmentToView attachment) {
        final Account account = Preferences.getPreferences(context).getAccount(attachment.accountId);

        if (account.isUsingRestStore()) {
            saveAttachmentRest(context, attachment);
        } else {
            saveAttachmentImap(context, account, attachment);
        }
    }

    /**
     * Copies the cached attachment into a unique file in Downloads, posts a saved toast and hands
     * the file to the media scanner. For a pending open action it then posts an event to open the
     * saved file. With no cached copy it returns and posts no event.
     */
    public void saveAttachmentRest(Context context, AttachmentToView attachment) {

        try {
            final File file = getUniqueFilename(attachment);

            Uri localCachedAttachmentUri = MailProviderClient.getAttachmentLocalPathUri(attachment.id);

            if (localCachedAttachmentUri == null) {
                return;
            }

            InputStream inStream = context.getContentResolver().openInputStream(localCachedAttachmentUri);

            try {
                OutputStream outStream = new FileOutputStream(file);
                try {
                    IOUtils.copy(inStream, outStream);
                    outStream.flush();
                } finally {
                    Io.closeQuietly(outStream);
                    Io.closeQuietly(inStream);
                }
                EventBus.getDefault().post(new AttachmentTostEvent(attachment,
                        String.format(context.getString(R.string.message_view_status_attachment_saved), file.getName())));
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,null);

                // 2 means open the attachment, 5 means it is already downloaded
                if (attachment.action == 2) {
                    // now start the view-action
                    attachment.action = 5;
                    EventBus.getDefault().post(new AttachmentActionEvent(attachment, file));
                }
            } catch (IOException e) {
                // A failed copy removes the partial file, then the error is rethrown to the outer
                // handler.
                Io.closeQuietly(inStream);
                file.delete();
                throw e;
            }
        } catch (IOException e) {
            // The cause and message are joined as text, e.g. a null cause gives "null" followed by
            // the message. That text decides between the out-of-storage handler and the generic
            // failure toast.
            String errMesg = e.getCause() + e.getMessage();
            Timber.e(e, "saveAttachment() failed with error");
            if (MailUtils.isOutOfStorageException(errMesg)) {
                handleOutOfStorageStaticMethod();
            } else {
                showAttachmentCouldntBeSavedToast(context, attachment);
            }
        }
    }

    /**
     * Same steps as saveAttachmentRest, but the source is the attachment provider URI for the
     * account and attachment id, and there is no early return for a missing source.
     */
    public void saveAttachmentImap(Context context, Account account, AttachmentToView attachment) {

        try {
            final File file = getUniqueFilename(attachment);

            Uri uri = AttachmentProvider.getAttachmentUri(account, attachment.attachmentId);

            InputStream inStream = context.getContentResolver().openInputStream(uri);

            try {
                try {
                    OutputStream outStream = new FileOutputStream(file);
                    try {
                        IOUtils.copy(inStream, outStream);
                        outStream.flush();
                    } finally {
                        Io.closeQuietly(outStream);
                    }
                    EventBus.getDefault().post(new AttachmentTostEvent(attachment,
                            String.format(context.getString(R.string.message_view_status_attachment_saved), file.getName())));
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                            null);
                    // 2 means open the attachment, 5 means it is already downloaded
                    if (attachment.action == 2) {
                        // now start the view-action
                        attachment.action = 5;
                        EventBus.getDefault().post(new AttachmentActionEvent(attachment, file));
                    }
                } catch (IOException e) {
                    // Removes the partial file, so a failed save leaves no truncated copy in
                    // Downloads.
                    file.delete();
                    throw e;
                }
            } finally {
                // Closes the input stream whether the copy succeeded or failed.
                Io.closeQuietly(inStream);
            }
        } catch (IOException e) {
            String errMesg = e.getCause() + e.getMessage();
            Timber.e(e, "saveAttachment() failed with error");
            if (MailUtils.isOutOfStorageException(errMesg)) {
                handleOutOfStorageStaticMethod();
            } else {
                showAttachmentCouldntBeSavedToast(context, attachment);
            }
        }
    }

    /**
     * Uses the public Downloads directory, creating it if it is absent. FileUtils.createUniqueFile
     * builds the target file from that directory and attachment.name.
     */
    protected File getUniqueFilename(AttachmentToView attachment) throws IOException {
        // try to save the attachment in download-directory
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return FileUtils.createUniqueFile(dir, attachment.name);
    }

    /**
     * This hook and handleOutOfStorageStaticMethod are overridable and hold the two failure
     * outcomes shared by both save methods.
     */
    protected void showAttachmentCouldntBeSavedToast(Context context, AttachmentToView attachment) {
        EventBus.getDefault().post(new AttachmentTostEvent(attachment,
                context.getString(R.string.message_view_status_attachment_not_saved)));
    }

    protected void handleOutOfStorageStaticMethod() {
        MailUtils.handleOutOfStorageException();
    }

    /**
     * Views an already saved file through a file URI with the attachment's content type. With no
     * matching viewer it posts a toast event naming the type instead of throwing.
     */
    public void openFile(Context context, File file, AttachmentToView attachment) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), attachment.contentType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Timber.d("Displaying uri of type " + attachment.contentType + " with name \""
                + file.getName() + "\""
        );
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e, "Could not display file of type " + attachment.contentType,
                    e
            );
            EventBus.getDefault().post(new AttachmentTostEvent(attachment,
                    context.getString(R.string.message_view_no_viewer, attachment.contentType)));
        }
    }

    /**
     * Runs pathSelectedAsync on a new thread, since getting the REST manager may involve a login.
     */
    public void pathSelected(final Context context, final String targetPath, final String tempURI, final String baseURI,
                                final String filename, final long accountToUse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                pathSelectedAsync(context, targetPath, tempURI, baseURI, filename, accountToUse);
            }
        }).start();
    }

    /**
     * First step of a cloud upload. It joins baseURI and tempURI and asks the REST manager for a
     * temporary upload id in an AsyncTask. A non-empty result goes, with targetPath and filename,
     * to uploadToSmartdrive. A missing account ends silently, and a store error posts an
     * extract-failure toast.
     */
    public void pathSelectedAsync(final Context context, final String targetPath, final String tempURI, final String baseURI,
                               final String filename, final long accountToUse) {
        try {
            final Account account = getAccount(context, accountToUse);
            if (account == null) return;
            final RESTStore restStore = (RESTStore) account.getRemoteStore();
            final RESTManager manager = restStore.getRESTManagerAndLoginIfNecessary();
            // Plain concatenation, e.g. "a/" + "b" gives "a/b", so the two parts must fit together
            // as given.
            final String attachmentURI = baseURI + tempURI;
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String result = null;
                    try {
                        result = manager.getTemporaryUploadUrl(attachmentURI);
                    } catch (IOException e) {
                        Timber.e(e,
                                "Can't get temporary upload path.");
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String uuid) {
                    // A null id from a failed request and an empty id are both treated as failure.
                    if (uuid == null || uuid.length() <= 0) {
                        EventBus.getDefault().post(new AttachmentTostEvent(null,
                                context.getString(R.string.tus_upload_error_cant_get_temp_url)));

                    } else {
                        uploadToSmartdrive(context, targetPath, uuid, filename, restStore);
                        super.onPostExecute(uuid);
                    }
                }
            }.execute(attachmentURI);
        } catch (MessagingException e) {
            Timber.e(e,
                    "Can't extract temporary upload path.");
            EventBus.getDefault().post(new AttachmentTostEvent(null,
                    context.getString(R.string.tus_upload_error_cant_extract_temp_url)));
        }
    }

    /**
     * Second step, in an AsyncTask: uploads through SlimRestFSClientImpl. Known
     * SmartDriveException types map to specific toasts, any other type to the general transfer
     * toast. Only a true result posts the success toast and the cloud-save tracking in
     * onPostExecute.
     */
    private void uploadToSmartdrive(final Context context, final String newFilename, final String tempURIUUID, final String oldFilename, RESTStore store) {
        final RESTManager restManager = store.getRESTManagerAndLoginIfNecessary();

        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                boolean result = false;
                try {
                    if (restManager.getLoginLogic() != null && restManager.getAccount() != null) {
                        // A new communicator and client are built for each upload, bound to the
                        // manager's login logic and account UUID.
                        SmartDriveCommunicator smartDriveCommunicator = new SmartDriveCommunicator(context, restManager.getLoginLogic(), restManager.getAccount().getUuid());
                        SlimRestFSClientImpl client = new SlimRestFSClientImpl(smartDriveCommunicator);
                        // params follow the execute order below: index 0 newFilename, 1
                        // tempURIUUID parsed as a URI, 2 oldFilename.
                        client.performUploadByUri(params[0], Uri.parse(params[1]), params[2]);
                        result = true;
                    } else {
                        Timber.e("This should not happen: login logic were lost while uploading file to smartdrive");
                        EventBus.getDefault().post(new AttachmentTostEvent(null,
                                context.getString(R.string.tus_upload_error_transfer_general)));
                    }
                } catch (SmartDriveException exception) {
                    switch (exception.getType()) {
                        case HTTP_CONFLICT:
                            EventBus.getDefault().post(new AttachmentTostEvent(null,
                                    context.getString(R.string.tus_upload_error_file_exists)));
                            break;
                        case HTTP_INSUFFICIENT_STORAGE:
                            EventBus.getDefault().post(new AttachmentTostEvent(null,
                                    context.getString(R.string.tus_upload_error_insufficient_storage)));
                            break;
                        case NAME_NOT_VALID:
                            EventBus.getDefault().post(new AttachmentTostEvent(null,
                                    context.getString(R.string.tus_upload_error_filename_not_valid)));
                            break;
                        default:
                            EventBus.getDefault().post(new AttachmentTostEvent(null,
                                    context.getString(R.string.tus_upload_error_transfer_general)));
                            break;
                    }
                    // Each failure has already posted its toast here, so onPostExecute stays
                    // silent for false.
                    Timber.e(exception, "Can't transfer file");
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    EventBus.getDefault().post(new AttachmentTostEvent(null,
                            context.getString(R.string.tus_upload_ok)));
                    super.onPostExecute(success);
                    trackerHelper.callEnhancedTracker("mail_view", TrackerSection.ATTACHMENT_SAVED_CLOUD, "attachmenttype= */*");
                }
            }
        }.execute(newFilename, tempURIUUID, oldFilename);
    }

    /**
     * Runs once the stored next-check time has passed, or whenever justCheckAvailability is true.
     * The first account's mobstat UUID goes to the config update; with no accounts the initial
     * value is passed as is. The force-update command runs after the config update call.
     */
    public void doAppConfigUpdate(Context context, boolean justCheckAvailability) {
        long lastCheckTime = ConfigHandler.getNextConfigCheckTime();
        if (System.currentTimeMillis() > lastCheckTime || justCheckAvailability) {
            Account[] accounts = Preferences.getPreferences(context).getAccounts();
            String mobStatUUID = "";
            if (accounts.length > 0) {
                mobStatUUID = MobstatManager.getMobstatUUID(accounts[0].getUuid());
            }
            MailApplication.app.doAppConfigUpdate(mobStatUUID);
            ForceUpdateCommand forceUpdateCommand = new ForceUpdateCommand(justCheckAvailability);
            forceUpdateCommand.execute();
        }
    }

    /**
     * Runs the PCL update command only after the stored next-check time has passed.
     */
    public void updatePCLFromServer(Context context) {
        long lastCheckTime = ConfigHandler.getNextPCLCheckTime();
        if (System.currentTimeMillis() > lastCheckTime) {
            UpdatePCLCommand updatePCLCommand = new UpdatePCLCommand();
            updatePCLCommand.execute();
        }
    }

    /**
     * The stored value is the next due time, not the last check time. With no stored value the
     * default 0 lets the first call run. Example: a run at time T stores T + ONE_DAY, so every
     * call before then is skipped.
     */
    public void updateTrustedDomains(Context context, long accountId) {
        SharedPreferences pref = context.getSharedPreferences(DomainNamesDatabase.PREFS, Context.MODE_PRIVATE);
        long lastCheckTime = pref.getLong(DomainNamesDatabase.LAST_TIME_CHECKED, 0);
        if (System.currentTimeMillis() > lastCheckTime) {
            DomainNamesDatabase domainNamesDatabase = DomainNamesDatabase.getInstance(context);
            Account account = getAccount(context, accountId);
            domainNamesDatabase.updateDomainListAsynchronously(account);
            // next check in one day
            pref.edit().putLong(DomainNamesDatabase.LAST_TIME_CHECKED, System.currentTimeMillis() + Constants.ONE_DAY).apply();
        }
    }

    public boolean isSpamFolderAvailable(long accountId) {
        boolean availability = false;
        if (AccountHelper.UNIFIED_ACCOUNT_ID != accountId) {
            Account account = getAccount(MailApplication.app, accountId);
            // "-NONE-" (any case) marks an account without a spam folder. The combined view
            // and unknown accounts also report false.
            if (account != null && !"-NONE-".equalsIgnoreCase(account.getSpamFolderName())) {
                availability = true;
            }
        }
        return availability;
    }

    /**
     * REST-store accounts use the locally cached path URI for the attachment row, which can be
     * null; other accounts get the attachment provider URI. An account must exist for the UUID.
     */
    public Uri getAttachmentUri(Context context, String accountUuid, long attachmentDbId) {
        Uri selectedImageUri;
        Account account = getAccount(context, accountUuid);
        if (account.isUsingRestStore()) {
            selectedImageUri = MailProviderClient.getAttachmentLocalPathUri(attachmentDbId);
        } else {
            selectedImageUri = AttachmentProvider.getAttachmentUri(account, attachmentDbId);
        }

        if (selectedImageUri == null) {
            selectedImageUri=null;
        }
        return selectedImageUri;
    }
}
