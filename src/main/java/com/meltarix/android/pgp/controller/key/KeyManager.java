/*
 * Per-account manager for OpenPGP key rings, built on SpongyCastle. Reads go through
 * PGPProviderClient, which returns a stream paired with a key id; the stream is parsed and the
 * matching public, secret or private key is picked out of it. Imports merge an incoming ring with
 * any ring already stored under the same master key id, check it for key id collisions, and
 * replace its database rows. The merged ring is written as an armored file in the account's keys
 * folder, and its rows are then inserted. After imports and deletions, purgeObsoleteKeys deletes
 * files in that folder that no database row still points to, which keeps the folder and the
 * provider in step. The account id, the on-disk folder and the changelog-dirty flag are the state
 * these methods share.
 */
package com.meltarix.android.pgp.controller.key;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingCollectionWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyWrapper;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * Methods to read and write keys from/to DB.
 */
public class KeyManager {

    private static final String LOGTAG = KeyManager.class.getSimpleName();

    /**
     * Account whose keys this instance handles. It scopes most provider calls and names the
     * per-account subfolder on disk.
     */
    private final long accountId;


    /**
     * Package-private; callers outside the package go through fromAccountId. accountId is assigned
     * before the provider scan so that the early return cannot leave it unset. The
     * BouncyCastleProvider is inserted at position 1, the most preferred, and only when no
     * instance is already registered.
     */
    KeyManager(final long accountId) {
        this.accountId = accountId;
        // register the BouncyCastle provider once
        for (Provider provider : Security.getProviders()) {
            if (provider instanceof BouncyCastleProvider) {
                return;
            }
        }
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }


    /**
     * Unwraps getPublicKey with includeInvalid false. It gives null when no key is found, and
     * passes on the PrettyGoodException raised when only an invalid key exists.
     */
    public PGPPublicKey getValidPublicKeyForEncryption(final Context context, final String fromEmail)
            throws IOException, PrettyGoodException {

        PGPKeyWrapper key = getPublicKey(context, fromEmail, false);
        return key != null ? key.getPublicKey() : null;
    }

    /**
     * Returns null for an empty email or a null context. The pair's first value is the key id to
     * look for inside the stream, and the stream is closed even if parsing throws. When the
     * provider gives no stream, hasInvalidPublicKey tells "no key at all" (null) apart from "a key
     * exists but is invalid" (exception).
     */
    public PGPKeyWrapper getPublicKey(final Context context, final String fromEmail, boolean includeInvalid)
            throws IOException, PrettyGoodException {

        PGPKeyWrapper readKey = null;
        if (!TextUtils.isEmpty(fromEmail) && context != null) {
            Pair<Long, ? extends InputStream> keyStreamPair;
            if (includeInvalid) {
                keyStreamPair = PGPProviderClient.getPublicKey(context, accountId, fromEmail);
            } else {
                keyStreamPair = PGPProviderClient.getValidPublicKeyForEncryption(context, accountId, fromEmail);
            }
            if (keyStreamPair != null) {
                try {
                    readKey = readPublicKey(keyStreamPair.first, keyStreamPair.second);
                } finally {
                    Io.closeQuietly(keyStreamPair.second);
                }
            } else if (PGPProviderClient.hasInvalidPublicKey(context, accountId, fromEmail)) {
                throw new PrettyGoodException("There's invalid public key", null);
            }
        }
        return readKey;
    }

    /**
     * Same lookup pattern as getPublicKey, but it parses secret key rings and makes no invalid-key
     * check, so "not found" always comes back as null.
     */
    public PGPSecretKey getValidSigningKey(final Context context, final String fromEmail) throws IOException, PrettyGoodException {
        PGPSecretKey secretKey = null;
        if (!TextUtils.isEmpty(fromEmail) && context != null) {
            Pair<Long, ? extends InputStream> keyStreamPair = PGPProviderClient.getValidSigningKey(context, accountId, fromEmail);
            if (keyStreamPair != null) {
                try {
                    secretKey = readSecretKey(keyStreamPair.first, keyStreamPair.second);
                } finally {
                    Io.closeQuietly(keyStreamPair.second);
                }
            }
        }
        return secretKey;
    }

