/*
 * Checks that an IMAP account of a brand served over REST is replaced by a single REST-store
 * account with the same address and name, and that the mail delivered beforehand is then listed.
 * The test writes the old account straight into Preferences and the mail provider database. It
 * then launches the host and opens compose to start the migration, and polls the account list
 * until the change is seen. A second launch shows the mail.
 */
package com.meltarix.portal.k9ui.restmigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class RestMigrationServiceTest {

    @Test
    public void anImapAccountOfARestBrandMovesToTheRestServiceAndListsItsMail() throws Exception {
        String me = MailJobs.newUser();
        MailJobs.deliver(me, "Welcome back");
        // What an older version left: an IMAP account of the brand in its preferences and its mail database.
        Application app = RuntimeEnvironment.getApplication();
        Preferences preferences = Preferences.getPreferences(app);
        Account imap = preferences.newAccount();
        // The address is URL-encoded because it sits in the user-info part of the store and
        // transport URIs, where its '@' would otherwise end the login early; the password follows
        // the colon.
        String login = URLEncoder.encode(me, "UTF-8") + ":" + MailJobs.PASSWORD;
        imap.setStoreUri("imap+ssl+://" + login + "@imap.web.de");
        imap.setTransportUri("smtp+tls+://" + login + "@smtp.web.de");
        imap.setEmail(me);
        imap.setName("Me");
        imap.setDescription(me);
        imap.setPassword(MailJobs.PASSWORD);
        imap.setEuebrand("webde");
        imap.save(preferences);
        // The provider row id is the last path segment of the URI that addAccount returns. It is
        // parsed as a long and stored as the last used account, so the host opens on this account.
        preferences.setLastUsedAccountId(app, Long.parseLong(MailProviderClient.addAccount(imap.getUuid(), imap.getName(),
                imap.getDescription(), AccountHelper.getBrand(imap)).getLastPathSegment()));

        HostActivity host = (HostActivity) MailJobs.launch();
        Interactions.startComposeNewMail(host, host.getAccountId());
        // The compose screen opened for the old account is expected to be already finishing rather
        // than shown.
        Activity compose = MailJobs.next(host);
        assertTrue(compose.isFinishing());
        // The migration runs in the background, so this polls. Requiring exactly one account also
        // shows that the IMAP account was removed and not merely joined by a second one.
        MailJobs.waitFor(() -> {
            Account[] accounts = Preferences.getPreferences(app).getAccounts();
            return accounts.length == 1 && accounts[0].isUsingRestStore();
        });
        Account rest = Preferences.getPreferences(app).getAccounts()[0];
        assertEquals(me, rest.getEmail());
        assertEquals("Me", rest.getName());

        // A fresh launch after the migration; seeing "Welcome back" in its views shows the REST
        // store lists the mail delivered at the start.
        HostActivity after = (HostActivity) MailJobs.launch();
        MailJobs.waitFor(after.getWindow().getDecorView(), "Welcome back");
    }
}
