/*
 * Checks that removing the only account from the navigation drawer clears it from the app
 * preferences, the mail provider and the Android AccountManager. The test logs in, notes the
 * account id, taps the drawer's remove button and confirms the alert, settling after each step so
 * the removal finishes before the three checks.
 */
package com.meltarix.portal.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AccountListFragmentTest {

    @Test
    public void removingTheAccountInTheDrawerRemovesItEverywhere() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        // The id is read before removal because the provider is queried with it afterwards.
        long accountId = Preferences.getPreferences(host).getAccounts()[0].getId();

        MailJobs.openDrawer(host);
        host.findViewById(R.id.navigation_drawer_container).findViewById(R.id.image_remove_account).performClick();
        MailJobs.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MailJobs.settle();

        assertEquals(0, Preferences.getPreferences(host).getAccounts().length);
        try (Cursor account = MailProviderClient.getAccount(accountId)) {
            // A null cursor and an empty one both count as the account being gone.
            assertFalse(account != null && account.moveToFirst());
        }
        // Accounts of the app's type must also be gone from the system account manager.
        assertEquals(0, AccountManager.get(host).getAccountsByType(host.getString(R.string.account_type)).length);
    }
}
