package com.meltarix.portal.k9ui.restmigration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.AccountLockedException;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.k9ui.accountsetup.AccountSetupController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

/**
 * Moves accounts that still use IMAP to the REST mail API: a REST account is set up with the same
 * address and password, the settings are copied, and the IMAP account is removed. Progress is kept
 * in shared preferences, so an interrupted migration is cleaned up and resumed on the next start.
 */
public class RestMigrationHelper {

    private static final String PREFS_NAME = "rest_migration";
    private static final String KEY_APPLICATION_MIGRATED = "application_fully_migrated";
    private static final String KEY_ERROR = "error_or_bad_connection";
    private static final String KEY_ACCOUNT_MIGRATED = ".fully_migrated";

    private static final int SETUP_TIMEOUT_SECONDS = 60;

    private static volatile boolean inMigration;

    private final Context context;
    private final SharedPreferences preferences;
    private Map<String, List<Account>> accountMap = new HashMap<>();

    public RestMigrationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setIsInMigration(boolean isInMigration) {
        inMigration = isInMigration;
    }

    /**
     * Groups the accounts by address, so an IMAP account and the REST account made from it are
     * found together.
     */
    public void updateAccountMap() {
        Map<String, List<Account>> map = new HashMap<>();
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            String key = account.getEmail() == null ? "" : account.getEmail().toLowerCase(Locale.US);
            List<Account> accounts = map.get(key);
            if (accounts == null) {
                accounts = new ArrayList<>();
                map.put(key, accounts);
            }
            accounts.add(account);
        }
        accountMap = map;
    }

    public Map<String, List<Account>> getAccountMap() {
        return accountMap;
    }

    /**
     * Whether IMAP accounts wait for migration. If so, the migration is started and true returned.
     */
    public boolean checkForMigration() {
        if (inMigration) {
            return true;
        }
        if (preferences.getBoolean(KEY_APPLICATION_MIGRATED, false)) {
            return false;
        }
        updateAccountMap();
        for (List<Account> accounts : accountMap.values()) {
            for (Account account : accounts) {
                if (needsMigration(account)) {
                    context.startService(new Intent(context, RestMigrationService.class));
                    return true;
                }
            }
        }
        setApplicationFullyMigrated();
        return false;
    }

    /**
     * A new account was set up: the accounts are checked for migration again.
     */
    public void resetFullyMigratedBrands() {
        preferences.edit().remove(KEY_APPLICATION_MIGRATED).apply();
    }

    public void setApplicationFullyMigrated() {
        preferences.edit().putBoolean(KEY_APPLICATION_MIGRATED, true).remove(KEY_ERROR).apply();
    }

    public void setErrorOrBadConnection(Context context) {
        preferences.edit().putBoolean(KEY_ERROR, true).apply();
    }

    public boolean setAccountIsFullyMigrated(Account account, boolean migrated, Context context) {
        return preferences.edit().putBoolean(account.getUuid() + KEY_ACCOUNT_MIGRATED, migrated).commit();
    }

    public Account getDefaultAccount(Context context) {
        return Preferences.getPreferences(context).getDefaultAccount();
    }

    /**
     * The IMAP accounts to migrate, the default account first.
     */
    public List<Account> getAccountsToMigrate(Account defaultAccount, Map<String, List<Account>> accountMap,
                                              Context context) {
        List<Account> result = new ArrayList<>();
        for (List<Account> accounts : accountMap.values()) {
            for (Account account : accounts) {
                if (needsMigration(account)) {
                    if (account.equals(defaultAccount)) {
                        result.add(0, account);
                    } else {
                        result.add(account);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only accounts with a stored password can be set up again without the user.
     */
    public boolean checkAccountPassword(Account account, Context context) {
        return !TextUtils.isEmpty(account.getPassword());
    }

    /**
     * Sets up the REST account; the listener learns the outcome before this returns, or a
     * TimeoutException is thrown when no outcome arrives in time. The setup
     * reports success only once its account creation command has run (on the main thread), so
     * this waits for an outcome.
     */
    public void createRestAccount(Account imapAccount,
                                  AccountSetupController.AccountSetupProcessListener listener,
                                  Context context) throws Exception {
        final CountDownLatch outcome = new CountDownLatch(1);
        AccountSetupController.AccountSetupProcessListener waiting = new AccountSetupController.AccountSetupProcessListener() {
            @Override
            public void onAuthenticationFailed(String msg, AuthenticationFailedException afe) {
                outcome.countDown();
            }

            @Override
            public void onAccountLocked(String msg, AccountLockedException accountLocked) {
                outcome.countDown();
            }

            @Override
            public void onCertificateError(String msg, CertificateValidationException cve) {
                outcome.countDown();
            }

            @Override
            public void onError(String msg, Throwable t) {
                outcome.countDown();
            }

            @Override
            public void onMessageChanged(String msg) {
            }

            @Override
            public void onSetupSuccessful(Account account, String password) {
                outcome.countDown();
            }
        };
        AccountSetupController controller = new AccountSetupController();
        controller.addAccountSetupProcessListener(listener);
        controller.addAccountSetupProcessListener(waiting);
        try {
            controller.autoSetupAccount(imapAccount.getEmail(), imapAccount.getPassword(), null, context);
            if (!outcome.await(SETUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("Account setup gave no outcome within "
                        + SETUP_TIMEOUT_SECONDS + " seconds");
            }
        } finally {
            controller.removeAccountSetupProcessListener(listener);
            controller.removeAccountSetupProcessListener(waiting);
        }
    }

    /**
     * Copies what the user set for the IMAP account: names, signature and notifications.
     */
    public boolean copySettings(Account imapAccount, Account restAccount, Context context) {
        try {
            restAccount.setName(imapAccount.getName());
            restAccount.setDescription(imapAccount.getDescription());
            restAccount.setSignature(imapAccount.getSignature());
            restAccount.setNotifyNewMail(imapAccount.isNotifyNewMail());
            restAccount.save(Preferences.getPreferences(context));
            return true;
        } catch (RuntimeException e) {
            Timber.e(e, "Copying the settings of the IMAP account failed");
            return false;
        }
    }

    public void removeIMAPAccount(Account imapAccount, Account restAccount, Context context) {
        AccountHelper.removeAccount(context, imapAccount);
    }

    /**
     * A migration was interrupted when a REST account is not marked as fully migrated.
     */
    public boolean isInBrokenState(Map<String, List<Account>> accountMap) {
        return !findAccountsToDelete(accountMap).isEmpty();
    }

    /**
     * The REST accounts of an interrupted migration; their IMAP accounts are still there.
     */
    public List<Account> findAccountsToDelete(Map<String, List<Account>> accountMap) {
        List<Account> result = new ArrayList<>();
        for (List<Account> accounts : accountMap.values()) {
            for (Account account : accounts) {
                if (account.isUsingRestStore()
                        && preferences.contains(account.getUuid() + KEY_ACCOUNT_MIGRATED)
                        && !preferences.getBoolean(account.getUuid() + KEY_ACCOUNT_MIGRATED, false)) {
                    result.add(account);
                }
            }
        }
        return result;
    }

    private boolean needsMigration(Account account) {
        return !account.isUsingRestStore() && account.hasRestInfrastructure();
    }
}
