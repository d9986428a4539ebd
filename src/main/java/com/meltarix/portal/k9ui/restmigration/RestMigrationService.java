/*
 * Migrates the app's mail accounts to REST accounts in one background AsyncTask run by a started
 * service. The worker thread builds a RestMigrationHelper, fills its account map and calls
 * doMigration. doMigration first removes any broken state, then migrates the helper's accounts one
 * at a time: it checks the password, creates the REST account, copies settings, marks the account
 * fully migrated and removes the IMAP account. A failed step or a cancellation runs clean and
 * stops the loop. A DeadLockChecker thread is started at the beginning, notified after each step,
 * and joined in onPostExecute before the service stops itself. Bound clients move the service into
 * or out of the foreground through a Messenger.
 */
package com.meltarix.portal.k9ui.restmigration;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.mail.AccountLockedException;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.service.MailService;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.accountsetup.AccountSetupController;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import timber.log.Timber;

public class RestMigrationService extends Service {

    /**
     * Id passed to startForeground for the ongoing migration notification.
     */
    private final static int FOREGROUND_ID = 7000;

    /**
     * Created in onCreate; its binder is what onBind hands to clients, and its messages reach
     * ActivityCommHandler.
     */
    private Messenger mMessenger;

    /**
     * Created on the first doMigration call and reused after that.
     */
    private DeadLockChecker mDeadLockChecker;

    /**
     * Thread returned by startCounting; stopAntiDeadlockThread joins it.
     */
    Thread thread;
    /**
     * doInBackground replaces any helper set through setHelper, so setHelper only matters when
     * doMigration is called without the task.
     */
    RestMigrationHelper helper;

    /**
     * Built once by buildNotification and cached for later startForeground calls.
     */
    private Notification notification;
    /**
     * Injected in onCreate through the application component.
     */
    @Inject
    Tracker trackerHelper;

    /**
     * Single task per service instance; isCancelled reads this task's cancel flag, so a cancel
     * from stopAsyncTaskInError is seen by each migration step.
     */
    private final AsyncTask<Void, Void, Void> migrationTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(final Void... params) {
            helper = new RestMigrationHelper(RestMigrationService.this);
            helper.updateAccountMap();
            // Blocks the worker thread until every account is done or one account fails.
            doMigration();
            return null;
        }


