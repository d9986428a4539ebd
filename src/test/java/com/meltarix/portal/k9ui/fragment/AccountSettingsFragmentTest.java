/*
 * A single test that changes the account's sender name on the settings screen. It checks that the
 * new name reaches the server's stored address and the local Account, and that it becomes the
 * preference's summary. The name is applied as the preference's dialog would apply it; the server
 * and the local account are then polled until they show it.
 */
package com.meltarix.portal.k9ui.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.EditTextPreference;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AccountSettingsFragmentTest {

    @Test
    public void newSenderNameGoesToTheServerAndTheAccount() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        Interactions.startAccountSettings(host, account);
        Activity settings = MailJobs.next(host);
        AccountSettingsFragment fragment = (AccountSettingsFragment) ((android.support.v4.app.FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.settings_container);

        // What the name dialog does on OK with the typed text.
        EditTextPreference name = (EditTextPreference) fragment.findPreference("account_settings_name");
        // callChangeListener returns false when the listener rejects the value, and the text is
        // then left unchanged, just as a dialog would leave it.
        if (name.callChangeListener("Jane Doe")) {
            name.setText("Jane Doe");
        }

        ServerMailbox mailbox = new ServerMailbox(me);
        MailJobs.waitFor(() -> {
            try {
                // The name is read from the personal field of the first entry in the address array
                // that Account/EmailAddress returns.
                return "Jane Doe".equals(mailbox.get("Account/EmailAddress").path("address").get(0).path("personal").asText());
            } catch (IOException e) {
                // The checked IOException is rethrown as an AssertionError so that the read can
                // sit inside the lambda.
                throw new AssertionError(e);
            }
        });
        // The account is looked up again through Preferences by its UUID, so the stored account is
        // checked rather than the object held since login.
        MailJobs.waitFor(() -> "Jane Doe".equals(Preferences.getPreferences(host).getAccount(account.getUuid()).getName()));
        assertEquals("Jane Doe", name.getSummary());
    }
}
