/*
 * Runs upgrade work only when the broadcast shows that this app's own package was replaced; any
 * other broadcast is ignored. Push setup for REST-store accounts restarts on a separate thread. On
 * the receiving thread, these steps then follow in order: account and mail migration into the UI
 * database, PGP key re-import (handed to its own thread), mail-body cleanup, a forced config
 * update, a rating-dialog reset and a contact-sync migration check. The body cleanup, PGP
 * re-import and rating reset each keep a marker in their own SharedPreferences file, so they do
 * their work only the first time. The config update and migration checks repeat on every update.
 */
package com.meltarix.portal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.portal.adapter.UIController;
import com.meltarix.portal.adapter.UIMailMessagingListener;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.android.lib.rating.RatingDialog;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.versionhistory.AppVersionHistory;
import com.meltarix.portal.helper.versionhistory.PrefsAppVersionHistoryFactory;
import com.meltarix.portal.k9ui.service.ContactSyncMigrationService;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * Receiver handling application update intents.
 */
public class OnAppUpdatedReceiver extends BroadcastReceiver { //NOPMD

    /**
     * Patch level compared with the value stored under KEY in the mail-bodies preference file. A
     * stored value of 0 (the default) is below 1, so the cleanup runs and writes 1; on later
     * updates 1 < 1 is false, so it is skipped.
     */
    private static final int RESET_MAIL_BODIES = 1;
    /**
     * Patch level for the PGP re-import marker, compared the same way. It shares the value 1 and
     * the KEY name with the bodies patch, but lives in a separate preference file, so the two
     * markers never overwrite each other.
     */
    private static final int IS_ENCRYPTED_CALCULATED_WRONG = 1;
    private static final String PREF_RESET_MAIL_BODIES = "com.meltarix.android.reset_mail_bodies";
    private static final String PREF_PGP_DB_CORRUPTED = "com.meltarix.android.pgp.db.corrupted";
    private static final String KEY = "patch_applied";

