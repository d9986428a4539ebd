/*
 * Checks MessengerModule's start-up under Robolectric. The component onCreate builds is the one
 * the host reaches the module through. A database made under one local storage key is replaced by
 * a fresh one once that key is gone before the next start.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.LocalStorageKeyHelper;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.dao.database.EncryptedDatabase;

@RunWith(RobolectricTestRunner.class)
public class MessengerModuleTest {

    @Test
    public void onCreateBuildsTheComponentTheHostReachesTheModuleThrough() {
        final LibComponent component = TestHost.startMessenger();

        // The returned component and the singleton's are the same object, so callers of either see
        // one set of settings and one database.
        assertSame(component, MessengerModule.INSTANCE.getLibComponent());
        assertNotNull(component.getMessengerSettings());
        assertNotNull(component.getProtocolProvider().get());
        // The settings entry point gives the host an explicit intent naming
        // LibPreferencesActivity.
        final Intent settings = MessengerModule.INSTANCE.getSettings().getIntentToSettingsActivity(RuntimeEnvironment.getApplication());
        assertEquals(LibPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(MessengerModule.INSTANCE.getFragments().getMainFragment(null) instanceof MessengerModuleFragment);
    }

    @Test
    public void aStartWithAnotherDatabaseKeyDropsTheDatabaseItCannotOpenAndMakesANewOne() {
        // These are the preferences CryptoHelper keeps the local storage key in, as the removal
        // below shows.
        final SharedPreferences raw = RuntimeEnvironment.getApplication().getSharedPreferences("free_messenger", Context.MODE_PRIVATE);
        final EncryptedDatabase made = (EncryptedDatabase) LocalStorageKeyHelper.getWritableDatabase(new CryptoHelper(raw),
                new Database(RuntimeEnvironment.getApplication()));
        final Profile profile = new Profile();
        profile.setJid("alice@localhost");
        // The profile is written straight through a DAO session on the encrypted file, so its
        // absence after the restart shows the old file was not read.
        new DaoMaster(new SQLiteDatabase.Encrypted(made.getSQLiteDatabase())).newSession().getProfileDao().insert(profile);
        // the local storage key, which the database key is derived from, is lost
        raw.edit().remove(CryptoHelper.PREF_LOCAL_STORAGE_KEY).commit();

        final LibComponent component = TestHost.startMessenger();

        // The old profile is gone, and storing the same jid afterwards works, so the new database
        // is usable.
        assertNull(component.getDatabaseConnection().loadProfileByJid("alice@localhost"));
        TestHost.signIn(component);
        assertNotNull(component.getDatabaseConnection().loadProfileByJid("alice@localhost"));
    }
}
