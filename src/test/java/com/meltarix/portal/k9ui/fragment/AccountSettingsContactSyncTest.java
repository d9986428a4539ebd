/*
 * Tests of the contact sync switch on the account settings screen. Each test registers a new user
 * on the server started by StandInServer, logs in, and uses openAtContactSync to open the settings
 * and scroll to the "create_sync_service" checkbox. The first test grants the contact permissions
 * and installs FakeContactsProvider under the contacts authority. It turns sync on, runs the
 * CardDavSyncService sync by hand through SyncHost and counts the raw contacts. It then turns sync
 * off through the confirmation dialog and waits for that count to reach zero. The second test
 * passes a partly denied permission result to the fragment and checks that the switch and
 * automatic sync stay off.
 */
package com.meltarix.portal.k9ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.davsync.syncservice.carddav.CardDavSyncService;
import com.meltarix.davsync.syncservice.legacy.FakeContactsProvider;
import com.meltarix.davsync.syncservice.legacy.SyncHost;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.UUID;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AccountSettingsContactSyncTest {

    @Test
    public void enablingContactSyncSyncsTheAddressBookAndDisablingWipesIt() throws Exception {
        // A user of the brand whose contacts come from COMS, with two contacts in the address book on the server.
        StandInServer.start();
        // An eight-character prefix of a random UUID gives each run its own user name, so users
        // left on the server by earlier runs do not collide with it.
        String me = "u" + UUID.randomUUID().toString().substring(0, 8) + "@gmx.de";
        StandInServer.request("POST", "/uas/users", MailJobs.FORM, "username=" + me + "&password=" + MailJobs.PASSWORD);
        String pacs = StandInServer.request("POST", "/uas/login", MailJobs.FORM, "username=" + me + "&password=" + MailJobs.PASSWORD + "&serviceID=test");
        // The login answer is JSON; the address book's URI is read from
        // contactInfo.addressbookURI.
        String book = StandInServer.JSON.readTree(pacs).path("contactInfo").path("addressbookURI").asText();
        // The URI is absolute. Cutting BASE off its front leaves the path that request expects,
        // and "Contact" is appended to post the two contacts there.
        StandInServer.request("POST", book.substring(StandInServer.BASE.length()) + "Contact", "application/json",
                "{\"contact\":[{\"firstName\":\"Anna\",\"name\":\"Alpha\"},{\"firstName\":\"Ben\",\"name\":\"Beta\"}]}");

        HostActivity host = MailJobs.logIn(me);
        // The permissions are granted up front, so turning the switch on does not stop at a
        // permission request.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registering FakeContactsProvider under ContactsContract.AUTHORITY gives the sync
        // somewhere to write and gives rawContacts something to query.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // Index 0 is taken to be the account of the user who just logged in.
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        android.accounts.Account androidAccount = account.getShallowAndroidAccount(host);
        AccountSettingsFragment fragment = openAtContactSync(host, account);
        FragmentActivity settings = fragment.getActivity();
        CheckBoxPreference sync = (CheckBoxPreference) fragment.findPreference("create_sync_service");
        assertFalse(sync.isChecked());

        MailJobs.tap(settings.getWindow().getDecorView(), "Sync contacts");
        // ShadowContentResolver records sync requests for the account and authority; a count above
        // zero shows that the tap asked for a sync.
        MailJobs.waitFor(() -> ShadowContentResolver.getStatus(androidAccount, ContactsContract.AUTHORITY).syncRequests > 0);
        assertTrue(sync.isChecked());
        assertTrue(ContentResolver.getSyncAutomatically(androidAccount, ContactsContract.AUTHORITY));

        // The system runs the requested sync; its account manager asks the app's authenticator for the token first.
        AccountManager.get(host).setAuthToken(androidAccount, "legacy_coms", MailJobs.authToken(androidAccount, "legacy_coms").getString(AccountManager.KEY_AUTHTOKEN));
        // The sync is run directly. An error-free result followed by a count of 2 shows that both
        // contacts posted on the server reached the provider.
        assertFalse(SyncHost.sync(CardDavSyncService.class, androidAccount, ContactsContract.AUTHORITY, new Bundle()).hasError());
        assertEquals(2, rawContacts(host));

        MailJobs.tap(settings.getWindow().getDecorView(), "Sync contacts");
        // Turning sync off first asks a question through the dialog fragment tagged
        // "sync_settings_pop_up"; clicking its positive button accepts it.
        AlertDialog question = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("sync_settings_pop_up")).getDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wipe is polled instead of asserted at once, because the contacts are removed after
        // the click returns.
        MailJobs.waitFor(() -> rawContacts(host) == 0);
        assertFalse(sync.isChecked());
        assertFalse(ContentResolver.getSyncAutomatically(androidAccount, ContactsContract.AUTHORITY));
    }

    @Test
    public void contactSyncStaysOffWhenWritingContactsIsDenied() throws Exception {
        StandInServer.start();
        String me = "u" + UUID.randomUUID().toString().substring(0, 8) + "@gmx.de";
        StandInServer.request("POST", "/uas/users", MailJobs.FORM, "username=" + me + "&password=" + MailJobs.PASSWORD);
        HostActivity host = MailJobs.logIn(me);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        AccountSettingsFragment fragment = openAtContactSync(host, account);
        FragmentActivity settings = fragment.getActivity();

        MailJobs.tap(settings.getWindow().getDecorView(), "Sync contacts");
        // The user allows reading contacts but not writing them.
        fragment.onRequestPermissionsResult(AccountSettingsFragment.REQUEST_CONTACTS,
                new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        MailJobs.settle();
        assertFalse(((CheckBoxPreference) fragment.findPreference("create_sync_service")).isChecked());
        assertFalse(ContentResolver.getSyncAutomatically(account.getShallowAndroidAccount(host), ContactsContract.AUTHORITY));
    }

    /** Opens the account's settings from the host and scrolls to the contact sync switch. */
    private static AccountSettingsFragment openAtContactSync(HostActivity host, Account account) {
        // The unbound connections are counted first, so the wait below looks for an unbinding that
        // happens after the settings open, not one left over from logging in.
        int unbound = shadowOf(host.getApplication()).getUnboundServiceConnections().size();
        Interactions.startAccountSettings(host, account);
        FragmentActivity settings = (FragmentActivity) MailJobs.next(host);
        // The screen asks the contacts setup service whether the account syncs, then lets the service go.
        MailJobs.waitFor(() -> shadowOf(host.getApplication()).getUnboundServiceConnections().size() > unbound);
        AccountSettingsFragment fragment = (AccountSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Scrolling brings the preference's row into the layout, so a later tap on its text can
        // find it.
        fragment.scrollToPreference("create_sync_service");
        MailJobs.settle();
        return fragment;
    }

    private static int rawContacts(Activity activity) {
        // With no projection or selection, every raw contact in the provider is counted;
        // try-with-resources closes the cursor after the count is read.
        try (Cursor c = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