    /**
     * Looks up by key id instead of email. The pair's first value, not the keyId argument, picks
     * the key out of the stream.
     */
    public PGPKeyWrapper getPublicKey(Context context, long keyId) throws IOException, PrettyGoodException {
        PGPKeyWrapper readKey = null;
        if (context != null) {
            Pair<Long, ? extends InputStream> keyStreamPair = PGPProviderClient.getPublicKey(context, accountId, keyId);
            if (keyStreamPair != null) {
                try {
                    readKey = readPublicKey(keyStreamPair.first, keyStreamPair.second);
                } finally {
                    Io.closeQuietly(keyStreamPair.second);
                }
            }
        }
        return readKey;
    }

    /**
     * Parses the whole stream as a ring collection and returns the key from the first ring whose
     * getKeyWrapperById matches, or null. The stream is left open; the caller owns it and closes
     * it.
     */
    public PGPKeyWrapper readPublicKey(long keyId, InputStream keyStream) throws IOException {

        PGPKeyRingCollectionWrapper coll = PGPKeyRingCollectionWrapper.read(keyStream);

        for (PGPKeyRingWrapper ring : coll.getKeyRings()) {
            PGPKeyWrapper read = ring.getKeyWrapperById(keyId);
            if (read != null) {
                return read;
            }
        }
        return null;
    }

    /**
     * Unlike readPublicKey, this matches only a ring's master key id. A subkey id therefore finds
     * nothing and returns null.
     */
    public PGPKeyRingWrapper readKeyRing(long keyId, InputStream keyStream) throws IOException {

        PGPKeyRingCollectionWrapper coll = PGPKeyRingCollectionWrapper.read(keyStream);

        for (PGPKeyRingWrapper ring : coll.getKeyRings()) {
            if (ring.getMasterKey().getKeyId() == keyId) {
                return ring;
            }
        }
        return null;
    }

    /**
     * Returns null when the provider has no stored private key for this id. A wrong password
     * surfaces from readPrivateKey as a PrettyGoodException.
     */
    public PGPPrivateKey getPrivateKey(Context context, long keyId, char[] password) throws IOException, PrettyGoodException {
        InputStream keyStream = PGPProviderClient.getPrivateKey(context, accountId, keyId);
        if (keyStream == null) {
            return null;
        }
        try {
            return readPrivateKey(keyStream, keyId, password);
        } finally {
            Io.closeQuietly(keyStream);
        }
    }

    /**
     * getDecoderStream accepts both armored and binary input. getSecretKey returns null when the
     * id is absent, and PGPException is wrapped so that callers see only IOException or
     * PrettyGoodException.
     */
    protected PGPSecretKey readSecretKey(long keyId, InputStream keyStream) throws IOException, PrettyGoodException {
        try {
            InputStream keyRingCollectionInputStream = PGPUtil.getDecoderStream(keyStream);
            PGPSecretKeyRingCollection keyRingCollection = new PGPSecretKeyRingCollection(
                    keyRingCollectionInputStream, new BcKeyFingerprintCalculator());
            return keyRingCollection.getSecretKey(keyId);

        } catch (PGPException ex) {
            throw new PrettyGoodException("Unable to read private key", ex);
        }
    }

