/*
 * Records local keyring changes as executed changelog rows for later upload, with timestamps in
 * whole seconds.
 */
package com.meltarix.android.pgp.controller.key;

import android.content.Context;
import android.text.TextUtils;

import com.meltarix.android.pgp.db.PGPProviderClient;

public class LocalChangelogWriter {

    /**
     * The fingerprint is looked up from the keyring id, because the row is keyed by fingerprint.
     * An empty result throws before anything is written, and the per-fingerprint ETag row is
     * removed after the delete row is saved.
     */
    public static void saveDeletedKey(Context context, long accountId, long keyRingId) throws IllegalArgumentException {
        String fingerprint = PGPProviderClient.getFingerprintByKeyRingId(context, keyRingId);

        if (TextUtils.isEmpty(fingerprint)) {
            throw new IllegalArgumentException("Cannot get enough information to create changelog entry");
        }

        // operation 1 = delete
        PGPProviderClient.saveKeyringToChangelog(context, accountId, fingerprint, 1, System.currentTimeMillis() / 1000, null, true);
        PGPProviderClient.removeEntryFromKeyETagsTableByFingerprint(context, fingerprint, accountId);
    }

    /**
     * No lookup or file path is needed here. Timestamps are milliseconds divided by 1000 with
     * integer division, so 12345 ms gives 12.
     */
    public static void saveInsertedKey(Context context, long accountId, final String fingerprint) {

        // operation 0 = insert
        PGPProviderClient.saveKeyringToChangelog(context, accountId, fingerprint, 0, System.currentTimeMillis() / 1000, null, true);
    }
}
