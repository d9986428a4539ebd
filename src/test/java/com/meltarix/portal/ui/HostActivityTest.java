/*
 * Robolectric tests of HostActivity with real users created through MailJobs. The first logs in
 * two accounts, the second added through the Authenticator's add-account intent. It checks one tab
 * per enabled module and the drawer's accounts and unread counts, and that tapping the first
 * account in the drawer header switches the mail list and the last used account. The second
 * removes the account in use from the drawer header and expects the next start to show the other
 * account's mail. The third refreshes, takes the new-mail notification and follows its intent to
 * MailViewActivity showing the body.
 */
package com.meltarix.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.authenticator.Authenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class HostActivityTest {

    @Test
    public void oneTabPerModuleAndTheDrawerHeaderSwitchesBetweenTwoAccounts() throws Exception {
        String first = MailJobs.newUser();
        String second = MailJobs.newUser();
        MailJobs.deliver(first, "To the first", "Again to the first");
        MailJobs.deliver(second, "To the second");
        HostActivity host = MailJobs.logIn(first);
        // addAccount returns a Bundle whose KEY_INTENT holds the intent for the login screen;
        // starting it and logging in adds the second account.
        Intent add = new Authenticator(host).addAccount(null, host.getString(R.string.account_type), null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        host = MailJobs.logIn(MailJobs.start(add), second);
        View screen = host.getWindow().getDecorView();
        TabLayout tabs = (TabLayout) host.findViewById(R.id.tab_layout);
        // The tab count must equal the number of enabled modules the modules manager reports.
        assertEquals(MailApplication.app.getModulesManager().getOrderedEnabledModules().size(), tabs.getTabCount());
        assertTrue(tabs.isShown());
        assertEquals("Mail", host.getTitle().toString());
        assertTrue(MailJobs.texts(screen).contains("To the second"));

        List<String> drawer = MailJobs.openDrawer(host);
        // drawer.toString() is the failure message, so a failing run shows the drawer's texts.
        assertTrue(drawer.toString(), drawer.containsAll(List.of(first, second)));
        assertEquals("1", drawer.get(drawer.indexOf("Inbox") + 1)); // the unread mails of the second's inbox
        View header = host.findViewById(R.id.account_fragment_header_view);
        MailJobs.tap(header, first);
        MailJobs.waitFor(screen, "To the first");
        View folderList = host.findViewById(R.id.navigation_drawer_list);
        // The unread count is the text right after Inbox in the folder list. The first user got
        // two mails, so this waits for "2" once the switch has loaded.
        MailJobs.waitFor(() -> {
            List<String> folders = MailJobs.texts(folderList);
            return "2".equals(folders.get(folders.indexOf("Inbox") + 1));
        });
        assertFalse(MailJobs.texts(screen).contains("To the second"));
        Preferences preferences = Preferences.getPreferences(host);
        // The switch is stored: the last used account must be the first user's.
        assertEquals(first, preferences.getAccount(preferences.getLastUsedAccountId(-333L)).getEmail());
    }

    @Test
    public void afterTheAccountInUseIsRemovedTheNextStartShowsTheOtherAccountsMails() throws Exception {
        String first = MailJobs.newUser();
        String second = MailJobs.newUser();
        MailJobs.deliver(first, "To the first");
        HostActivity host = MailJobs.logIn(first);
        Intent add = new Authenticator(host).addAccount(null, host.getString(R.string.account_type), null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        host = MailJobs.logIn(MailJobs.start(add), second);
        MailJobs.openDrawer(host);
        View row = MailJobs.find(host.findViewById(R.id.account_fragment_header_view), second);
        // Climbs from the second address's text view until an ancestor holds the remove button,
        // which makes that ancestor the second account's row.
        while (row.findViewById(R.id.image_remove_account) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.image_remove_account).performClick();
        MailJobs.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MailJobs.settle();

        // launch() stands for the next start of the app; with the second account gone, it must
        // show the first account's mail.
        HostActivity restarted = (HostActivity) MailJobs.launch();
        MailJobs.waitFor(restarted.getWindow().getDecorView(), "To the first");
    }

    @Test
    public void tappingTheNewMailNotificationOpensThatMailThroughTheLauncher() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        MailJobs.deliver(me, "Ping");
        MailJobs.pullToRefresh(host);
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        MailJobs.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        // The notification's PendingIntent is unpacked to its saved intent and started; that
        // activity in turn starts MailViewActivity, which next() returns.
        Activity opened = MailJobs.start(shadowOf(notification.contentIntent).getSavedIntent());
        Activity view = MailJobs.next(opened);
        assertEquals(MailViewActivity.class, view.getClass());
        WebView body = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        // The body is loaded after the activity opens, so this waits for the first
        // loadDataWithBaseURL call.
        MailJobs.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Text of Ping"));
        // Opening the mail clears its notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
