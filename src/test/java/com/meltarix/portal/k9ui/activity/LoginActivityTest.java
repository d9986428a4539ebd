/*
 * Robolectric tests of the login screen that register a fresh user with MailJobs.newUser and then
 * check what login leaves behind. A login that succeeds goes through MailJobs.logIn to reach
 * HostActivity, then checks the stored accounts in Preferences and what the screen and drawer
 * show. A login that fails launches the login screen and types into it with MailJobs.typeLogin,
 * then checks the error, the dialog and the login buttons.
 */
package com.meltarix.portal.k9ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.k9ui.restmail.MailAccountQuota;
import com.meltarix.portal.ui.HostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The tests read the account at index 0 and, after a failed login, expect a zero-length account
 * array, so each test assumes it starts with no stored account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class LoginActivityTest {

    @Test
    public void anAddressAndPasswordCreateTheAccountWithItsFoldersAndInbox() throws Exception {
        String email = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(email);
        // getAccounts()[0] throws if login stored no account, so a failed login also fails here.
        assertEquals(email, Preferences.getPreferences(host).getAccounts()[0].getEmail());
        List<String> screen = MailJobs.texts(host.getWindow().getDecorView());
        // The whole list of screen texts is the assertion message, so a failure shows everything
        // that was visible.
        assertTrue(screen.toString(), screen.contains("Inbox") && screen.contains(email));
        List<String> drawer = MailJobs.openDrawer(host);
        assertTrue(drawer.toString(), drawer.containsAll(List.of(email, "Inbox", "Trash", "Spam")));
    }

    @Test
    public void theStoredQuotaIsTheServersAfterLogin() throws Exception {
        String email = MailJobs.newUser();
        // Another new user sends two attachments first, so the server's used byte count is above
        // zero before login and a quota that was never fetched cannot match by chance.
        new ServerMailbox(MailJobs.newUser()).send(email, "Files", "Two files", "a.txt", "one", "b.txt", "two");
        HostActivity host = MailJobs.logIn(email);
        Preferences preferences = Preferences.getPreferences(host);
        Account account = preferences.getAccounts()[0];
        // Passing the server's answer through MailAccountQuota and back to JSON gives the same
        // form as the stored quota, so the two strings can be compared whole.
        String server = new MailAccountQuota(new JSONObject(new ServerMailbox(email).get("Account/Quota").toString())).toJson().toString();
        // The value after usedBytes must begin with a digit from 1 to 9, so it is not zero.
        assertTrue(server, server.matches(".*\"usedBytes\":[1-9].*"));
        // The quota is stored some time after login, so the comparison is polled until it holds.
        MailJobs.waitFor(() -> server.equals(account.getMailaccountQuota(preferences).toJson().toString()));
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        Activity login = MailJobs.launch();
        MailJobs.typeLogin(login, MailJobs.newUser(), "wrong");
        MailJobs.waitFor(login.getWindow().getDecorView(), login.getString(R.string.alert_text_login_failed));
        // Besides the error text, the progress dialog must be closed and no account stored.
        assertFalse("\"Logging in\u2026\" still shown", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, Preferences.getPreferences(login).getAccounts().length);
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        Activity login = MailJobs.launch();
        // The login button starts disabled; with an empty password it stays disabled while manual
        // setup is offered, and with an empty address both buttons are disabled.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        MailJobs.typeLogin(login, MailJobs.newUser(), "");
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        assertTrue(login.findViewById(R.id.manualSetupButton).isEnabled());
        MailJobs.typeLogin(login, "", MailJobs.PASSWORD);
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        assertFalse(login.findViewById(R.id.manualSetupButton).isEnabled());
    }
}
