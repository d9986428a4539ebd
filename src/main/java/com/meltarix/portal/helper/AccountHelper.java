/*
 * Static account utilities: resolving the selected account UID, checking subfolder support from
 * the account's provider row, mapping an Account to a numeric brand code, and tearing an account
 * down. removeAccount steps in order through push handling, the local store, notifications,
 * preferences, services, the provider row, KeyManager keys, the RestFS database and widgets.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.controller.NotificationHelper;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.android.lib.smartdrive.business.RestFSDatabaseHelper;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.appwidget.AppWidgetProvider;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetProvider;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

public class AccountHelper {
    public static final String UNIFIED_ACCOUNT_UID = "com.meltarix.portal.ui.database.MailProvider.unified_account";
    /**
     * Negative sentinel ids, which lie outside the positive range that removeAccount treats as
     * provider account ids.
     */
    public static final long UNIFIED_ACCOUNT_ID = -100;
    public static final long ACCOUNT_ID_INVALID = -333;

    private AccountHelper() {
    }

    /**
     * Falls back to the default account when the last-used UUID is null or "0", and returns null
     * when there is neither.
     */
    public static String getSelectedAccountUid(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        String accountUid = preferences.getLastUsedAccountUuid();
        if ("0".equals(accountUid)) {
            // "0" is treated as no selected account
            accountUid = null;
        }

        if (accountUid == null) {
            Account defaultAccount = preferences.getDefaultAccount();
            if (defaultAccount != null) {
                accountUid = defaultAccount.getUuid();
            }
        }
        return accountUid;
    }

    /**
     * Returns false when the cursor is null or empty; otherwise it returns true unless the brand
     * column equals 1. The cursor is closed in finally even if reading it throws.
     */
    public static boolean subfoldersSupported(final long accountId) {

        Cursor account = null;
        boolean subfoldersSupported = false;

        try {
            account = MailProviderClient.getAccount(accountId);

            if (account != null && account.moveToFirst()) {
                // brand 1 (WEB.DE) has no subfolder support
                if (account.getInt(account.getColumnIndex("brand")) != 1) {
                    subfoldersSupported = true;
                } else {
                    subfoldersSupported = false;
                }

            }
        } finally {
            Io.closeQuietly(account);
        }

        return subfoldersSupported;
    }

    /**
     * The checks run in order, so an account matching several of them gets the first match. A null
     * or unmatched account gives 4; for example, an account whose isMailcom is true yields 2.
     */
    public static int getBrand(Account account) {
        int brand;
        if (account == null) {
            brand = 4;
        } else if (account.isWEBDE()) {
            brand = 1;
        } else if (account.isMailcom()) {
            brand = 2;
        } else if (account.isEue()) {
            brand = 3;
        } else if (account.isGMXNet()) {
            brand = 5;
        } else if (account.isGMXCom()) {
            brand = 6;
        } else {
            brand = 4;
        }
        return brand;
    }

    public static void removeAccount(Context context, Account account) {
        final Account realAccount = account;
        // The UUID is captured before the account leaves preferences, so the RestFS step further
        // down still has it.
        final String accountUUID = new String(realAccount.getUuid());

        AbstractMessagingController.getInstance(realAccount).removePusher(realAccount);
        try {
            // The flag is set before the delete. A failed delete is only logged, and removal
            // carries on.
            account.setInDeleteProcess(true);
            realAccount.getLocalStore().delete();
        } catch (Exception e) {
            Timber.d(e, "createRemoveAccountDialog - cannot delete realAccount");
        }
        NotificationHelper.cancelNotification(context, realAccount);
        // The id is read before deleteAccount runs. Provider rows and keys are removed only for
        // positive ids, so sentinels such as UNIFIED_ACCOUNT_ID are skipped.
        final long accountId = realAccount.getId();
        Preferences.getPreferences(context).deleteAccount(realAccount);
        MailApplication.setServicesEnabled(context);
        if (accountId > 0) {
            MailProviderClient.removeAccount(accountId);
            KeyManager keyManager = KeyManager.fromAccountId(accountId);
            keyManager.removeAllKeys(context);
        }

        if (!TextUtils.isEmpty(accountUUID)) {
            boolean deleteResult = RestFSDatabaseHelper.deleteDatabase(context, new UserId(accountUUID));
            Timber.i("RestFS DB deletion is success: " + deleteResult);
        }

        // Both widget kinds receive a complete-refresh broadcast once the account data is gone.
        context.sendBroadcast(AppWidgetProvider.getCompleteRefreshBroadcastIntent(context));
        context.sendBroadcast(CompactAppWidgetProvider.getCompleteRefreshBroadcastIntent(context));
    }
}
