/*
 * Android service whose binder is a BasicSyncSetup for the contacts authority, using a
 * ContactsWiper and the setup procedure below. The procedure first writes the account's connection
 * settings into AccountManager user data. Then, only when the app holds WRITE_CONTACTS, it inserts
 * a contacts Settings row for the account. Without that permission the settings step is only
 * logged, and setup still returns normally.
 */
package com.meltarix.davsync.syncservice.carddav;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.meltarix.davsync.syncservice.setup.AuthorityConfig;
import com.meltarix.davsync.syncservice.setup.BasicSyncSetup;
import com.meltarix.davsync.syncservice.setup.LegacyComsAuthorityConfig;

import timber.log.Timber;

public final class CardDavSetupService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        /**
         * The setup procedure makes the account's ungrouped contacts visible in the contacts app
         * and configures the authentication approach (OAuth or legacy).
         */
        return new BasicSyncSetup(
                this,
                ContactsContract.AUTHORITY,
                new ContactsWiper(),
                new CardDavSetupProcedure()
        );
    }

    /**
     * Runs once per setup call; the order matters because the user data is written even when the
     * contacts step is skipped.
     */
    private static class CardDavSetupProcedure implements BasicSyncSetup.SetupProcedure {
        @Override
        public void setup(Context context, Account account, AuthorityConfig config) {
            // A LegacyComsAuthorityConfig sets only the flag; any URI and scope stored by an
            // earlier setup are left as they were.
            if (config instanceof LegacyComsAuthorityConfig) {
                AccountManager.get(context).setUserData(account, "legacy-auth", "true");
            } else {
                // Setting null removes the legacy flag, so an account switched from legacy to
                // OAuth setup no longer reads as legacy.
                AccountManager.get(context).setUserData(account, "legacy-auth", null);
                AccountManager.get(context).setUserData(account, "carddav-uri", config.uri().toASCIIString());
                AccountManager.get(context).setUserData(account, "scope", config.scope());
            }

            // Without this check the insert below would throw a SecurityException from the
            // contacts provider.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                Timber.d("User has no Manifest.permission.WRITE_CONTACTS, therefore we will cancel this here");
            } else {
                ContentResolver resolver = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
                cv.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
                cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
                // The caller-is-sync-adapter parameter makes the provider treat the write as
                // coming from the sync adapter rather than from the user.
                Uri contentUri = ContactsContract.Settings.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build();
                // The returned row URI is ignored.
                resolver.insert(contentUri, cv);
            }

        }
    }
}