    private static final String PREF_RESET_RATING_DIALOG = "com.meltarix.android.reset_rating_dialog";
    /**
     * Boolean flag in the rating preference file. Once it is true, resetRatingDialog does nothing
     * on later updates.
     */
    private static final String RATING_WAS_RESET_V5_5 = "version_5.5_reset";
    /**
     * Version code compared with the previously installed version. Any earlier version starts the
     * contact-sync migration service.
     */
    private static final int FIRST_VERSION_WITH_CARDDAV_SYNC = 403005;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only a replacement of this app's own package runs the steps below; every other broadcast
        // falls through with no work.
        if (isAppUpdated(context, intent)) {
            Timber.d("App updated, restarting push and migrate to ui db, if neccessary");
            // Push setup runs on a plain thread, so it can overlap the migration steps below, and
            // nothing waits for it to finish.
            new Thread(new Runnable() {
                public void run() {
                    restartPusher(MailApplication.app);
                }
            }).start();
            // Captured before the migration steps and used only by migrateContactSync at the end.
            final AppVersionHistory previousVersion = new PrefsAppVersionHistoryFactory().appVersionHistoryInfo(context);
            migrateAccounts(context);
            reimportPgpKeys();
            cleanMailBodies();
            updateConfig(context);
            resetRatingDialog();
            migrateContactSync(context, previousVersion);
        }
    }

    private void resetRatingDialog() {
        final SharedPreferences prefs = MailApplication.app.getSharedPreferences(PREF_RESET_RATING_DIALOG, Context.MODE_PRIVATE);
        final boolean ratingResetDone = prefs.getBoolean(RATING_WAS_RESET_V5_5, false);
        // The flag is written only after the reset call returns. If the reset throws, the flag
        // stays false and the reset is tried again on the next update.
        if (!ratingResetDone) {
            RatingDialog.resetRatingDialog(MailApplication.app);
            prefs.edit().putBoolean(RATING_WAS_RESET_V5_5, true).apply();
            Timber.d("RatingDialog was reset");
        }
    }

    protected void updateConfig(final Context context) {
        Timber.d("Force an update of our config.");
        // Unlike the marker-guarded steps, this runs on every update, with true passed
        // unconditionally.
        new UserActionPerformer().doAppConfigUpdate(context, true);
    }

    /**
     * Delete all stored mail bodies once, unless this patch was already applied.
     */
    private void cleanMailBodies() {
        final SharedPreferences prefs = MailApplication.app.getSharedPreferences(PREF_RESET_MAIL_BODIES, Context.MODE_PRIVATE);
        final File rootDir = MailApplication.app.getFilesDir();
        final int lastPatchApplied = prefs.getInt(KEY, 0);
        if (lastPatchApplied < RESET_MAIL_BODIES) {
            Timber.v("cleanMailBodies");
            try {
                // FileUtils.deleteDirectory removes the bodies directory and its contents, and
                // returns quietly if the directory does not exist. The marker is written only when
                // no exception is thrown, so a failed delete is retried on the next update; the
                // exception itself is discarded.
                FileUtils.deleteDirectory(new File(rootDir, "bodies"));
                prefs.edit().putInt(KEY, RESET_MAIL_BODIES).apply();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Restart the push service for the given context.
     *
     * @param context Mandatory.
     */
    private void restartPusher(final Context context) {
        Timber.v("restartPusher");
        final Preferences preferences = Preferences.getPreferences(context);

        // Each REST-store account gets setupPushing from its own controller, obtained through
        // getInstance(account). Accounts not using the REST store are left alone.
        if (preferences.getAccounts().length > 0) {
            for (Account account : preferences.getAccounts()) {
                if (account.isUsingRestStore()) {
                    Timber.v("restartPusher for account " + account.getName());
                    AbstractMessagingController.getInstance(account).setupPushing(account, true);
                }
            }
        }
    }

    /**
     * Re-imports all pgp keys in the background,
     * but only if the re-import has not been done already.
     */
    private void reimportPgpKeys() {
        final SharedPreferences prefs = MailApplication.app.getSharedPreferences(PREF_PGP_DB_CORRUPTED, Context.MODE_PRIVATE);
        final int lastPatchApplied = prefs.getInt(KEY, 0);
        if (lastPatchApplied < IS_ENCRYPTED_CALCULATED_WRONG) {
            new Thread(new Runnable() {
                public void run() {
                    PGPProviderClient.reimportKeys(MailApplication.app);
                    // The marker is committed on the worker thread only after reimportKeys
                    // returns. If the re-import throws, or the process ends first, it runs again
                    // on the next update. commit blocks only this worker thread.
                    prefs.edit().putInt(KEY, IS_ENCRYPTED_CALCULATED_WRONG).commit();
                }
            }).start();
        }
    }

    /**
     * Migrate accounts the portal has to the ui db.
     *
     * @param context Mandatory.
     */
    protected void migrateAccounts(final Context context) {
        boolean migrateAccounts = false;
        final Cursor mailAccCursor = MailProviderClient.getAllAccounts();
        // A null or empty UI account cursor means every account below is inserted as a new UI
        // account. Otherwise each account's stored id is reused as its UI id.
        if (mailAccCursor == null || mailAccCursor.getCount() == 0) {
            migrateAccounts = true;
        }

        if (mailAccCursor != null) {
            // The cursor is needed only for its count, so it is closed before the loop.
            mailAccCursor.close();
        }

        final Preferences pref = Preferences.getPreferences(context);
        if (pref.getAccounts().length > 0) {

            for (final Account account : pref.getAccounts()) {
                Timber.v("Migrating account (" + account.getUuid() + ") to ui db!");

                final int intBrand = AccountHelper.getBrand(account);
                long uiAccountId;
                if (migrateAccounts) {
                    final Uri accountUri = MailProviderClient.addAccount(account.getUuid(), account.getName(), account.getDescription(), intBrand);
                    // The UI id is the numeric last path segment of the returned URI; for example,
                    // a URI ending in /7 yields 7. Because the last-used account is set inside the
                    // loop, the last account iterated ends up as the last-used one.
                    uiAccountId = Long.parseLong(accountUri.getLastPathSegment());
                    //and set this account as default
                    Preferences.getPreferences(context).setLastUsedAccountId(context, uiAccountId);
                } else {
                    uiAccountId = account.getId();
                }

                //import folders
                try {
                    final LocalStore localStore = LocalStore.getLocalInstance(account);
                    // When the LocalStore reports it is already cleaned up, the folder and mail
                    // import is skipped, but the listFolders command at the end of the loop still
                    // runs.
                    final boolean cleanedUp = localStore.alreadyCleanedUp();
                    Timber.v("Migrating account (" + account.getUuid() + ") localStore clean " + cleanedUp);

                    if (!cleanedUp) {
                        //migrate folders
                        final List<Folder> allFoldersLS = localStore.getSortedPersonalNamespaces();
                        final Cursor foldersCursor = MailProviderClient.getAllFolders(uiAccountId);
                        boolean migrateFoldersForAccount = false;
                        // Folders are imported only when the UI database holds none for this
                        // account's UI id, so an existing folder set is not imported again.
                        if (foldersCursor == null || foldersCursor.getCount() == 0) {
                            migrateFoldersForAccount = true;
                        }
                        if (foldersCursor != null) {
                            foldersCursor.close();
                        }

                        if (migrateFoldersForAccount) {
                            final UIController controller = UIController.getInstance(context);
                            controller.listFolders(account, allFoldersLS, false);
                        }

                        //migrate mails and bodies
                        final Cursor mailsCursor = MailProviderClient.getMailsForAccount(account.getUuid());
                        boolean migrateMailsForAccount = false;
                        // Mails are imported only when none exist for the account uuid. Folders
                        // are checked by UI id, but mails by uuid.
                        if (mailsCursor == null || mailsCursor.getCount() == 0) {
                            migrateMailsForAccount = true;
                        }

                        if (mailsCursor != null) {
                            mailsCursor.close();
                        }

                        if (migrateMailsForAccount) {
                            final UIMailMessagingListener listener = new UIMailMessagingListener(context);

                            Timber.v("Migrating account (" + account.getUuid() + ") migrating " + allFoldersLS.size() + " folders");
                            // For each LocalStore folder, message data is processed first and then
                            // its bodies.
                            for (final Folder folder : allFoldersLS) {
                                listener.processFolderUpdate(account, folder.getName());
                                listener.processBodyUpdate(account, folder.getName());
                            }
                        }

                        // Only REST-store accounts have their LocalStore cleaned after the import;
                        // for other accounts the LocalStore is left in place.
                        if (account.isUsingRestStore()) {
                            Timber.v("Migrating account (" + account.getUuid() + ") cleaning LocalStore ");
                            LocalStore.getLocalInstance(account).cleanUp();
                        }
                    }

                } catch (MessagingException | RemoteException | OperationApplicationException e) {
                    // A failure is logged and the loop continues with the next account. Any
                    // partial import stays as written.
                    Timber.e(e, "failed to import LocalStore data to MailDB");
                }
                // Queued for every account, even after a failed import, with forced remote listing
                // and placement at the head of the queue.
                ServiceCommandFactory.listFolders(account.getUuid(), true, true);
            }
        }
    }

    private static void migrateContactSync(final Context context, final AppVersionHistory previousVersion) {
        // For example, a previous version of 402000 is below 403005 and starts the service, while
        // 403005 or later does not.
        if (previousVersion.previousVersion() < FIRST_VERSION_WITH_CARDDAV_SYNC) {
            context.startService(new Intent(context, ContactSyncMigrationService.class));
        }
    }

    /**
     * Check if we are dealing with an update of this app, or with the replacement of another package.
     *
     * @param context The context.
     * @param intent  The received intent.
     * @return True if is an app update, false if it's something else.
     */
    protected boolean isAppUpdated(final Context context, final Intent intent) {
        boolean isAppUpdated = false;
        // Because && binds tighter than ||, this reads as MY_PACKAGE_REPLACED, or PACKAGE_REPLACED
        // with data equal to "package:" plus this app's package name. For example,
        // PACKAGE_REPLACED with data "package:com.other" gives false.
        if (
            // Our own package was replaced.
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
            // For the global ACTION_PACKAGE_REPLACED we must check if it
            // was actually this app that was replaced.
            ||  Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) &&
                ("package:" + context.getApplicationContext().getPackageName()).equals(intent.getDataString())) {
            isAppUpdated = true;
        }

        return isAppUpdated;
    }
}