    protected PGPPrivateKey readPrivateKey(InputStream keyStream, long keyId, char[] password) throws IOException, PrettyGoodException {
        try {
            InputStream keyRingCollectionInputStream = PGPUtil.getDecoderStream(keyStream);
            PGPSecretKeyRingCollection keyRingCollection = new PGPSecretKeyRingCollection(
                    keyRingCollectionInputStream, new BcKeyFingerprintCalculator());
            PGPSecretKey secretKey = keyRingCollection.getSecretKey(keyId);

            // This exception is unchecked and is thrown outside the PGPException catch, so callers
            // that catch only PrettyGoodException do not receive it.
            if (secretKey == null) {
                throw new IllegalArgumentException("Can't find private key in key ring.");
            }

            // The password-based decryptor is built from the supplied chars. extractPrivateKey
            // then uses it to decrypt the secret key material.
            PBESecretKeyDecryptor keyDecryptor = new BcPBESecretKeyDecryptorBuilder(
            new BcPGPDigestCalculatorProvider()).build(password);

            return secretKey.extractPrivateKey(keyDecryptor);
        } catch (PGPException e) {
            throw new PrettyGoodException("Unable to read private key", e);
        }
    }

    /**
     * The ETag cache entry is removed before the ring itself. Orphaned files are purged only when
     * at least one ring row was actually deleted. No changelog entry is written on this path.
     */
    public void removePublicKeyRingByFingerprint(final Context context, final String fingerprint) throws PrettyGoodException {
        // remove first ETag
        PGPProviderClient.removeEntryFromKeyETagsTableByFingerprint(context, fingerprint, this.accountId);
        // remove the key ring itself
        if (PGPProviderClient.removePublicKeyRingByFingerprint(context, accountId, fingerprint) > 0) {
            purgeObsoleteKeys(context);
        }
    }

    /**
     * The deletion is recorded in the changelog and the dirty flag is set first. An
     * IllegalArgumentException from either step is only logged, so the database removal still
     * runs.
     */
    public void removeKeyRingByKeyRingId(final Context context, final long keyRingId) {
        try {
            LocalChangelogWriter.saveDeletedKey(context, accountId, keyRingId);
            markChangelogDirty(context);
        } catch (IllegalArgumentException ex) {
            Log.w(LOGTAG, "Deletion of keyring was not written to changelog: ", ex);
        }
        if (PGPProviderClient.removeKeyRingByKeyRingId(context, keyRingId) > 0) {
            purgeObsoleteKeys(context);
        }
    }

    /**
     * Key files and the folder are deleted only when the provider reports removed rows; this
     * includes public_key.asc. Deleting the folder succeeds only if every file in it could be
     * deleted.
     */
    public void removeAllKeys(final Context context) {
        if (PGPProviderClient.removeAllKeys(context, this.accountId) > 0) {
            File keysFolder = getKeysFolder(context);
            File[] keyFiles = keysFolder.listFiles();
            if (keyFiles != null) {
                for (File keyFile : keyFiles) {
                    keyFile.delete();
                }
            }
            keysFolder.delete();
        }

        // remove all local changelog data
        if (PGPProviderClient.removeAllKeysFromChangelog(context, this.accountId) > 0) {
            KeySync keySync = new KeySync();
            try {
                keySync.deleteAllTempFiles(context, this.accountId);
            } catch (IOException e) {
                Log.w(LOGTAG, "Ignoring exception while deleting keys", e);
            }
        }
        PGPProviderClient.removeChangelogModified(context, this.accountId);

        // remove HTTP cache data
        PGPProviderClient.removeAllFromKeyETagsTable(context, this.accountId);
    }

    /**
     * An empty collection is rejected before anything is written. Each ring is imported with purge
     * off, and a single purge runs after the last ring.
     */
    public void importStream(final Context context, InputStream keyStream, boolean importSecretKeys)
            throws IOException, PrettyGoodException {

        PGPKeyRingCollectionWrapper coll = PGPKeyRingCollectionWrapper.read(keyStream);

        if (coll.getKeyRings().isEmpty()) {
            throw new PrettyGoodException("key import failed");
        }

        for (PGPKeyRingWrapper ring : coll.getKeyRings()) {
            // Delay purge obsolete keys, as we check collisions between all key rings.
            importKeyRing(context, ring, false, importSecretKeys);
        }
        // Purge obsolete keys after we import the entire key ring collection.
        purgeObsoleteKeys(context);
    }


