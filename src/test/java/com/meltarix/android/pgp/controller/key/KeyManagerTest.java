/*
 * Tests KeyManager on a Robolectric key store. The first test imports the account's own secret
 * ring and bob's public ring, then reads both back through the ring, user and subkey CursorLoaders
 * and the two adapters' row views. It then removes bob's ring and checks the changelog row that
 * removal leaves. The second test checks that removeAllKeys deletes the account's key folder. Each
 * test builds its context with PgpTestKeys.appWithKeyStore and uses its own account id, 7 and 8.
 */
package com.meltarix.android.pgp.controller.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.R;
import com.meltarix.android.pgp.adapter.SubkeysAdapter;
import com.meltarix.android.pgp.adapter.UserIdsAdapter;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.openpgp.PGPSecretKeyRing;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

    @Test
    public void importedRingsReadBackAndDeletingAPublicRingIsLogged() throws Exception {
        Context context = PgpTestKeys.appWithKeyStore();
        KeyManager keyManager = KeyManager.fromAccountId(7);
        // The assertions below expect this own ring in the first cursor row, with a type
        // containing "private", and the public ring in the second row.
        keyManager.importMyOwnKeyRing(context, PgpTestKeys.generate("Alice Example <alice@example.com>", "alice-pass"));
        PGPSecretKeyRing bob = PgpTestKeys.generate("Bob Builder <Bob@Example.com>", "bob-pass");
        // Only the public part of bob is imported, as armored bytes through the stream path, with
        // false as importStream's third argument.
        keyManager.importStream(context, new ByteArrayInputStream(PgpTestKeys.armored(PgpTestKeys.publicRing(bob))), false);
        // Bob's master-key fingerprint is compared with the ring cursor's fingerprint column and
        // later selects bob's changelog row.
        String bobFingerprint = PGPKeyRingWrapper.wrap(bob).getMasterKey().getFingerprintEncoded();

        // loadInBackground is called directly on the test thread, so the query runs at once
        // without a LoaderManager.
        Cursor rings = ((CursorLoader) keyManager.getKeyRingLoader(context)).loadInBackground();
        assertEquals(2, rings.getCount());
        rings.moveToFirst();
        assertTrue(rings.getString(rings.getColumnIndex("type")).contains("private"));
        assertEquals("alice@example.com", rings.getString(rings.getColumnIndex("user_email")));
        rings.moveToNext();
        assertEquals("public", rings.getString(rings.getColumnIndex("type")));
        assertEquals(bobFingerprint, rings.getString(rings.getColumnIndex("fingerprint")));
        // This key_ring_id is the value the users loader, the subkeys loader and the removal all
        // take.
        long bobRingId = rings.getLong(rings.getColumnIndex("key_ring_id"));
        rings.close();

        FrameLayout parent = new FrameLayout(context);
        // getView with a null convertView inflates and binds a fresh row for position 0.
        UserIdsAdapter users = new UserIdsAdapter(context, ((CursorLoader) keyManager.getUsersLoader(context, bobRingId)).loadInBackground());
        assertEquals(1, users.getCount());
        TextView email = (TextView) users.getView(0, null, parent).findViewById(R.id.key_users_email);
        assertEquals("bob@example.com", email.getText().toString());

        Cursor subkeys = ((CursorLoader) keyManager.getSubkeysLoader(context, bobRingId)).loadInBackground();
        // The generated ring holds two keys, and the row at position 1 is the second one, whose
        // capabilities view shows "e".
        assertEquals(2, subkeys.getCount());
        SubkeysAdapter subkeysAdapter = new SubkeysAdapter(context, subkeys);
        TextView capabilities = (TextView) subkeysAdapter.getView(1, null, parent).findViewById(R.id.keyring_item_capabilities);
        assertEquals("e", capabilities.getText().toString());

        // After removal, the ring count drops from 2 to 1, and a changelog row keyed by account 7
        // and bob's fingerprint must exist.
        keyManager.removeKeyRingByKeyRingId(context, bobRingId);

        Cursor left = ((CursorLoader) keyManager.getKeyRingLoader(context)).loadInBackground();
        assertEquals(1, left.getCount());
        left.close();
        Cursor changelog = PGPProviderClient.getChangelogRow(context, 7, bobFingerprint);
        assertTrue(changelog.moveToFirst());
        // The operation and executed columns of that row are both expected to be 1.
        assertEquals(1, changelog.getInt(changelog.getColumnIndex("operation")));
        assertEquals(1, changelog.getInt(changelog.getColumnIndex("executed")));
        changelog.close();
        // A removal leaves the changelog dirty, which KeySync later uploads.
        assertTrue(keyManager.isChangelogDirty(context));
    }

    @Test
    public void removingAllKeysOfAnAccountDeletesItsKeyFiles() throws Exception {
        Context context = PgpTestKeys.appWithKeyStore();
        KeyManager keyManager = KeyManager.fromAccountId(8);
        keyManager.importMyOwnKeyRing(context, PgpTestKeys.generate("Alice Example <alice@example.com>", "alice-pass"));
        File keysFolder = keyManager.getKeysFolder(context);
        // The import wrote at least one file into the account's keys folder.
        assertTrue(keysFolder.list().length > 0);

        keyManager.removeAllKeys(context);
        // removeAllKeys deletes the folder itself, not only the files in it.
        assertFalse(keysFolder.exists());
    }
}
