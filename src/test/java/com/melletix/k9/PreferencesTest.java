package com.melletix.k9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.meltarix.portal.NewProcessApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class PreferencesTest {

    private final Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void savedAccountReloadsWithItsSettingsAndDeletedOneLeavesNoTrace() {
        Account account = preferences.newAccount();
        account.setEmail("jane@localhost");
        account.setStoreUri("rest://jane:secret@localhost");
        account.setSentFolderName("Gesendet");
        account.setFolderPushMode(Account.FolderMode.FIRST_CLASS);
        account.setAutomaticCheckIntervalMinutes(-1);
        account.setNotifyNewMail(false);
        account.getNotificationSetting().setVibrate(true);
        Account unsaved = preferences.newAccount();
        account.save(preferences);

        Account loaded = new Account(preferences, account.getUuid());
        assertEquals("jane@localhost", loaded.getEmail());
        assertEquals("secret", loaded.getPassword());
        assertEquals("Gesendet", loaded.getSentFolderName());
        assertEquals("INBOX", loaded.getInboxFolderName());
        assertEquals(Account.FolderMode.FIRST_CLASS, loaded.getFolderPushMode());
        assertEquals(-1, loaded.getAutomaticCheckIntervalMinutes());
        assertFalse(loaded.isNotifyNewMail());
        assertEquals(true, loaded.getNotificationSetting().shouldVibrate());

        // An account being set up stays listed across a reload until it is dropped; its number stays taken.
        preferences.refreshAccounts();
        assertArrayEquals(new Account[]{account, unsaved}, preferences.getAccounts());
        assertEquals(1, unsaved.getAccountNumber());
        preferences.deletePendingNewAccount(unsaved);
        assertNull(preferences.getAccount(unsaved.getUuid()));
        assertNull(preferences.getAccount("no-such-uuid"));

        preferences.deleteAccount(account);
        preferences.refreshAccounts();
        assertEquals(0, preferences.getAccounts().length);
        assertNull(new Account(preferences, account.getUuid()).getEmail());
    }

    @Test
    public void defaultAccountFallsBackToTheFirstAndLastUsedNamesTheAccount() {
        Account first = saved("first@localhost");
        Account second = saved("second@localhost");
        assertSame(first, preferences.getDefaultAccount());
        preferences.setDefaultAccount(second);
        assertSame(second, preferences.getDefaultAccount());

        preferences.setLastUsedAccountUuid(second.getUuid());
        assertEquals(second.getUuid(), preferences.getLastUsedAccountUuid());
        // Without a row in the mail database there is no id to record.
        assertEquals(-1, preferences.getLastUsedAccountId(-1));

        preferences.deleteAccount(second);
        assertSame(first, preferences.getDefaultAccount());
        preferences.deleteAccount(first);
        assertNull(preferences.getDefaultAccount());
    }

    private Account saved(String email) {
        Account account = preferences.newAccount();
        account.setEmail(email);
        account.save(preferences);
        return account;
    }
}