    /**
     * Public single-ring import: it merges and purges but refuses to overwrite a stored secret
     * ring. The changelog entry uses the master key fingerprint and is written only if the import
     * did not throw.
     */
    public void importKeyRing(final Context context, PGPKeyRingWrapper ring)
            throws IOException, PrettyGoodException {

        importKeyRing(context, ring, true, false);
        LocalChangelogWriter.saveInsertedKey(context, accountId, ring.getMasterKey().getFingerprintEncoded());
        markChangelogDirty(context);
    }

    /**
     * A stored ring with the same master key id is merged into the incoming one. If the stored
     * data fails to parse with an IOException, the error is logged and the incoming ring alone
     * replaces it. The secret-ring PrettyGoodException is not caught here and propagates, but the
     * stream is still closed.
     */
    protected void importKeyRing(final Context context, PGPKeyRingWrapper ring, boolean purge, boolean importSecretKeys)
            throws IOException, PrettyGoodException {

        Pair<Long, ? extends InputStream> keyStreamPair = null;
        PGPKeyRingWrapper newRing = ring;
        try {
            PGPKeyRingWrapper oldRing;
            keyStreamPair = PGPProviderClient.getKeyRing(context, accountId, ring.getMasterKey().getKeyId());
            if (keyStreamPair != null) {
                oldRing = readKeyRing(ring.getMasterKey().getKeyId(), keyStreamPair.second);
                if (oldRing != null) {
                    if (!importSecretKeys && oldRing.isSecret()) {
                        throw new PrettyGoodException("trying to update a private key");
                    }
                    newRing = oldRing.mergeWith(ring);
                }
            }
        } catch (IOException ex) {
            Log.e(LOGTAG, "key from db is corrupted", ex);
        } finally {
            if (keyStreamPair != null) {
                Io.closeQuietly(keyStreamPair.second);
            }
        }
        // Only the incoming ring's key ids are checked, not the merged ring's. On a collision
        // nothing is saved and no error is raised.
        if (checkKeyRingConstraints(context, ring)) {

            // Old rows are removed before the new file and rows are written. The old file then has
            // no row pointing to it, so the purge that follows deletes it.
            PGPProviderClient.removeKeyRingByMasterKeyId(context, accountId, newRing.getMasterKey().getKeyId());
            String uri = saveKey(context, newRing);
            writeRingToDb(context, newRing, uri);
        }
        if (purge) {
            purgeObsoleteKeys(context);
        }
    }

    /**
     * Collects the ids of every key returned by ring.getKeys and asks the provider whether any of
     * them collides. The master key id is passed separately. Returns true when there is no
     * collision.
     */
    protected boolean checkKeyRingConstraints(Context context, PGPKeyRingWrapper ring) {
        long masterKeyId = ring.getMasterKey().getKeyId();
        List<Long> keyIds = new ArrayList<>();
        for (PGPKeyWrapper wrapper : ring.getKeys()) {
            keyIds.add(wrapper.getKeyId());
        }
        return !PGPProviderClient.hasKeyIdCollisions(context, accountId, masterKeyId, keyIds);
    }


    /**
     * Exports every public key of the user's own ring as armored ASCII to public_key.asc,
     * overwriting any earlier export. It then imports the ring with secret keys allowed and with
     * purge on.
     */
    public void importMyOwnKeyRing(Context context, PGPSecretKeyRing ring) throws IOException, PrettyGoodException {
        // export public key in armored ascii format
        Iterator<PGPPublicKey> keys = ring.getPublicKeys();
        if (keys != null) {
            FileOutputStream out = null;
            // Wrap the output with ArmoredOutputStream.
            ArmoredOutputStream asciiOut = null;
            try {
                File publicKeyFile = getOwnPublicKeyFile(context);
                out = new FileOutputStream(publicKeyFile);
                asciiOut = new ArmoredOutputStream(out);
                asciiOut.setHeader("Version", "Android PGP Lib 1.7.5");
                asciiOut.setHeader("Charset", "UTF-8");
                // write all public keys to file
                while (keys.hasNext()) {
                    PGPPublicKey key = keys.next();
                    asciiOut.write(key.getEncoded());
                }
            } finally {
                // cleanup
                Io.closeQuietly(asciiOut);
                Io.closeQuietly(out);
            }
        }
        importKeyRing(context, PGPKeyRingWrapper.wrap(ring), true, true);
    }

