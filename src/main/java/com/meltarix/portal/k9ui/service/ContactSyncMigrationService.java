/*
 * Moves each mail account's contact sync state from the "SyncAdapter" preferences into the account
 * itself. An account's sync is enabled when a non-empty etag was stored for its uuid. The etag key
 * is removed afterwards, so running the service again initialises every account with sync
 * disabled.
 */
package com.meltarix.portal.k9ui.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

import java.util.Collection;

import timber.log.Timber;

/**
 * Migrates the stored contact sync state of every mail account to the account's sync settings.
 */
public final class ContactSyncMigrationService extends IntentService {

    public ContactSyncMigrationService() {
        super("ContactMigration");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final SharedPreferences prefs = getSharedPreferences("SyncAdapter", Context.MODE_PRIVATE);

        final Preferences preferences = Preferences.getPreferences(this);
        final Collection<Account> mailAccounts = preferences.getAvailableAccounts();

        for (final Account mailAccount : mailAccounts) {
            final String etagKey = "Etag_for_account_" + mailAccount.getUuid();

            final String etag = prefs.getString(etagKey, "");

            Timber.d("Starting migration of contacts sync for account %s", mailAccount.getLoginName());

            // A missing key reads as "", so isEmpty is true and false is passed, which leaves sync
            // off.
            mailAccount.initializeSync(this, !TextUtils.isEmpty(etag));
            // apply writes the removal asynchronously, before the account itself is saved.
            prefs.edit().remove(etagKey).apply();

            mailAccount.save(preferences);

            Timber.d("Migration of contacts sync of account %s complete", mailAccount.getLoginName());
        }
    }
}
