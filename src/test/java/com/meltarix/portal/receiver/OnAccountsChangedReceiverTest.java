/*
 * Robolectric test that a mail account created by logging in is dropped when its Android system
 * account is removed and the accounts-changed broadcast reaches the app's own package.
 */
package com.meltarix.portal.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class OnAccountsChangedReceiverTest {

    @Test
    public void accountRemovedInTheSystemSettingsRemovesTheMailAccount() throws Exception {
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        // Precondition: the login created a linked account in the system AccountManager.
        assertTrue(account.hasAndroidAccount());

        // The user removes the account in the system's settings; the system tells the apps.
        AccountManager.get(host).removeAccountExplicitly(account.getShallowAndroidAccount(host));
        // The broadcast is sent explicitly and limited to the app's package.
        host.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION).setPackage(host.getPackageName()));
        // settle lets the receiver's work finish before the account list is read.
        MailJobs.settle();

        assertEquals(0, Preferences.getPreferences(host).getAccounts().length);
    }
}