    /**
     * Users and keys are inserted only when insertKeyRing returns an id of zero or more. Every key
     * row stores the given file URI, which purgeObsoleteKeys later matches against.
     */
    private boolean writeRingToDb(final Context context, PGPKeyRingWrapper ring, final String uri) {

        boolean inserted = false;

        long keyRingId = PGPProviderClient.insertKeyRing(context, accountId, ring);
        if (keyRingId > -1) {
            inserted = true;
            for (String user : ring.getUserIds()) {
                PGPProviderClient.insertUser(context, user, keyRingId);
            }
            for (PGPKeyWrapper key : ring.getKeys()) {
                PGPProviderClient.insertKey(context, key, keyRingId, uri);
            }
        }
        return inserted;
    }

    /**
     * Each save creates a fresh, uniquely named file, so the previous file for the ring is never
     * overwritten. The returned value is the Uri.fromFile string that writeRingToDb stores. If
     * encoding throws, the new file has no row and is deleted by the next purge.
     */
    private String saveKey(final Context context, final PGPKeyRingWrapper keyRing) throws IOException {
        File tempFile;
        FileOutputStream out = null;
        ArmoredOutputStream asciiOut = null;
        try {
            tempFile = getNewFile(context);
            out = new FileOutputStream(tempFile);
            asciiOut = new ArmoredOutputStream(out);
            asciiOut.setHeader("Version", "Android PGP Lib 1.7.5");
            asciiOut.setHeader("Charset", "UTF-8");
            keyRing.encode(asciiOut);
            asciiOut.flush();
            return Uri.fromFile(tempFile).toString();
        } finally {
            Io.closeQuietly(asciiOut);
            Io.closeQuietly(out);
        }
    }


