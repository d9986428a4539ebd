package com.meltarix.davsync.syncservice.legacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.meltarix.davsync.R;
import com.meltarix.davsync.syncservice.carddav.CardDavSyncService;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardDavSyncTest {

    private final OkHttpClient http = new OkHttpClient();

    @Test
    public void discoversAddressbookAndSyncsChangesBySyncToken() throws Exception {
        try (Radicale radicale = new Radicale("token-1=alice")) {
            String book = radicale.baseUri + "alice/contacts/";
            send("MKCOL", book, "application/xml", "<mkcol xmlns='DAV:' xmlns:C='urn:ietf:params:xml:ns:carddav'><set><prop>"
                    + "<resourcetype><collection/><C:addressbook/></resourcetype></prop></set></mkcol>");
            send("PUT", book + "a.vcf", "text/vcard", vCard("a", "Anna", "Alpha"));
            send("PUT", book + "b.vcf", "text/vcard", vCard("b", "Ben", "Beta"));

            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
            Account account = new Account("alice@localhost", app.getString(R.string.account_type));
            AccountManager accountManager = AccountManager.get(app);
            accountManager.addAccountExplicitly(account, null, null);
            accountManager.setUserData(account, "carddav-uri", radicale.baseUri);
            accountManager.setUserData(account, "scope", "addressbook_user_full_access");
            accountManager.setAuthToken(account, "addressbook_user_full_access", "token-1");

            SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle());
            Map<String, String> expected = new TreeMap<>();
            expected.put("/alice/contacts/a.vcf", "Anna Alpha");
            expected.put("/alice/contacts/b.vcf", "Ben Beta");
            assertEquals(expected, names(app));

            send("PUT", book + "a.vcf", "text/vcard", vCard("a", "Anna", "Omega"));
            send("DELETE", book + "b.vcf", null, null);
            SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle());
            expected.remove("/alice/contacts/b.vcf");
            expected.put("/alice/contacts/a.vcf", "Anna Omega");
            assertEquals(expected, names(app));
        }
    }

    private static String vCard(String uid, String given, String family) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nN:" + family + ";" + given + ";;;\r\nFN:" + given + " " + family
                + "\r\nEND:VCARD\r\n";
    }

    private void send(String method, String uri, String type, String body) throws IOException {
        Request request = new Request.Builder().url(uri).header("Authorization", "Bearer token-1")
                .method(method, body == null ? null : RequestBody.create(MediaType.parse(type), body)).build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + uri + ": " + response.code());
            }
        }
    }

    /**
     * The name of each raw contact by source id.
     */
    static Map<String, String> names(Application app) {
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