        @Override
        protected void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread only if the task was not cancelled; after cancel(true)
            // AsyncTask calls onCancelled instead, so migrationDone is skipped.
            migrationDone();
        }
    };
    /**
     * Static; holds the account from the latest createRestAccount call, null included, so that
     * stopAsyncTaskInError can reset its migrated flag.
     */
    private static Account lastMigratedAccount;

    protected void setHelper(final RestMigrationHelper helper) {
        this.helper = helper;
    }

    protected void doMigration() {
        // Cleared again only in onDestroy.
        RestMigrationHelper.setIsInMigration(true);
        if (mDeadLockChecker == null) {
            mDeadLockChecker = new DeadLockChecker(this);
        }
        startAntiDeadlockThread();

        // The account map is rebuilt after cleanup because removing the broken accounts changes
        // it.
        if (helper.isInBrokenState(helper.getAccountMap())) {
            cleanupBrokenState(helper);
            helper.updateAccountMap(); // redo the mapping, the broken state was cleaned
        }
        updateAntiDeadlockThread();

        Map<String, List<Account>> accountsMap = helper.getAccountMap();
        Account defaultAccount = helper.getDefaultAccount(this);

        // The loop stops at the first account that returns false; the application is then not
        // marked fully migrated and the remaining accounts are not touched.
        List<Account> accountsToMigrate = helper.getAccountsToMigrate(defaultAccount, accountsMap, this);
        for (Account currentAccount : accountsToMigrate){
            if (!doAccountMigration(currentAccount)) {
                return;
            }
        }

        // Reached only when every account returned true, which includes accounts skipped for a
        // wrong password.
        helper.setApplicationFullyMigrated();
    }

    /**
     * Returns false when there is no network, when account creation yields no account, on
     * cancellation, or when a later step fails. For example, with no active network
     * checkForNetwork is false, false is returned, and doMigration stops.
     */
    protected boolean doAccountMigration(final Account account) {
        boolean migrationSucceeded = false;
        if (checkForNetwork()) {
            if(!helper.checkAccountPassword(account, this)) {
                helper.setErrorOrBadConnection(this);
                updateAntiDeadlockThread();
                // a wrong password does not stop the migration of the remaining accounts
                migrationSucceeded = true;
            } else {
                AccountContainer accountContainer = createRestAccount(account);
                updateAntiDeadlockThread();
                // Stored before the null check, so a failed creation leaves null here.
                lastMigratedAccount = accountContainer.getAccount();

                if (accountContainer.getAccount() == null) {
                    helper.setErrorOrBadConnection(this);
                } else {
                    // The new account is first flagged as not fully migrated;
                    // setAccountIsFullyMigrated sets the flag to true after the settings are
                    // copied.
                    helper.setAccountIsFullyMigrated(accountContainer.getAccount(), false, this);

                    if (!isCancelled()) {
                        migrationSucceeded = copySettings(account, accountContainer.getAccount());
                    } else {
                        // On cancellation the partial state is cleaned and false is returned.
                        clean(helper);
                    }
                }
            }
        }
        return migrationSucceeded;
    }

    protected boolean isCancelled() {
        return migrationTask.isCancelled();
    }

    protected boolean checkForNetwork() {
        return NetworkUtils.hasActiveNetworkConnection(this);
    }

    /**
     * First link of a chain: copySettings, then setAccountIsFullyMigrated, then removeImapAccount.
     * Each link runs only if the previous one returned true and the task is not cancelled;
     * otherwise clean runs and false comes back.
     */
    protected boolean copySettings(final Account imapAccount, final Account account) {
        final Flag flag = new Flag();

        flag.result = helper.copySettings(imapAccount, account, this);
        updateAntiDeadlockThread();
        if (!flag.result || isCancelled()) {
            clean(helper);
            flag.result = false;
        } else {
            flag.result = setAccountIsFullyMigrated(imapAccount, account);
        }

        return flag.result;
    }

    protected boolean setAccountIsFullyMigrated(final Account imapAccount, final Account account) {
        final Flag flag = new Flag();

        flag.result = helper.setAccountIsFullyMigrated(account, true, this);
        updateAntiDeadlockThread();
        if (!flag.result || isCancelled()) {
            clean(helper);
            flag.result = false;
        } else {
            if(trackerHelper != null){
                trackerHelper.callTracker(TrackerSection.REST_MIGRATION_SUCCESS);
            }
            // Success is tracked before the IMAP account is removed.
            flag.result = removeImapAccount(imapAccount, account);
        }

        return flag.result;
    }

    protected boolean removeImapAccount(final Account imapAccount, final Account account) {
        helper.removeIMAPAccount(imapAccount, account, this);
        updateAntiDeadlockThread();
        // The helper's removal result is not checked, so this step always reports success.
        return true;
    }


    /**
     * The container's account is set only by onSetupSuccessful. It stays null if any other
     * callback fires or an exception is thrown and logged, so callers test getAccount() for null.
     */
    protected AccountContainer createRestAccount(Account account) {
        final AccountContainer accountContainer = new AccountContainer();

        try {
            helper.createRestAccount(account, new AccountSetupController.AccountSetupProcessListener() {
                @Override
                public void onSetupSuccessful(final Account account, final String password) {
                    accountContainer.account = account;
                    int accountBrand = AccountHelper.getBrand(account);
                    // The provider id is the last path segment of the returned URI, parsed as a
                    // long, and is then stored as the last used account.
                    long accountId = Long.parseLong(MailProviderClient.addAccount(account.getUuid(), account.getName(),
                            account.getDescription(), accountBrand).getLastPathSegment());
                    final Preferences prefs = Preferences.getPreferences(RestMigrationService.this);
                    prefs.setLastUsedAccountId(RestMigrationService.this, accountId);

                    try {
                        // A folder listing failure is only logged and does not undo the setup.
                        AbstractMessagingController.getInstance(account).listFolders(account, true);
                    } catch (MessagingException e) {
                        Timber.e(e, "failed to list folders for new account");
                    }
                }


                @Override
                public void onError(String message, Throwable e) {
                }

                @Override
                public void onCertificateError(String message, CertificateValidationException cve) {
                }

                @Override
                public void onMessageChanged(String message) {
                }

                @Override
                public void onAuthenticationFailed(String message, AuthenticationFailedException afe) {
                }

                @Override
                public void onAccountLocked(String message, AccountLockedException accountLockedException) {}
            }, this);
        } catch (Exception e) {
            Timber.e(e,"Account creating exception");
        }

        return accountContainer;
    }

    /**
     * The map is refreshed first so that findAccountsToDelete sees the current accounts; those
     * accounts are removed, and then the error state is recorded.
     */
    protected void clean(final RestMigrationHelper helper) {
        helper.updateAccountMap();
        cleanupBrokenState(helper);
        helper.setErrorOrBadConnection(this);
    }


    @Override
    public void onStart(final Intent intent, final int startId) {
        handleStart();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        handleStart();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // handleStart again.
        return START_STICKY;
    }


    public void handleStart(){
        // The RUNNING check prevents a second execute while the task runs. On a FINISHED task,
        // execute throws IllegalStateException, which is caught and logged here.
        if ((migrationTask != null) && (migrationTask.getStatus() != AsyncTask.Status.RUNNING)) {
            try {
                migrationTask.execute();
            } catch (Exception e1) {
                Timber.e(e1, "MigrationTask.execute() Exception");
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mMessenger.getBinder();
    }


    private Notification buildNotification() {
        if (notification == null) {
            final PackageManager pm = getPackageManager();
            final Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            // Tapping the notification opens the package's launch activity; the request code and
            // flags are 0.
            final PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
            builder.setContentIntent(pIntent);
            builder.setContentTitle(getString(R.string.rest_migration_ongoing_notification_title));
            builder.setContentText(getString(R.string.rest_migration_ongoing_notification_text));
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            notification = builder.build();
        }
        return notification;
    }


    private void migrationDone() {
        // The checker thread is stopped and joined before the service leaves the foreground and
        // stops itself.
        stopAntiDeadlockThread();
        stopService();
    }

    public void stopService() {
        stopForeground(true);
        stopSelf();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ComponentProvider.getApplicationComponent().inject(this);
        mMessenger = new Messenger(new ActivityCommHandler());
    }

    public void cleanupBrokenState(final RestMigrationHelper helper) {
        // One error event is tracked per removed account; two broken accounts give two
        // REST_MIGRATION_ERROR calls.
        final List<Account> brokenAccounts = helper.findAccountsToDelete(helper.getAccountMap());
        for (final Account account : brokenAccounts) {
            AccountHelper.removeAccount(this, account);
        }
        for (int i = 0; i < brokenAccounts.size(); i++) {
            trackerHelper.callTracker(TrackerSection.REST_MIGRATION_ERROR);
        }
    }

    private void startAntiDeadlockThread() {
        thread = mDeadLockChecker.startCounting();
    }

    protected void updateAntiDeadlockThread() {
        mDeadLockChecker.notifyChanges();
    }

    /**
     * The join blocks the caller, which is the main thread when called from onPostExecute, until
     * the checker thread ends; an interruption is only logged.
     */
    private void stopAntiDeadlockThread() {
        mDeadLockChecker.stopCounting();
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Timber.e(e, "Exceotion while stopping the Dead lock thread");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs whenever the service is destroyed, whether or not the migration finished.
        RestMigrationHelper.setIsInMigration(false);
        final MailService mailService = new MailService();
        mailService.actionReset(this, null);
    }

    public void stopAsyncTaskInError() {
        // Acts when the task is not yet cancelled or is still pending. It resets the last created
        // account to not fully migrated, then cancels with interruption, so later isCancelled
        // checks in the steps trigger clean.
        if (migrationTask != null && (!isCancelled() || migrationTask.getStatus() == AsyncTask.Status.PENDING)) {
            if(lastMigratedAccount != null){
                helper.setAccountIsFullyMigrated(lastMigratedAccount, false, this);
            }
            migrationTask.cancel(true);
        }
    }


    /**
     * what 1 leaves the foreground and removes the notification; what 2 enters the foreground with
     * the cached notification; other codes are ignored.
     */
    private class ActivityCommHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    stopForeground(true);
                    break;
                case 2:
                    startForeground(FOREGROUND_ID, buildNotification());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Mutable holder that lets the anonymous listener hand the created account back to
     * createRestAccount.
     */
    protected static class AccountContainer {
        private Account account;
        public Account getAccount() {
            return account;
        }
    }
}
