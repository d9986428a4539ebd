/*
 * Checks that the package-replaced broadcast turns on the contacts sync for an account whose
 * earlier install had synced contacts. That earlier sync is marked by an ETag kept per account in
 * the "SyncAdapter" preferences. The test logs in, writes that ETag, sends the broadcast, and
 * waits for sync to be enabled, made syncable and requested, and for the ETag to be gone.
 */
package com.meltarix.portal.k9ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class ContactSyncMigrationServiceTest {

    @Test
    public void updateFromAVersionThatSyncedContactsEnablesAndStartsTheContactsSync() throws Exception {
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        android.accounts.Account androidAccount = account.getShallowAndroidAccount(host);
        // Precondition: a fresh login leaves contact sync off, so a later true can only come from
        // handling the update.
        assertFalse(ContentResolver.getSyncAutomatically(androidAccount, ContactsContract.AUTHORITY));
        // What the version before the update left: the ETag of the account's last contacts sync.
        String etagKey = "Etag_for_account_" + account.getUuid();
        // The key is built from the account's uuid. commit() writes synchronously, so the marker
        // is stored before the broadcast is sent.
        host.getSharedPreferences("SyncAdapter", Context.MODE_PRIVATE).edit().putString(etagKey, "\"42\"").commit();

        // The system tells the app that it was updated.
        host.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(host.getPackageName()));

        // The broadcast is handled asynchronously, so this waits rather than checking at once.
        MailJobs.waitFor(() -> ContentResolver.getSyncAutomatically(androidAccount, ContactsContract.AUTHORITY));
        assertEquals(1, ContentResolver.getIsSyncable(androidAccount, ContactsContract.AUTHORITY));
        // Robolectric's shadow counts sync requests; any nonzero count means a contacts sync was
        // requested.
        assertTrue(ShadowContentResolver.getStatus(androidAccount, ContactsContract.AUTHORITY).syncRequests > 0);
        // The ETag key must be removed as part of the migration.
        assertFalse(host.getSharedPreferences("SyncAdapter", Context.MODE_PRIVATE).contains(etagKey));
    }
}
