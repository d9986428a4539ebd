/*
 * Tests the legacy contacts path of CardDavSyncService. It logs in through /uas/login to obtain
 * the address book URI and posts 501 contacts to it. It then sets up an account flagged
 * legacy-auth whose legacy_coms token is that URI and syncs three times. The first sync must read
 * all 501 contacts, the second, with nothing changed, must read none, and the third, after one
 * contact is deleted on the server, must leave 500 raw contacts.
 */
package com.meltarix.davsync.syncservice.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.meltarix.davsync.R;
import com.meltarix.davsync.syncservice.carddav.CardDavSyncService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComsSyncTest {

    @Test
    public void pagesContactsStopsOnNotModifiedAndDeletesContactsGoneFromTheServer() throws Exception {
        String pacs = StandInServer.request("POST", "/uas/login", "application/x-www-form-urlencoded",
                "username=demo%40localhost&password=demo&serviceID=mail");
        // The address book URI is taken from contactInfo.addressbookURI in the login reply.
        String addressbook = StandInServer.JSON.readTree(pacs).path("contactInfo").path("addressbookURI").asText();
        // Stripping the base URL gives a server-relative path, and "Contact" is appended to name
        // the contacts collection.
        String contacts = addressbook.substring(StandInServer.baseUrl().length()) + "Contact";
        // one more than a page, so the sync has to ask for a second one
        StringBuilder page = new StringBuilder("{\"contact\":[");
        // 501 contacts are created, numbered 0 to 500, each with first name, last name and one
        // PRIVATE email.
        for (int i = 0; i < 501; ++i) {
            page.append(i == 0 ? "" : ",").append("{\"firstName\":\"First").append(i).append("\",\"name\":\"Last").append(i)
                    .append("\",\"emails\":{\"email\":[{\"classifier\":\"PRIVATE\",\"value\":\"c").append(i).append("@localhost\"}]}}");
        }
        StandInServer.request("POST", contacts, "application/json", page.append("]}").toString());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        Account account = new Account("demo@localhost", app.getString(R.string.account_type));
        AccountManager accountManager = AccountManager.get(app);
        // The account is added directly here, without going through the login UI.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setUserData(account, "legacy-auth", "true");
        // The legacy-auth flag and a legacy_coms token holding the address book URI are set up
        // before the sync.
        accountManager.setAuthToken(account, "legacy_coms", addressbook);

        SyncResult result = SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle());
        assertFalse(result.hasError());
        // numEntries counts every contact read, across both pages: 500 + 1 = 501.
        assertEquals(501, result.stats.numEntries);
        Map<String, String> names = CardDavSyncTest.names(app);
        assertEquals(501, names.size());
        // The contact posted first (i = 0) appears under source id "Contact/1", so server ids
        // start at 1.
        assertEquals("First0 Last0", names.get("Contact/1"));

        // unchanged: the server answers 304 and nothing is read
        assertEquals(0, SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle()).stats.numEntries);

        StandInServer.request("DELETE", contacts + "/1", null, null);
        SyncHost.sync(CardDavSyncService.class, account, ContactsContract.AUTHORITY, new Bundle());
        names = CardDavSyncTest.names(app);
        // Deleting Contact/1 on the server removes exactly that raw contact, leaving 501 - 1 =
        // 500.
        assertEquals(500, names.size());
        assertFalse(names.containsKey("Contact/1"));
    }
}
