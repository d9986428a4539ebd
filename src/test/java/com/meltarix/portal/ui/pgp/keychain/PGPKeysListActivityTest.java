/*
 * Tests the PGP key list screen of an account. The first test enables keyring sync for a fresh
 * user on the StandInServer, imports the user's own key and another person's public key, and turns
 * PGP and key sync on. It then opens the list through the account settings, gives the passphrase
 * so that the keyring syncs to the server, shares the public key, and deletes the other person's
 * key from its details screen. The second test publishes a friend's public key in the public
 * directory, opens the key search dialog, recreates the activity as a rotation does, and searches
 * from the restored dialog. The h1600dp qualifier gives a tall screen.
 */
package com.meltarix.portal.ui.pgp.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import standin.StandInServer;

/** The keys of an account with PGP set up, as a person manages them from the account settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "h1600dp")
public class PGPKeysListActivityTest {

    @Test
    public void ownAndOtherKeysAreListedSyncedSharedAndAnOtherKeyIsDeleted() throws Exception {
        String me = MailJobs.newUser();
        // The email is URL-encoded so it can be used as a path segment of the per-user PGP
        // endpoints.
        String pgp = "/pgp/" + URLEncoder.encode(me, "UTF-8");
        StandInServer.request("PUT", pgp + "/settings", "application/json", "{\"keyringSyncActive\":true}", "X-UI-APP", "test");
        PgpTestKeys.appWithKeyStore();
        HostActivity host = MailJobs.logIn(me);
        // what the set up leaves: the own key, PGP and the keyring sync on; and a key of someone else
        long accountId = host.getAccountId();
        KeyManager keys = KeyManager.fromAccountId(accountId);
        // The own key ring is generated with the passphrase "my-pass", which is typed into the
        // passphrase dialog further down.
        keys.importMyOwnKeyRing(host, PgpTestKeys.generate("Me <" + me + ">", "my-pass"));
        // Only the public ring of Bob's generated key is imported, as someone else's key.
        keys.importKeyRing(host, PGPKeyRingWrapper.wrap(PgpTestKeys.publicRing(PgpTestKeys.generate("Bob <bob@example.com>", "bob-pass"))));
        MailProviderClient.setAccountPGPEnabled(accountId, true);
        MailProviderClient.setAccountPGPKeySyncEnabled(accountId, true);

        Interactions.startAccountSettings(host, Preferences.getPreferences(host).getAccount(accountId));
        Activity settings = MailJobs.next(host);
        ((PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .scrollToPreference("account_security_list_keys");
        // Lets the scroll and layout finish, so the "list keys" row exists when it is tapped.
        MailJobs.settle();
        MailJobs.tap(settings.getWindow().getDecorView(), settings.getString(R.string.pref_security_list_keys));
        Activity list = MailJobs.next(settings);
        View screen = list.getWindow().getDecorView();
        MailJobs.waitFor(screen, "bob@example.com");
        assertTrue(MailJobs.texts(screen).contains(me));

        // the changed keyring is synced from the screen once the passphrase is given
        Dialog passphrase = ShadowDialog.getLatestDialog();
        ((EditText) passphrase.findViewById(R.id.edt_password)).setText("my-pass");
        // "my-pass" unlocks the own key, so the dialog is confirmed and the sync can start.
        MailJobs.tap(passphrase.getWindow().getDecorView(), list.getString(R.string.ok));
        // Waits until the key manager no longer reports a dirty changelog, i.e. until the sync has
        // run.
        MailJobs.waitFor(() -> !keys.isChangelogDirty(list));
        // A 200 for the keyring safe shows that the sync uploaded the keyring to the server.
        assertEquals(200, PgpTestKeys.call("GET", StandInServer.baseUrl() + pgp + "/safes/keyring", null, null, null));

        // The share action opens a chooser whose texts include the exported file name
        // public_key.asc.
        list.findViewById(R.id.keyring_item_share).performClick();
        Activity share = MailJobs.next(list);
        assertTrue(MailJobs.texts(share.getWindow().getDecorView()).contains("public_key.asc"));

        MailJobs.tap(screen, "bob@example.com");
        // The details screen is started for a result; the test starts it by hand here and hands
        // its result back to the list further down.
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        Activity details = MailJobs.start(open.intent);
        MailJobs.waitFor(details.getWindow().getDecorView(), "Bob");
        shadowOf(details).clickMenuItem(R.id.delete);
        MailJobs.settle();
        // Confirms the delete dialog with "yes", which finishes the details screen.
        MailJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), details.getString(R.string.dialog_yes));
        assertTrue(details.isFinishing());
        // Passes the details screen's result code back to the list, so that the list reloads
        // without Bob's key while the own key remains.
        shadowOf(list).receiveResult(open.intent, shadowOf(details).getResultCode(), null);
        MailJobs.waitFor(() -> MailJobs.find(screen, "bob@example.com") == null);
        assertTrue(MailJobs.texts(screen).contains(me));
    }

    @Test
    public void aKeyIsFoundInThePublicDirectoryFromTheSearchDialogAfterARotation() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        // Publishes the friend's armored public key in the global directory, where the search
        // dialog looks it up by email.
        PgpTestKeys.call("PUT", StandInServer.baseUrl() + "/pgpdirectory/directories/global/publickeys?email=" + friend, null,
                PgpTestKeys.armored(PgpTestKeys.publicRing(PgpTestKeys.generate("Friend <" + friend + ">", "friend-pass"))), null);
        PgpTestKeys.appWithKeyStore();
        HostActivity host = MailJobs.logIn(me);
        // Builds the list directly with the account id extra; setup() runs the activity up to
        // resumed.
        ActivityController<PGPKeysListActivity> list = Robolectric.buildActivity(PGPKeysListActivity.class, new Intent(host,
                PGPKeysListActivity.class).putExtra(PGPKeysListActivity.ACCOUNTID_KEY, host.getAccountId())).setup();
        PublicKeySearchDialogFragment.newInstance(host.getAccountId(), KeyManager.fromAccountId(host.getAccountId()))
                .show(list.get().getSupportFragmentManager(), PublicKeySearchDialogFragment.TAG);
        MailJobs.settle();

        // recreate() destroys and rebuilds the activity as a rotation does; the shown dialog
        // fragment is restored with it.
        Activity rotated = list.recreate().get();
        MailJobs.settle();
        // The latest dialog is the restored search dialog, so the search is typed into it and not
        // into the one shown before the rotation.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.key_search_edittext)).setText(friend);
        MailJobs.tap(search.getWindow().getDecorView(), rotated.getString(R.string.ok));
        // The search succeeded once a different dialog is showing and lists the friend's email.
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog().isShowing()
                && MailJobs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), friend) != null);
    }
}