    /**
     * Check if key files are still in DB.
     * If some file is not there, remove this file.
     */
    void purgeObsoleteKeys(final Context context) {
        // Files are keyed by the same Uri.fromFile string that saveKey returned, so entries match
        // the stored key_uri values exactly. For example, if the folder holds key_1.asc, key_2.asc
        // and public_key.asc and the database lists only key_1's URI, then only key_2.asc is
        // deleted.
        File[] files = getKeysFolder(context).listFiles();
        Map<String, File> fileMap = new HashMap<String, File>();
        for (File file : files) {
            // don't delete public_key.asc file
            if (!"public_key.asc".equals(file.getName())) {
                fileMap.put(Uri.fromFile(file).toString(), file);
            }
        }

        Cursor cursor = null;
        try {
            // get all file uri from keys database
            cursor = PGPProviderClient.listKeyFiles(context, accountId);
            // Each URI still referenced by a key row is taken out of the map. Whatever remains is
            // unreferenced.
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex("key_uri"));
                    fileMap.remove(key);
                } while (cursor.moveToNext());
            }
        } finally {
            Io.closeQuietly(cursor);
        }

        for (File file : fileMap.values()) {
            // delete remaining files, they are not in database
            file.delete();
        }
    }

    public Loader<Cursor> getKeyRingLoader(final Context context) {
        return PGPProviderClient.getKeyRingLoader(context, accountId);
    }

    /**
     * The subkey and user loaders are keyed by master key id alone; accountId is not passed to the
     * provider here.
     */
    public Loader<Cursor> getSubkeysLoader(final Context context, final long masterKeyId) {
        return PGPProviderClient.getSubkeysLoader(context, masterKeyId);
    }

    public Loader<Cursor> getUsersLoader(final Context context, final long masterKeyId) {
        return PGPProviderClient.getUsersLoader(context, masterKeyId);
    }

    public boolean hasPrivateKey(final Context context) {
        return PGPProviderClient.hasPrivateKey(context, this.accountId);
    }

    public long getAccountId() {
        return this.accountId;
    }

    /**
     * Get folder where keyrings are kept.
     *
     * @return File
     */
    public File getKeysFolder(final Context context) {
        // The layout is filesDir/pgp_keys/<accountId>; for account 7 that gives
        // filesDir/pgp_keys/7. The folder is created on every call, so callers can write into it
        // right away.
        File filesDir = context.getFilesDir();
        File keysFolder = new File(filesDir, "pgp_keys");
        File accountKeysFolder = new File(keysFolder, String.valueOf(accountId));
        accountKeysFolder.mkdirs();
        return accountKeysFolder;
    }

    /**
     * Create and return a new file in the keys folder.
     *
     * @return File
     * @throws IOException
     */
    public File getNewFile(final Context context) throws IOException {
        // createTempFile produces names like key_<random>.asc inside the account folder.
        return File.createTempFile("key_", ".asc", getKeysFolder(context));
    }

    /**
     * Get file for current users public key
     *
     * @throws IOException
     */
    private File getOwnPublicKeyFile(final Context context) throws IOException {
        // The fixed name must match the literal that purgeObsoleteKeys skips; otherwise the export
        // would be purged as an unreferenced file.
        return new File(getKeysFolder(context), "public_key.asc");
    }

    /**
     * Returns null until importMyOwnKeyRing has written the file, or after removeAllKeys has
     * deleted it.
     */
    public Uri getOwnPublicKeyFileUri(final Context context) throws IOException {
        File file = getOwnPublicKeyFile(context);
        if (file.exists()) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

    /**
     * Each call builds a new instance, which scans the security providers again.
     */
    public static KeyManager fromAccountId(long accountId) {
        return new KeyManager(accountId);
    }

    public boolean isKeyExistWithEmail(final Context context, long sigKeyId, final String senderEmail) {
        return PGPProviderClient.isKeyExistWithEmail(context, this.accountId, sigKeyId, senderEmail);

    }

    public String getUserId(final Context context, long keyId) {
        return PGPProviderClient.getUserId(context, this.accountId, keyId);
    }

    /**
     * The password bytes are stored against the key_ring_id in the first private-key row for this
     * account. If there is no such row, nothing is saved.
     */
    public void savePrivateKeyPassword(final Context context, byte[] pwd) {
        Cursor cursor = null;
        try {
            cursor = PGPProviderClient.getPrivateKeyInfo(context, accountId);
            if (cursor != null && cursor.moveToFirst()) {
                long keyRingId = cursor.getLong(cursor.getColumnIndex("key_ring_id"));
                PGPProviderClient.savePrivateKeyPassword(context, keyRingId, pwd);
            }
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    /**
     * Reads the pwd blob from the first private-key row for this account, or returns null when the
     * account has no private key.
     */
    public byte[] getPrivateKeyPassword(final Context context) {
        Cursor cursor = null;
        try {
            cursor = PGPProviderClient.getPrivateKeyInfo(context, accountId);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getBlob(cursor.getColumnIndex("pwd"));
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Set by importKeyRing and removeKeyRingByKeyRingId after they write to the changelog. Only
     * cleanChangelogDirty and removeAllKeys clear it.
     */
    public void markChangelogDirty(final Context context) {
        PGPProviderClient.setChangelogModified(context, accountId, true);
    }

    public boolean isChangelogDirty(final Context context) {
        return PGPProviderClient.isChangelogModified(context, accountId);
    }

    public void cleanChangelogDirty(final Context context) {
        PGPProviderClient.setChangelogModified(context, accountId, false);
    }
}
