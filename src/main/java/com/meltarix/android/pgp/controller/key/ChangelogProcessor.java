/*
 * Replays one account's pending keyring changelog rows onto that account's KeyManager. process
 * walks the unexecuted rows from PGPProviderClient: an insert row imports the keyring file at its
 * stored path, and a delete row removes the public keyring with the row's fingerprint. A row is
 * marked executed only after its operation succeeds; if the operation fails, the row is removed
 * instead. Any other operation value throws, ending the run, and the cursor is closed either way.
 */
package com.meltarix.android.pgp.controller.key;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ChangelogProcessor {
    private static final String LOGTAG = ChangelogProcessor.class.getSimpleName();
    /**
     * Obtained for the same account id used to query the changelog, so rows and keys belong to one
     * account.
     */
    private final KeyManager keyManager;
    private final long accountId;

    public ChangelogProcessor(long accountId) {
        this.keyManager = KeyManager.fromAccountId(accountId);
        this.accountId = accountId;
    }

    public void process(Context context) {
        // May be null; the loop condition then skips processing entirely.
        Cursor c = PGPProviderClient.getUnexecutedChangelogRows(context, accountId);

        try {
            while (c != null && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("_id"));
                int operation = c.getInt(c.getColumnIndex("operation"));
                String fingerprint = c.getString(c.getColumnIndex("fingerprint"));

                switch (operation) {
                    // insert
                    case 0:
                        FileInputStream fileInputStream = null;

                        try {
                            String keyringPath = c.getString(c.getColumnIndex("keyring_uri"));
                            File keyringFile = new File(keyringPath);
                            fileInputStream = new FileInputStream(keyringFile);
                            keyManager.importStream(context, fileInputStream, false);
                            // Marking comes after the import, so a row is never recorded as
                            // executed unless its keyring actually loaded.
                            PGPProviderClient.setKeyringEntryToExecuted(context, id);
                        } catch (PrettyGoodException | IOException e) {
                            String msg = "Failure during processing changelog's insert operation. "
                                    + "Deleting changelog's entry";
                            Log.w(LOGTAG, msg, e);
                            // A failed insert row is deleted rather than left pending, so it is
                            // not retried on the next run.
                            PGPProviderClient.removeChangelogEntry(context, id);
                        } finally {
                            Io.closeQuietly(fileInputStream);
                        }
                        break;
                    // delete
                    case 1:
                        try {
                            // A PrettyGoodException here is logged as an attempt to delete a
                            // private key and, like a failed insert, removes the row.
                            keyManager.removePublicKeyRingByFingerprint(context, fingerprint);
                            PGPProviderClient.setKeyringEntryToExecuted(context, id);
                        } catch (PrettyGoodException e) {
                            Log.e(LOGTAG, "Trying to delete private key. Deleting changelog's entry", e);
                            PGPProviderClient.removeChangelogEntry(context, id);
                        }
                        break;
                    default:
                        // The exception escapes the loop, leaving later rows unprocessed; the
                        // finally block still closes the cursor.
                        throw new IllegalStateException("wrong operation in the database");
                }
            }
        } finally {
            Io.closeQuietly(c);
        }
    }
}
