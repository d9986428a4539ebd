/*
 * Drives the mail list of a logged-in user against mail delivered to the StandInServer. One test
 * delivers 26 mails, checks that a pull-to-refresh lists 25 of them and that "Load more mails"
 * brings in the last one. The other test adds a second account through the authenticator's login
 * screen and checks that the integrated inbox, opened from the navigation drawer, shows the mail
 * of both accounts.
 */
package com.meltarix.portal.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.authenticator.Authenticator;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailListFragmentTest {

    @Test
    public void refreshShowsNewMailAndLoadMoreTheOlderOnes() throws Exception {
        String email = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(email);
        View screen = host.getWindow().getDecorView();
        // The subjects run "Mail 1" to "Mail 26", one more than the 25 expected after the first
        // refresh, so exactly one mail is left for "Load more".
        String[] subjects = new String[26];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = "Mail " + (i + 1);
        }
        MailJobs.deliver(email, subjects);
        MailJobs.pullToRefresh(host);
        // Waits for "Mail 26", the mail delivered last.
        MailJobs.waitFor(screen, "Mail 26");
        ListView list = MailJobs.find(screen, ListView.class);
        // Header and footer rows are subtracted so that the counts cover only mail rows; with 25
        // mails and one footer the adapter counts 26, and 26 − 1 = 25.
        int rows = list.getHeaderViewsCount() + list.getFooterViewsCount();
        assertEquals(25, list.getAdapter().getCount() - rows);
        list.setSelection(list.getCount() - 1); // scrolled to the end
        MailJobs.settle();
        MailJobs.tap(screen, "Load more mails");
        // "Mail 1", the mail delivered first, appears only after the older mails are loaded.
        MailJobs.waitFor(screen, "Mail 1");
        assertEquals(26, list.getAdapter().getCount() - rows);
    }

    @Test
    public void theUnifiedInboxShowsTheMailsOfBothAccounts() throws Exception {
        String first = MailJobs.newUser();
        String second = MailJobs.newUser();
        MailJobs.deliver(first, "To the first");
        MailJobs.deliver(second, "To the second");
        HostActivity host = MailJobs.logIn(first);
        // a second account, added where the system offers it
        Intent add = new Authenticator(host).addAccount(null, host.getString(R.string.account_type), null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        // The intent from the authenticator's addAccount bundle opens the login screen; logging
        // the second user in there adds the second account, and host now refers to the activity
        // shown after that login.
        host = MailJobs.logIn(MailJobs.start(add), second);
        View screen = host.getWindow().getDecorView();
        assertTrue(MailJobs.texts(screen).contains("To the second"));
        MailJobs.openDrawer(host);
        // Opens the integrated inbox from the drawer; the refresh then fetches the mail of both
        // accounts.
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), host.getString(R.string.integrated_inbox_title));
        MailJobs.pullToRefresh(host);
        MailJobs.waitFor(screen, "To the first");
        MailJobs.waitFor(screen, "To the second");
    }
}
