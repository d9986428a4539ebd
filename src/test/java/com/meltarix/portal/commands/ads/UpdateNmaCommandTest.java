/*
 * Enables native message ads through a forced config update and books a campaign on StandInServer
 * whose nma block carries a unique subject. It then signs in a user with one delivered mail and
 * waits until that subject appears on screen. Finally it checks that the mail provider holds nma
 * mails for the account and that NativeMessageAdsDatabase stored the ad with the campaign's HTML.
 */
package com.meltarix.portal.commands.ads;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.ads.nma.NativeMessageAdsDatabase;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class UpdateNmaCommandTest {

    @Test
    public void aBookedNativeAdIsPutIntoTheInbox() throws Exception {
        // Turns the nma message list on through its config key before any user signs in.
        new ConfigHandler(RuntimeEnvironment.getApplication(), "").forceUpdateConfigReceived(new JSONObject("{\"nma.messagelist.enabled\":true}"));
        // nanoTime keeps the subject unique among ads stored by other runs.
        String subject = "A deal for you " + System.nanoTime();
        StandInServer.start();
        // The nma object supplies the subject, sender, preview text and position, and html becomes
        // the content checked at the end.
        StandInServer.request("POST", "/ads/campaigns", "application/json", "{\"targeting\":{\"site\":\"standin\",\"vers\":\"nma2\"},"
                + "\"html\":\"<p>Two for one</p>\",\"nma\":{\"subject\":\"" + subject + "\",\"sender\":\"Shop\",\"previewText\":\"Only today\",\"position\":1}}");
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Hello");
        HostActivity host = MailJobs.logIn(email);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        // Waits until the subject appears anywhere in the activity's view tree.
        MailJobs.waitFor(() -> MailJobs.texts(host.getWindow().getDecorView()).contains(subject));

        assertTrue(nmaMails(account.getId()) > 0);
        NativeMessageAdResponse stored = null;
        // Keeps the last stored ad whose subject matches; stored stays null if none matches.
        for (NativeMessageAdResponse nma : NativeMessageAdsDatabase.getInstance(host).getMessagesByAccountUuid(account.getUuid(), false)) {
            stored = nma.getSubject().equals(subject) ? nma : stored;
        }
        assertTrue(stored.getHtmlContent().contains("Two for one"));
    }

    private static int nmaMails(long accountId) {
        // A null cursor counts as zero mails; try-with-resources closes only a cursor that is not
        // null.
        try (Cursor cursor = MailProviderClient.getNMAMailsForAccount(accountId)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
