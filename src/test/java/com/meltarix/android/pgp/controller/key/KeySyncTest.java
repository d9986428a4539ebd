/*
 * Runs KeySync.performSync for account 5 three times against a keyring sync service on the local
 * test server. Between the first and second rounds, a TrinityPGPKeyringSyncServiceController built
 * with 6 as its last argument acts as a second device. Round one uploads the dirty changelog and
 * stores an ETag. The second device then reads that changelog, swaps bob's insert for carol's
 * insert plus bob's deletion, and puts it back, receiving a new server ETag. Round two must adopt
 * that ETag and the ring changes, and round three must leave both untouched.
 */
package com.meltarix.android.pgp.controller.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.trinity.TrinityPGPKeyringSyncServiceController;
import com.meltarix.android.pgp.trinity.rest.KeySyncETagManager;
import com.meltarix.android.pgp.trinity.rest.data.TrinityPGPKeyRingSync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.openpgp.PGPSecretKeyRing;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KeySyncTest {

    /**
     * EMAIL is the own key's user id address and the account email passed to every sync. PASS is
     * that key's passphrase, which also goes as a char array to getChangelog and putChangelog.
     */
    private static final String EMAIL = "dora@localhost";
    private static final String PASS = "dora-pass";

    @Test
    public void dirtyChangelogIsUploadedServerChangesArriveAndNotModifiedChangesNothing() throws Exception {
        Context context = PgpTestKeys.appWithKeyStore();
        // The nanoTime suffix makes the service path unique for each run, so no earlier run's
        // settings or changelog sit under it.
        String serviceUri = StandInServer.baseUrl() + "/pgp/sync" + System.nanoTime();
        // Keyring sync is switched on in the service settings before any sync runs.
        PgpTestKeys.call("PUT", serviceUri + "/settings", null, "{\"keyringSyncActive\":true}".getBytes(StandardCharsets.UTF_8), null);
        KeyManager keyManager = KeyManager.fromAccountId(5);
        keyManager.importMyOwnKeyRing(context, PgpTestKeys.generate("Dora <" + EMAIL + ">", PASS));
        PGPSecretKeyRing bob = PgpTestKeys.generate("Bob <bob@example.com>", "bob-pass");
        // Importing bob's public ring marks the changelog dirty, which gives the first sync
        // something to upload.
        keyManager.importKeyRing(context, PGPKeyRingWrapper.wrap(PgpTestKeys.publicRing(bob)));
        // The fingerprint is lower-cased with Locale.US because the changelog maps are keyed in
        // lower case, as the containsKey check below relies on.
        String bobFingerprint = PGPKeyRingWrapper.wrap(bob).getMasterKey().getFingerprintEncoded().toLowerCase(Locale.US);

        // first sync: the keyring safe is empty (410), so the dirty changelog is uploaded
        KeySync keySync = new KeySync();
        // The arguments are the account id 5, the passphrase, the XUI value, the account email and
        // the files directory as the working folder.
        keySync.performSync(context, serviceUri, keyManager, 5, PASS, PgpTestKeys.XUI, EMAIL, context.getFilesDir());
        // A successful upload clears the dirty flag and stores the server's ETag for account 5.
        assertFalse(keyManager.isChangelogDirty(context));
        assertNotNull(KeySyncETagManager.getETag(context, 5));

        // another device of the account reads the keyring, then adds Carol's key and deletes Bob's
        TrinityPGPKeyringSyncServiceController otherDevice = new TrinityPGPKeyringSyncServiceController(context,
                serviceUri, PgpTestKeys.XUI, keyManager, new CryptoManager(), EMAIL, 6);
        // The pair's first value is handed back to putChangelog, and the second is the decoded
        // changelog.
        Pair<String, TrinityPGPKeyRingSync> uploaded = otherDevice.getChangelog(PASS.toCharArray());
        TrinityPGPKeyRingSync changelog = uploaded.second;
        assertTrue(changelog.getInsertedKeys().containsKey(bobFingerprint));
        PGPSecretKeyRing carol = PgpTestKeys.generate("Carol <carol@example.com>", "carol-pass");
        // The timestamp is in seconds, ten ahead of the current time; for example, a current time
        // of 1000000 ms gives 1000 + 10 = 1010.
        long later = System.currentTimeMillis() / 1000 + 10;
        TrinityPGPKeyRingSync.InsertedKey carolKey = new TrinityPGPKeyRingSync.InsertedKey();
        carolKey.setArmoredKeyBlock(new String(PgpTestKeys.armored(PgpTestKeys.publicRing(carol)), StandardCharsets.UTF_8));
        carolKey.setTimeStamp(later);
        // Bob's fingerprint moves from the inserted map to the deleted map, and carol's armored
        // public ring is inserted under her lower-cased fingerprint.
        changelog.getInsertedKeys().remove(bobFingerprint);
        changelog.getInsertedKeys().put(PGPKeyRingWrapper.wrap(carol).getMasterKey().getFingerprintEncoded().toLowerCase(Locale.US), carolKey);
        TrinityPGPKeyRingSync.DeletedKey bobDeleted = new TrinityPGPKeyRingSync.DeletedKey();
        bobDeleted.setTimeStamp(later);
        changelog.getDeletedKeys().put(bobFingerprint, bobDeleted);
        File json = new File(context.getCacheDir(), "changelog.json");
        // Jackson writes the edited changelog to a cache file, which putChangelog sends.
        // putChangelog returns the ETag the server assigned.
        new ObjectMapper().writeValue(json, changelog);
        String serverETag = otherDevice.putChangelog(uploaded.first, json, PASS.toCharArray());

        // second sync: the changes reach the local store
        keySync.performSync(context, serviceUri, keyManager, 5, PASS, PgpTestKeys.XUI, EMAIL, context.getFilesDir());
        // The second sync must store exactly the other device's ETag and end with only the own
        // ring and carol's ring, so bob's ring is gone.
        assertEquals(serverETag, KeySyncETagManager.getETag(context, 5));
        assertEquals(setOf(EMAIL, "carol@example.com"), ringEmails(context, keyManager));

        // third sync: 304, nothing changes
        keySync.performSync(context, serviceUri, keyManager, 5, PASS, PgpTestKeys.XUI, EMAIL, context.getFilesDir());
        // On the third sync neither the ETag nor the ring set changes.
        assertEquals(serverETag, KeySyncETagManager.getETag(context, 5));
        assertEquals(setOf(EMAIL, "carol@example.com"), ringEmails(context, keyManager));
    }

    /**
     * Collects the user_email of every ring into a set, so row order and repeated addresses do not
     * affect the comparison.
     */
    private static Set<String> ringEmails(Context context, KeyManager keyManager) {
        Set<String> emails = new HashSet<>();
        try (Cursor rings = ((CursorLoader) keyManager.getKeyRingLoader(context)).loadInBackground()) {
            while (rings.moveToNext()) {
                emails.add(rings.getString(rings.getColumnIndex("user_email")));
            }
        }
        return emails;
    }

    /**
     * Builds a HashSet from the given values, which is used for order-free equality with
     * ringEmails.
     */
    private static Set<String> setOf(String... values) {
        return new HashSet<>(java.util.Arrays.asList(values));
    }
}
