/*
 * Keeps the device's key changelog in step with a remote keyring sync service. performSync
 * downloads the remote changelog and stores each inserted key as a temp file plus a changelog row
 * through saveToDb. It then lets ChangelogProcessor apply the rows, records the response ETag and
 * clears the temp folder. If the key manager reports a dirty local changelog, readFromDB rebuilds
 * a changelog object from executed rows, and upsyncFromChangelog writes it to JSON and uploads it
 * with the stored ETag. The per-account temp folder and the stored ETag are the state these steps
 * share.
 */
package com.meltarix.android.pgp.controller.key;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.trinity.TrinityPGPKeyringSyncServiceController;
import com.meltarix.android.pgp.trinity.rest.KeySyncETagManager;
import com.meltarix.android.pgp.trinity.rest.data.TrinityPGPKeyRingSync;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class KeySync {

    private static final String LOGTAG = KeySync.class.getSimpleName();


    /**
     * Inserted keys are stored before deleted ones, so an IOException while writing a key's temp
     * file stops the method before any deleted key is saved.
     */
    public void saveToDb(Context context, TrinityPGPKeyRingSync changelog, long accountId) throws IOException {

        Map<String, TrinityPGPKeyRingSync.InsertedKey> insertedKeys = changelog.getInsertedKeys();
        processInsertedKeys(insertedKeys, context, accountId);

        Map<String, TrinityPGPKeyRingSync.DeletedKey> deletedKeys = changelog.getDeletedKeys();
        processDeletedKeys(deletedKeys, context, accountId);

    }

    /**
     * Each armored key is written to its own temp file first so its changelog row can carry that
     * file's path; fingerprints are stored exactly as the map gives them, with no lowercasing
     * here.
     */
    private void processInsertedKeys(Map<String, TrinityPGPKeyRingSync.InsertedKey> insertedKeyMap, Context context, long accountId) throws IOException {
        Log.d(LOGTAG, "started inserting of inserted keys");
        for (Map.Entry<String, TrinityPGPKeyRingSync.InsertedKey> entry : insertedKeyMap.entrySet()) {
            String fingerprint = entry.getKey();
            TrinityPGPKeyRingSync.InsertedKey value = entry.getValue();

            String path = saveKeyToTempFile(context, value.getArmoredKeyBlock(), fingerprint, accountId);

            // operation 0 = insert
            PGPProviderClient.saveKeyringToChangelog(context, accountId, fingerprint, 0, value.getTimeStamp(), path);
        }
    }

    /**
     * Every row must already be executed, or the whole export fails with PrettyGoodException. For
     * each lowercased fingerprint at most one insert and one delete entry are kept, and one
     * fingerprint may appear in both maps. A null cursor gives an empty changelog.
     */
    public TrinityPGPKeyRingSync readFromDB(Context context, long accountId) throws PrettyGoodException {
        Cursor changelogCursor = PGPProviderClient.getChangelog(context, accountId);
        try {

            Map<String, TrinityPGPKeyRingSync.DeletedKey> deletedKeys = new HashMap<>();
            Map<String, TrinityPGPKeyRingSync.InsertedKey> insertedKeys = new HashMap<>();

            while (changelogCursor != null && changelogCursor.moveToNext()) {
                String fingerPrint = changelogCursor.getString(changelogCursor.getColumnIndex("fingerprint"));
                long timestamp = changelogCursor.getLong(changelogCursor.getColumnIndex("timestamp"));
                int operation = changelogCursor.getInt(changelogCursor.getColumnIndex("operation"));
                int id = changelogCursor.getInt(changelogCursor.getColumnIndex("_id"));
                boolean isExecuted = (changelogCursor.getInt(changelogCursor.getColumnIndex("executed")) != 0);
                if (isExecuted) {
                    switch (operation) {
                        case 0: // insert
                            // Only a strictly newer stored entry wins. Example: a row for "AB12"
                            // at 100 and then a row for "ab12" at 90 both map to "ab12"; since 100
                            // > 90 the break leaves the switch and 100 stays. An equal timestamp
                            // would replace the stored entry.
                            if (insertedKeys.containsKey(fingerPrint.toLowerCase(Locale.US))) {
                                if (insertedKeys.get(fingerPrint.toLowerCase(Locale.US)).getTimeStamp() > timestamp) {
                                    break;
                                }
                            }
                            TrinityPGPKeyRingSync.InsertedKey insertedKey = new TrinityPGPKeyRingSync.InsertedKey();
                            insertedKey.setTimeStamp(timestamp);

                            FileInputStream fileInputStream = null;
                            try {
                                // The key text comes from the stored key file for this
                                // fingerprint, not from the temp path saved when the row was
                                // written.
                                fileInputStream = PGPProviderClient.getPgpKeyFile(context, accountId, fingerPrint);
                                if (fileInputStream == null) {
                                    throw new IOException("fileInputStream is null");
                                }
                                String armoredKeyBlock = IOUtils.toString(fileInputStream);
                                insertedKey.setArmoredKeyBlock(armoredKeyBlock);

                                insertedKeys.put(fingerPrint.toLowerCase(Locale.US), insertedKey);
                            } catch (IOException e) {
                                // A key that can't be read is dropped: its changelog row is
                                // removed by id, and the loop goes on with the next row.
                                Log.e(LOGTAG, "failed to read armored key from file", e);
                                PGPProviderClient.removeChangelogEntry(context, id);
                            } finally {
                                Io.closeQuietly(fileInputStream);
                            }
                            break;
                        case 1: // delete
                            if (deletedKeys.containsKey(fingerPrint.toLowerCase(Locale.US))) {
                                if (deletedKeys.get(fingerPrint.toLowerCase(Locale.US)).getTimeStamp() > timestamp) {
                                    break;
                                }
                            }
                            TrinityPGPKeyRingSync.DeletedKey deletedKey = new TrinityPGPKeyRingSync.DeletedKey();

                            deletedKey.setTimeStamp(timestamp);
                            deletedKeys.put(fingerPrint.toLowerCase(Locale.US), deletedKey);
                            break;
                        default:
                            // An unknown operation code aborts the whole export with no result.
                            throw new IllegalStateException("wrong operation for key found");

                    }
                } else {
                    throw new PrettyGoodException("Trying to export changelog table before processing");
                }

            }

            TrinityPGPKeyRingSync trinityPGPKeyRingSync = new TrinityPGPKeyRingSync();
            trinityPGPKeyRingSync.setDeletedKeys(deletedKeys);
            trinityPGPKeyRingSync.setInsertedKeys(insertedKeys);
            return trinityPGPKeyRingSync;
        } finally {
            Io.closeQuietly(changelogCursor);
        }
    }

    /**
     * Deleted keys need no file, only the fingerprint and timestamp taken from the map.
     */
    private void processDeletedKeys(Map<String, TrinityPGPKeyRingSync.DeletedKey> deletedKeyMap, Context context, long accountId) {
        Log.d(LOGTAG, "started inserting of deleted keys to db");
        for (Map.Entry<String, TrinityPGPKeyRingSync.DeletedKey> entry : deletedKeyMap.entrySet()) {
            String fingerprint = entry.getKey();
            TrinityPGPKeyRingSync.DeletedKey value = entry.getValue();

            PGPProviderClient.saveDeletedKeyringToChangelog(context, accountId, fingerprint, value.getTimeStamp());

        }
    }

    /**
     * The folder is filesDir/tmp_keys/<accountId>. The result of mkdirs is ignored, so an existing
     * folder is fine, and a failure only shows when a file is later created inside it.
     */
    File getTmpKeysFolder(Context context, String accountId) {
        File filesDir = context.getFilesDir();
        File tmpdir = new File(filesDir, "tmp_keys");
        File tmpAccountDir = new File(tmpdir, accountId);
        tmpAccountDir.mkdirs();
        return tmpAccountDir;
    }

    protected String saveKeyToTempFile(Context context, String key, String fingerPrint, long accountId) throws IOException {
        FileOutputStream fos = null;

        // createTempFile puts a random part between the fingerprint prefix and ".asc", so saving
        // the same fingerprint twice gives two files. Java's createTempFile throws
        // IllegalArgumentException for a prefix shorter than three characters.
        File tmpFile = File.createTempFile(fingerPrint, ".asc", getTmpKeysFolder(context, String.valueOf(accountId)));
        try {
            fos = new FileOutputStream(tmpFile);

            fos.write(key.getBytes(Charset.forName("UTF-8")));
        } finally {
            Io.closeQuietly(fos);
        }

        return tmpFile.getAbsolutePath();
    }


    /**
     * No password is passed on, so if the local changelog is dirty after the download, performSync
     * throws PrettyGoodException with code 2.
     */
    public void checkIfSyncNeeded(Context context, String pgpServiceUri, KeyManager keyManager, long accountId, String xuiappHeader, String privateKeyEmail, File privateStorageDir) throws IOException, PrettyGoodException {
        performSync(context, pgpServiceUri, keyManager, accountId, null, xuiappHeader, privateKeyEmail, privateStorageDir);
    }

    public void performSync(Context context,
                            String pgpServiceUri, KeyManager keyManager, long accountId,
                            String keyPassword, String xuiappHeader, String privateKeyEmail, File privateStorageDir
    ) throws IOException, PrettyGoodException {
        // All three strings must be non-empty; the check fails before any network or crypto object
        // is created.
        if (TextUtils.isEmpty(pgpServiceUri)
                || TextUtils.isEmpty(xuiappHeader)
                || TextUtils.isEmpty(privateKeyEmail)) {
            throw new IllegalArgumentException();
        }

        CryptoManager cryptoManager = new CryptoManager();
        TrinityPGPKeyringSyncServiceController syncServiceController = new TrinityPGPKeyringSyncServiceController(context, pgpServiceUri, xuiappHeader, keyManager, cryptoManager, privateKeyEmail, accountId);

        try {
            // The password goes to the controller as a char array only when one was given,
            // otherwise as null.
            Pair<String, TrinityPGPKeyRingSync> responseETagToTrinityPGPKeyRingSync = syncServiceController.getChangelog(keyPassword == null ? null : keyPassword.toCharArray());
            String responseETag = responseETagToTrinityPGPKeyRingSync.first;
            TrinityPGPKeyRingSync changelog = responseETagToTrinityPGPKeyRingSync.second;

            saveToDb(context, changelog, accountId);
            ChangelogProcessor processor = new ChangelogProcessor(accountId);
            processor.process(context);
            // The ETag is written only after saving and processing succeed, so a failure there
            // keeps the old ETag and the next sync fetches the same changelog again. Temp files
            // are removed last.
            KeySyncETagManager.writeETag(context, accountId, responseETag);
            deleteAllTempFiles(context, accountId);
        } catch (RetrofitIOException e) {
            // A failure with no HTTP response becomes a plain IOException.
            if (e.getResponse() == null) {
                throw new IOException("Request did not work");
            }

            switch (e.getResponse().getStatus()) {
                // The 304 and 410 statuses are swallowed, so control still reaches the upload
                // check below; any other status is rethrown.
                case 304:
                    Log.d(LOGTAG, "http not modified");
                    break;
                case 410:
                    Log.w(LOGTAG, "Indicates that the keyring safe is not found. We must upload something");
                    break;
                default:
                    throw e;

            }
        }

        // check for dirty changelog
        if (keyManager.isChangelogDirty(context)) {
            if (keyPassword == null) {
                throw new PrettyGoodException("No password", 2);
            }
            // The dirty flag is cleared only when the upload returns true, so a refused upload is
            // retried on a later run.
            if (upsyncFromChangelog(context, accountId, keyPassword, privateStorageDir, syncServiceController)) {
                keyManager.cleanChangelogDirty(context);
            }
        }
    }

    /**
     * Returns true once the upload succeeded and the new ETag was stored. It returns false on 409,
     * 410 or 412 and leaves the old ETag. A 413 or a missing response becomes an IOException, and
     * other statuses are rethrown.
     */
    private boolean upsyncFromChangelog(Context context, long accountId, String keyPassword, File privateStorageDir, TrinityPGPKeyringSyncServiceController syncServiceController) throws IOException, PrettyGoodException {
        TrinityPGPKeyRingSync trinityPGPKeyRingSync = readFromDB(context, accountId);

        // The JSON file has a fixed name in private storage and is removed in the finally block
        // whatever the outcome. readFromDB runs first, so its exception leaves no file behind.
        File changelogFile = new File(privateStorageDir, "tmpjson.tmp");
        changelogFile.createNewFile();
        new ObjectMapper().writeValue(changelogFile, trinityPGPKeyRingSync);

        // The ETag from the last download or upload is sent with the upload; a 412 reply means the
        // server's changelog no longer matches it.
        String eTag = KeySyncETagManager.getETag(context, accountId);
        try {
            String newEtag = syncServiceController.putChangelog(eTag, changelogFile, keyPassword.toCharArray());
            KeySyncETagManager.writeETag(context, accountId, newEtag);
            return true;
        } catch (RetrofitIOException e) {
            if (e.getResponse() == null) {
                throw new IOException("Request did not work");
            }

            switch (e.getResponse().getStatus()) {
                case 409:
                    Log.e(LOGTAG, "Indicates that the keyring safe is disabled");
                    return false;
                case 410:
                    Log.e(LOGTAG, "Indicates that the keyring safe is not found");
                    return false;
                case 412:
                    Log.e(LOGTAG, "Indicates that ETag precondition failed");
                    return false;
                case 413:
                    Log.e(LOGTAG, "Indicates that the keyring is too large");
                    throw new IOException("Changelog is too large");
                default:
                    throw e;

            }
        } finally {
            changelogFile.delete();
        }

    }

    /**
     * getTmpKeysFolder creates the folder if needed, so the check normally passes, and the folder
     * is deleted together with every key file in it.
     */
    public void deleteAllTempFiles(Context context, long accountId) throws IOException {
        File tmpKeysFolder = getTmpKeysFolder(context, String.valueOf(accountId));
        if (tmpKeysFolder.exists() && tmpKeysFolder.isDirectory()) {
            FileUtils.deleteDirectory(tmpKeysFolder);
        }
    }
}
