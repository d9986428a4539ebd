/*
 * Runs on the IntentService worker thread for each intent it receives. It gathers the app's
 * Android accounts of the configured type into a set and checks each available mail account
 * against that set. A mail account that reports having an Android account that is missing from the
 * set is deleted. Mail accounts without an Android account are kept.
 */
package com.meltarix.portal.k9ui.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;

import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Removes mail accounts whose Android account no longer exists.
 */
public final class AndroidAccountUpdateHandlerService extends IntentService {

    public AndroidAccountUpdateHandlerService() {
        super("AccountSync");
    }

    @Override
    public void onCreate() {
        // Application initialisation runs before super.onCreate, so it is ready before any intent
        // is handled.
        MailApplication.app.initAfterOnCreate();

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final Preferences preferences = Preferences.getPreferences(this);
        final AccountManager am = AccountManager.get(this);

        final Set<Account> accounts = new HashSet<>(Arrays.asList(am.getAccountsByType(getString(R.string.account_type))));

        final Collection<com.melletix.k9.Account> mailAccounts = preferences.getAvailableAccounts();

        for (final com.melletix.k9.Account mailAccount : mailAccounts) {
            // Set membership uses android.accounts.Account equality, which compares name and type,
            // so a shallow account with the same values matches.
            if (mailAccount.hasAndroidAccount() && !accounts.contains(mailAccount.getShallowAndroidAccount(this))) {
                Timber.d("Account for %s is missing - removing mail account.", mailAccount.getLoginName());
                preferences.deleteAccount(mailAccount);
            } else {
                Timber.d("Account for %s never existed or still exists", mailAccount.getLoginName());

            }
        }
    }
}
