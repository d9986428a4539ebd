/*
 * Logs in a new user through MailJobs and turns on "Sync contacts" in the account settings UI
 * until a contacts sync request is recorded. It then writes vCards straight to the user's CardDAV
 * address book over HTTP with a bearer token and runs CardDavSyncService through SyncHost. After
 * the first sync, raw contact names keyed by source id must match the cards. After a server-side
 * rename and delete, the next sync must apply both and keep a device-side anniversary row on the
 * renamed contact. names is also used by ComsSyncTest.
 */
package com.meltarix.davsync.syncservice.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.FragmentActivity;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.davsync.syncservice.carddav.CardDavSyncService;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.k9ui.fragment.AccountSettingsFragment;
import com.meltarix.portal.ui.HostActivity;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class CardDavSyncTest {

    /**
     * The auth token type requested for CardDAV access.
     */
    private static final String SCOPE = "addressbook_user_full_access";

    /**
     * One OkHttp client serves every request the test sends.
     */
    private final OkHttpClient http = new OkHttpClient();

    @Test
    public void contactsOnTheCardDavServerFollowOnceContactSyncIsOn() throws Exception {
        // A user of the default brand, whose contacts are on the CardDAV server the stand-in server started.
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        Application app = host.getApplication();
        // The sync reads and writes contacts, so both permissions are granted before any sync
        // runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        com.melletix.k9.Account mailAccount = Preferences.getPreferences(host).getAccounts()[0];
        Account account = mailAccount.getShallowAndroidAccount(host);
        // The current count of unbound service connections is a baseline. Opening the settings
        // screen must raise it before the fragment is used.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        Interactions.startAccountSettings(host, mailAccount);
        FragmentActivity settings = (FragmentActivity) MailJobs.next(host);
        MailJobs.waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() > unbound);
        AccountSettingsFragment fragment = (AccountSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Scrolling brings the sync preference into the view tree so that tapping by its title
        // text can find it.
        fragment.scrollToPreference("create_sync_service");
        MailJobs.settle();
        MailJobs.tap(settings.getWindow().getDecorView(), "Sync contacts");
        // Turning sync on must make the system record at least one contacts sync request for the
        // account.
        MailJobs.waitFor(() -> ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests > 0);

        // The system's account manager asks the app's authenticator for the token; another client of the user uses one too.
        AccountManager accountManager = AccountManager.get(app);
        // The account manager caches one token for SCOPE. The second authToken call below fetches
        // the token the test's own HTTP requests use.
        accountManager.setAuthToken(account, SCOPE, MailJobs.authToken(account, SCOPE).getString(AccountManager.KEY_AUTHTOKEN));
        String token = MailJobs.authToken(account, SCOPE).getString(AccountManager.KEY_AUTHTOKEN);
        String path = "/" + me + "/contacts/";
        // The book URL is the account's carddav-uri user data with the path appended minus its
        // leading slash; a base ending in "/" and user u give base + "u/contacts/".
        String book = accountManager.getUserData(account, "carddav-uri") + path.substring(1);
        // A request with an invalid bearer token is refused with 403.
        assertEquals(403, code("unknown", "PUT", book + "a.vcf", "text/vcard", vCard("a", "Anna", "Alpha")));
        send(token, "PUT", book + "a.vcf", "text/vcard", vCard("a", "Anna", "Alpha"));
        send(token, "PUT", book + "b.vcf", "text/vcard", vCard("b", "Ben", "Beta"));

        // Source ids are the card paths relative to the server root, so the expected keys are path
        // plus file name.
        assertFalse(SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle()).hasError());
        Map<String, String> expected = new TreeMap<>();
        expected.put(path + "a.vcf", "Anna Alpha");
        expected.put(path + "b.vcf", "Ben Beta");
        assertEquals(expected, names(app));
        // the user adds an anniversary to Anna on the device; the server's card has no birthday
        ContentValues anniversary = new ContentValues();
        // Looks up Anna's raw contact id by her source id so the event row can be attached to her.
        try (Cursor anna = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.SOURCE_ID + "=?", new String[]{path + "a.vcf"}, null)) {
            assertTrue(anna.moveToFirst());
            anniversary.put(Event.RAW_CONTACT_ID, anna.getLong(0));
        }
        anniversary.put(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        anniversary.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
        anniversary.put(Event.START_DATE, "2010-06-01");
        // The returned row URI is queried after the next sync to check the row still exists with
        // its date.
        Uri anniversaryRow = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, anniversary);

        // The server changes Anna's family name and deletes Ben's card, so the second sync must
        // both update and delete.
        send(token, "PUT", book + "a.vcf", "text/vcard", vCard("a", "Anna", "Omega"));
        send(token, "DELETE", book + "b.vcf", null, null);
        assertFalse(SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle()).hasError());
        expected.remove(path + "b.vcf");
        expected.put(path + "a.vcf", "Anna Omega");
        assertEquals(expected, names(app));
        // The anniversary row the device added must survive the update from a server card that has
        // no such field.
        try (Cursor c = app.getContentResolver().query(anniversaryRow, new String[]{Event.START_DATE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2010-06-01", c.getString(0));
        }
    }

    /**
     * Builds a vCard 3.0 with CRLF line endings: N holds family then given name, and FN is "given
     * family".
     */
    private static String vCard(String uid, String given, String family) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nN:" + family + ";" + given + ";;;\r\nFN:" + given + " " + family
                + "\r\nEND:VCARD\r\n";
    }

    /**
     * Throws on any status of 300 or above, so a failed server write stops the test early.
     */
    private void send(String token, String method, String uri, String type, String body) throws IOException {
        int code = code(token, method, uri, type, body);
        if (code >= 300) {
            throw new IOException(method + " " + uri + ": " + code);
        }
    }

    /**
     * Returns only the status code. A null body sends the method without one, as DELETE needs, and
     * the try block closes the response.
     */
    private int code(String token, String method, String uri, String type, String body) throws IOException {
        Request request = new Request.Builder().url(uri).header("Authorization", "Bearer " + token)
                .method(method, body == null ? null : RequestBody.create(MediaType.parse(type), body)).build();
        try (Response response = http.newCall(request).execute()) {
            return response.code();
        }
    }

    /**
     * The name of each raw contact by source id.
     */
    static Map<String, String> names(Application app) {
        // A TreeMap keeps keys sorted, so equals against the expected map ignores provider row
        // order. A raw contact without a structured name row maps to null.
        Map<String, String> names = new TreeMap<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID}, null, null, null)) {
            while (c.moveToNext()) {
                try (Cursor name = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                        ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{c.getString(0), StructuredName.CONTENT_ITEM_TYPE}, null)) {
                    names.put(c.getString(1), name.moveToFirst() ? name.getString(0) + " " + name.getString(1) : null);
                }
            }
        }
        return names;
    }
}
