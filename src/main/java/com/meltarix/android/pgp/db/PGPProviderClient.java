/*
 * Wraps the PGP content provider in static helpers that build SQL selections and argument arrays
 * for key rings, subkeys, user ids, a changelog, per-email ETags and a per-account modified flag.
 * Key lookups all end in getPgpKey, which reads the first row of the key view, resolves its
 * key_uri to a local file and returns the key id together with an armored stream. Email arguments
 * are lowercased with Locale.US, so input that differs only in case selects the same rows.
 * Changelog writes keep just the newest entry per account and fingerprint by comparing timestamps
 * before a delete-then-insert. Methods that return a Cursor, Loader or stream hand it to the
 * caller; the others close their own cursors before returning.
 */
package com.meltarix.android.pgp.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyWrapper;
import com.meltarix.android.pgp.utils.PgpFormattingUtil;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.spongycastle.bcpg.ArmoredInputStream;

public final class PGPProviderClient {
    /**
     * Log tag taken from the simple class name; used by hasPrivateKey and reimportKeys.
     */
    private static final String TAG = PGPProviderClient.class.getSimpleName();

    /**
     * Returns a valid public key input stream and key id for email.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id sender belongs to.
     * @param email     Email address of the key owner.
     * @return Stream for valid key along with key id for encryption, or null if this key does not exist in database.
     */
    public static Pair<Long, ? extends InputStream> getValidPublicKeyForEncryption(final Context context,
                                                                                   final long accountId,
                                                                                   final String email) throws IOException {
        // strftime('%s','now') yields the current time in whole seconds, and the factor 1000 turns
        // it into milliseconds, so expires_at is compared in milliseconds. An expires_at of 0
        // counts as never expiring. For example, at a "now" of 1,000 seconds, a key with
        // expires_at 1,500,000 passes and one with 900,000 is excluded.
        final String selection = "account_id = ? AND "
                + "user_email = ?  AND "
                + "is_encrypt = 1  AND "
                + "revoked = 0 AND "
                + "(expires_at = 0" +
                " OR expires_at >  strftime('%s','now') * 1000) AND "
                + "type = ?";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = email.toLowerCase(Locale.US);
        selectionArgs[2] = "public";

        // "is_master asc" lists non-master rows (is_master 0) before the master row, so an
        // encryption-capable subkey is chosen over an encryption-capable master key when both
        // match. Without this argument, getPgpKey would fall back to master-first ordering.
        return getPgpKey(context, selection, selectionArgs, "is_master asc");
    }

    /**
     * Returns a valid signing key input stream and key id for email.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id sender belongs to.
     * @param email     Email address of the key owner.
     * @return Stream for valid key along with key id for signing, or null if this key does not exist in database.
     */
    public static Pair<Long, ? extends InputStream> getValidSigningKey(final Context context,
                                                                       final long accountId,
                                                                       final String email) throws IOException {
        // Uses the same revocation and millisecond expiry test as the encryption lookup, but
        // selects the private row flagged is_signing and keeps getPgpKey's default master-first
        // order.
        final String selection = "account_id = ? AND "
                + "user_email = ?  AND "
                + "revoked = 0 AND "
                + "(expires_at = 0" +
                " OR expires_at >  strftime('%s','now') * 1000) AND "
                + "type = ? AND "
                + "is_signing = 1";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = email.toLowerCase(Locale.US);
        selectionArgs[2] = "private";

        return getPgpKey(context, selection, selectionArgs, null);
    }

    /**
     * Returns public key input stream with the given key id that belongs to account, or null.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id sender belongs to.
     * @param keyId     Id of the key.
     * @return Stream for key along with key id, null if not present.
     */
    public static Pair<Long, ? extends InputStream> getPublicKey(
            final Context context,
            final long accountId,
            final long keyId) throws IOException {

        // No revocation or expiry filter is applied, so a revoked or expired public key with this
        // id is still returned.
        final String selection = "account_id = ? AND "
                + "key_id = ? AND "
                + "type = ?";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(keyId);
        selectionArgs[2] = "public";

        return getPgpKey(context, selection, selectionArgs, null);
    }

    /**
     * Filters on neither type nor validity, so the first row in master-first order is returned,
     * whether public or private. Returns null when no row has a key_uri.
     */
    public static Pair<Long, ? extends InputStream> getKeyRing(
            final Context context,
            final long accountId,
            final long masterKeyId) throws IOException {
        final String selection = "account_id = ? AND "
                + "master_key_id = ?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(masterKeyId);
        return getPgpKey(context, selection, selectionArgs, null);
    }

    /**
     * Returns public key input stream and key id that belongs to sender or null if no such key found in database.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id sender belongs to.
     * @param email     Email address of the key owner.
     * @return Stream for public key along with key id, null if not present.
     */
    public static Pair<Long, ? extends InputStream> getPublicKey(final Context context, final long accountId, final String email)
            throws IOException {

        // Matches any public key for the address, whether valid or not; master-first ordering from
        // getPgpKey decides which row is returned when several match.
        final String selection = "account_id = ? AND "
                + "user_email = ?"
                + " AND type = ?";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = email.toLowerCase(Locale.US);
        selectionArgs[2] = "public";

        return getPgpKey(context, selection, selectionArgs, null);
    }

    public static boolean hasInvalidPublicKey(final Context context, final long accountId, final String email)
            throws IOException {
        // Finds a public key that is revoked or has a real expiry (expires_at above 0) that lies
        // before the current time in milliseconds. Rows with expires_at 0 can only match through
        // revoked = 1.
        final String selection = "account_id = ? AND "
                + "user_email = ?"
                + " AND type = ?"
                + "  AND (revoked = 1"
                + " OR (expires_at > 0"
                + " AND expires_at <  strftime('%s','now') * 1000))";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = email.toLowerCase(Locale.US);
        selectionArgs[2] = "public";

        // The stream is only needed to prove a row exists, so it is closed at once; the boolean
        // result is all the caller receives.
        final Pair<Long, ? extends InputStream> invalidKey = getPgpKey(context, selection, selectionArgs, null);
        if (invalidKey != null) {
            invalidKey.second.close();
        }
        return invalidKey != null;
    }

    /**
     * Returns private key input stream that belongs to account, or null.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id sender belongs to.
     * @param keyId     Id of the key.
     * @return Stream for private key, or null if not present.
     */
    public static InputStream getPrivateKey(final Context context, final long accountId, final long keyId)
            throws IOException {
        final String selection = "account_id = ? AND "
                + "key_id = ?"
                + " AND type = ?";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(keyId);
        selectionArgs[2] = "private";

        final Pair<Long, ? extends InputStream> privateKeyStream = getPgpKey(context, selection, selectionArgs, null);
        // The key id from the pair is dropped; the caller receives only the armored stream, and
        // closing it is the caller's job.
        return privateKeyStream != null ? privateKeyStream.second : null;
    }

    private static Pair<Long, ? extends InputStream> getPgpKey(final Context context,
                                                               final String selection,
                                                               final String[] selectionArgs,
                                                               final String sortorder) throws IOException {
        FileInputStream pgpKeyInputStream = null;
        final String sortSql = TextUtils.isEmpty(sortorder) ? "is_master desc" : sortorder;

        final Cursor cursor = context.getContentResolver().query(
                PgpProvider.getPgpKeyViewUri(context),
                null, selection, selectionArgs, sortSql);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // key_uri and key_id are read by column name, so the key view must expose both
                // columns.
                final String uriString = cursor.getString(cursor.getColumnIndex("key_uri"));
                final long keyId = cursor.getLong(cursor.getColumnIndex("key_id"));
                if (uriString != null) {
                    final File file = getFileFromString(uriString);
                    pgpKeyInputStream = new FileInputStream(file);
                    // The FileInputStream is wrapped in a Spongy Castle ArmoredInputStream, so
                    // readers get the decoded binary key data rather than ASCII armor. The caller
                    // owns the returned stream.
                    return Pair.create(keyId, new ArmoredInputStream(pgpKeyInputStream));
                }
            }
        } finally {
            // Runs on both the return and the fall-through path, so the cursor is released before
            // the caller touches the stream.
            Io.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * Like getPgpKey, but returns the raw, still-armored FileInputStream and signals a missing row
     * or a null key_uri by throwing FileNotFoundException instead of returning null. The
     * fingerprint is passed exactly as given, with no case folding.
     */
    public static FileInputStream getPgpKeyFile(final Context context, long accountId, String fingerprint) throws FileNotFoundException {
        final String selection = "account_id = ? AND "
                + "fingerprint = ?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = fingerprint;

        final Cursor cursor =
                context.getContentResolver().query(
                        PgpProvider.getPgpKeyViewUri(context),
                        null, selection, selectionArgs, "is_master desc");

        try {
            if (cursor != null && cursor.moveToFirst()) {
                final String uriString = cursor.getString(cursor.getColumnIndex("key_uri"));

                if (uriString != null) {
                    final File file = getFileFromString(uriString);
                    return new FileInputStream(file);
                }
            }
        } finally {
            Io.closeQuietly(cursor);
        }

        throw new FileNotFoundException("error while getting uri from db, with fingerprint: " + fingerprint);
    }

    public static File getFileFromString(String fileUri) {
        if (!TextUtils.isEmpty(fileUri)) {
            final Uri uri = Uri.parse(fileUri);

            if (uri.toString().startsWith("file:///")) {
                return new File(uri.getPath());
            }
        }

        throw new IllegalArgumentException("Unable to parse fileUri: " + fileUri);
    }

    /**
     * Returns the unclosed cursor over every private-key row of the account, or null if the
     * provider gives none; the caller must close it.
     */
    public static Cursor getPrivateKeyInfo(final Context context, long accountId) {
        final String selection = "account_id = ? AND "
                + "type = ?";

        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = "private";

        return context.getContentResolver().query(
                PgpProvider.getPgpKeyViewUri(context), null, selection, selectionArgs, null);
    }


    /**
     * Checks if public key for email is present in database.
     *
     * @param context   Context by which the provider will be reached.
     * @param email     E-mail to check.
     * @param accountId Account associated with given email.
     * @return true if YES, false if NO.
     */
    public static boolean isPublicKeyInKeyring(final Context context, final String email, final long accountId) {
        // Only the "public" type is exposed; the type parameter of isPgpKeyInKeyring leaves room
        // for other key types.
        return isPgpKeyInKeyring(context, email, "public", accountId);
    }


    /**
     * Returns true when at least one row matches the lowercased email, the type and the account.
     * Validity is not checked, so revoked or expired keys count. A null cursor yields false.
     */
    private static boolean isPgpKeyInKeyring(final Context context, final String email, final String type, final long accountId) {

        boolean isInKeyRing = false;
        final String selection = "user_email = ? AND type = ?"
                + " AND account_id = ?";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = email.toLowerCase(Locale.US);
        selectionArgs[1] = type;
        selectionArgs[2] = String.valueOf(accountId);

        final Cursor cursor = context.getContentResolver().query(
                PgpProvider.getPgpKeyViewUri(context),
                null, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isInKeyRing = true;
            }
            cursor.close();
        } else {
            return false;
        }

        return isInKeyRing;
    }

    private static Cursor getPublicKeyList(final Context context,
                                           final long accountId,
                                           final Collection<String> emailAddressesToCheck) {
        final ArrayList<String> selectionArgs = new ArrayList<>();

        final StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("type").append(" = ? AND ");
        // Each placeholder's argument is added right after its SQL text, so the argument list
        // stays in the same order as the "?" markers.
        selectionArgs.add("public");

        selectionBuilder.append("account_id").append(" = ?");
        selectionArgs.add(String.valueOf(accountId));

        if (emailAddressesToCheck != null && emailAddressesToCheck.size() > 0) {
            selectionBuilder.append(" AND (");
            for (final String mail : emailAddressesToCheck) {
                selectionBuilder.append("user_email").append(" = ? OR ");
                selectionArgs.add(mail.toLowerCase(Locale.US));
            }

            // Remove the trailing "OR ".
            selectionBuilder.setLength(selectionBuilder.length() - 3);
            // Closes the group opened above; it is reached only when the group was opened, so
            // empty input never produces "()".
            selectionBuilder.append(")");
        }

        final String[] selectionArgsFinal = new String[selectionArgs.size()];
        selectionArgs.toArray(selectionArgsFinal);

        return context.getContentResolver().query(
                PgpProvider.getPgpKeyViewUri(context),
                null, selectionBuilder.toString(), selectionArgsFinal, null);
    }

    /**
     * Deletes all keys and key rings for account.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account identification number.
     * @return rows deleted.
     */
    public static int removeAllKeys(final Context context, final long accountId) {
        // Deletes through the key ring URI by account only, so both public and private rings of
        // the account are removed; the count is whatever the provider reports.
        final String selection = "account_id = ?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(accountId);

        return context.getContentResolver().delete(PgpProvider.getPgpKeyRingUri(context), selection, selectionArgs);
    }

    /**
     * List all file uris of keys in the db for a account.
     *
     * @param context   Context
     * @param accountId account id
     * @return cursor
     */
    public static Cursor listKeyFiles(final Context context,
                                      final long accountId) {
        // Returns the unclosed cursor from the key file URI for this account; reimportKeys reads
        // key_uri and account_id from the same URI.
        final String selection = "account_id = ?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(accountId);

        return context.getContentResolver().query(PgpProvider.getPgpKeyFileUri(context),
                null, selection, selectionArgs, null);
    }

    /**
     * Checks if private key present in database for given account.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id to check.
     * @return true if YES, false if NO.
     */
    public static boolean hasPrivateKey(final Context context, final long accountId) {

        // Matches any private row of the account. It goes through getPgpKey, so a row must also
        // have a readable file: a null key_uri counts as "no key", and a failed file open yields
        // false via the catch.
        final String selection = "account_id = ? AND "
                + "type = ?";

        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = "private";

        try {
            final Pair<Long, ? extends InputStream> keyring = getPgpKey(context, selection, selectionArgs, null);
            if (keyring != null) {
                // The stream is opened only to prove a readable file exists, so it is closed right
                // away.
                keyring.second.close();
            }
            return keyring != null;
        } catch (IOException ex) {
            Log.e(TAG, "error reading private key", ex);
            return false;
        }
    }

    /**
     * Creates Loader for PGP KeyRing View.
     *
     * @param context   Where the Loader will be attached
     * @param accountId Id of account view belongs to
     * @return Cursor of KeyRings belongs to account
     */
    public static Loader<Cursor> getKeyRingLoader(final Context context, final long accountId) {
        // Limiting to is_master = 1 gives one row per key ring, not one per subkey. With type
        // values "private" and "public", ascending text order lists private rings first.
        final String selection = "account_id = ? AND "
                + "is_master = 1";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(accountId);
        final String sortOrder = "type ASC";

        return new CursorLoader(context, PgpProvider.getPgpKeyRingInfoUri(context), null, selection,
                selectionArgs, sortOrder);
    }

    /**
     * user_ring_id is the column insertUser fills, so this loader lists the user ids stored for
     * the given key ring row.
     */
    public static Loader<Cursor> getUsersLoader(final Context context, final long keyRingId) {
        final String selection = "user_ring_id = ?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(keyRingId);
        return new CursorLoader(context, PgpProvider.getPgpKeyUsersUri(context), null, selection,
                selectionArgs, null);
    }

    /**
     * key_ring_id is the column insertKey fills, so this loader lists every key of one ring,
     * master included.
     */
    public static Loader<Cursor> getSubkeysLoader(final Context context, final long keyRingId) {
        final String selection = "key_ring_id = ?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(keyRingId);
        return new CursorLoader(context, PgpProvider.getPgpKeySubkeysUri(context), null, selection,
                selectionArgs, null);
    }

    /**
     * This method check if certain key exist with given sender email
     *
     * @param context   Context
     * @param accountId Account id to check.
     * @param senderEmail expected user email in database
     * @return boolean
     */
    public static boolean isKeyExistWithEmail(Context context, long accountId, long keyId, String senderEmail) {
        // All three conditions must hold on the same view row, so the key must carry a user id
        // with this email; the email is lowercased before matching.
        final String selection = "account_id = ? AND "
                + "key_id = ? AND "
                + "user_email = ?";
        final String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(keyId);
        selectionArgs[2] = senderEmail.toLowerCase(Locale.US);
        final Cursor cursor = context.getContentResolver().query(PgpProvider.getPgpKeyViewUri(context),
                null, selection, selectionArgs, null);
        boolean isKeyExist = false;
        try {
            if (cursor != null) {
                isKeyExist = cursor.getCount() > 0;
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return isKeyExist;
    }
    /**
     * Returns raw user id for given key id and account id
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id sender belongs to.
     * @param keyId     Id of the key that must provide the raw user id.
     * @return raw user id ("raw user id" in the database) associated with the given key id and account id. May be null, if there are no such key
     */
    public static String getUserId(final Context context, final long accountId, final long keyId) {
        // Only raw_user_id is projected. If the key has several user ids, the provider's row order
        // decides which one comes first.
        final String selection = "account_id = ? AND "
                + "key_id = ?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(keyId);

        final String[] projection = {"raw_user_id"};

        final Cursor cursor =
                context.getContentResolver().query(
                        PgpProvider.getPgpKeyViewUri(context),
                        projection, selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("raw_user_id"));
            }
        } finally {
            Io.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * Only the first matching ring is considered. If its type contains "private",
     * PrettyGoodException is thrown and nothing is deleted; otherwise that ring is removed by its
     * key_ring_id. Returns 0 when no ring has this fingerprint.
     */
    public static int removePublicKeyRingByFingerprint(final Context context, final long accountId, final String fingerPrint)
            throws PrettyGoodException {
        final String selection = "account_id = ? AND "
                + "fingerprint = ?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        // The fingerprint is uppercased before matching, so lowercase hex input finds the same
        // ring.
        selectionArgs[1] = fingerPrint.toUpperCase();

        final Cursor cursor =
                context.getContentResolver().query(
                        PgpProvider.getPgpKeyRingInfoUri(context),
                        new String[]{"key_ring_id", "type"},
                        selection,
                        selectionArgs,
                        null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                final String type = cursor.getString(cursor.getColumnIndex("type"));
                if (!type.contains("private")) {
                    final long rowId = cursor.getLong(cursor.getColumnIndex("key_ring_id"));
                    // Deletes through removeKeyRingByKeyRingId, whose "_id" selection is given the
                    // key_ring_id value read here.
                    return removeKeyRingByKeyRingId(context, rowId);

                } else {
                    throw new PrettyGoodException("Trying to delete private key");
                }
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return 0;

    }

    public static String getFingerprintByKeyRingId(final Context context, final long ringId) {
        // is_master = 1 ensures the fingerprint returned is the ring's master key, not a subkey.
        // Returns null when no master row exists.
        final String selection = "key_ring_id = ? AND "
                + "is_master = 1";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(ringId);

        String result = null;
        final Cursor cursor =
                context.getContentResolver().query(
                        PgpProvider.getPgpKeyViewUri(context),
                        null, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("fingerprint"));
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Deletes key ring by account_id and master_key_id.
     *
     * @param context     Context by which the provider will be reached.
     * @param accountId   Account id.
     * @param masterKeyId Master Key id.
     * @return rows deleted.
     */
    public static int removeKeyRingByMasterKeyId(final Context context, final long accountId, final long masterKeyId) {
        // Deletes through the key ring URI on master_key_id, the value insertKeyRing stores from
        // keyRing.getMasterKey().getKeyId().
        final String selection = "account_id = ? AND "
                + "master_key_id = ?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(masterKeyId);

        return context.getContentResolver().delete(PgpProvider.getPgpKeyRingUri(context), selection, selectionArgs);
    }

    /**
     * Deletes key ring by its id.
     *
     * @param context   Context by which the provider will be reached.
     * @param keyRingId Key Ring id.
     * @return rows deleted.
     */
    public static int removeKeyRingByKeyRingId(final Context context, final long keyRingId) {
        // "_id" is the key ring row id, the same id insertKeyRing returns and insertKey stores as
        // key_ring_id.
        final String selection = "_id = ?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(keyRingId);

        return context.getContentResolver().delete(PgpProvider.getPgpKeyRingUri(context), selection, selectionArgs);
    }

    /**
     * Method for inserting PGPKeyRingWrapper into database.
     *
     * @param context   Context by which the provider will be reached.
     * @param accountId Account id this key ring belongs to.
     * @param keyRing   System model of KeyRing to insert.
     * @return Id of inserted row, -1 on failure.
     */
    public static long insertKeyRing(final Context context,
                                     final long accountId,
                                     final PGPKeyRingWrapper keyRing) {
        // Only the account and master key id are written; keys and user ids are added afterwards
        // with insertKey and insertUser, using the id this method returns.
        final ContentValues keyRingValues = new ContentValues();

        keyRingValues.put("account_id", accountId);
        keyRingValues.put("master_key_id", keyRing.getMasterKey().getKeyId());

        final Uri resultUri = context.getContentResolver()
                .insert(PgpProvider.getPgpKeyRingUri(context), keyRingValues);
        // ContentUris.parseId reads the trailing numeric path segment of the returned URI, for
        // example 42 from ".../42". A null URI from the provider becomes -1.
        return resultUri != null ? ContentUris.parseId(resultUri) : -1;
    }

    public static void insertKey(final Context context,
                                 final PGPKeyWrapper key,
                                 final long keyRingId,
                                 final String keyUri) {
        // One row per key (master or subkey), linked to its ring by keyRingId. The boolean flags
        // feed the is_encrypt, is_signing and revoked filters above, and expires_at is compared in
        // milliseconds, with 0 meaning no expiry.
        final ContentValues keyValues = new ContentValues();

        keyValues.put("fingerprint", key.getFingerprintEncoded());
        keyValues.put("algorithm", key.getAlgorithm());
        keyValues.put("key_id", key.getKeyId());
        keyValues.put("is_encrypt", key.isEncryptionKey());
        keyValues.put("is_signing", key.isSigningKey());
        keyValues.put("revoked", key.isRevoked());
        keyValues.put("created_at", key.getCreationDate());
        keyValues.put("expires_at", key.getExpiresAt());
        keyValues.put("type", key.getType());
        keyValues.put("key_uri", keyUri);
        keyValues.put("key_ring_id", keyRingId);

        // The insert result is not checked, so a failed insert is not reported to the caller.
        context.getContentResolver().insert(PgpProvider.getPgpKeySubkeysUri(context), keyValues);
    }

    public static void insertUser(final Context context, final String userId, final long userRingId) {
        // parseUserId splits the raw user id into a pair whose first element is stored as
        // user_name and whose second as user_email. The email is stored as parsed, with no
        // lowercasing here.
        final Pair<String, String> userFields = PgpFormattingUtil.parseUserId(userId);

        final ContentValues userValues = new ContentValues();
        userValues.put("raw_user_id", userId);
        userValues.put("user_name", userFields.first);
        userValues.put("user_email", userFields.second);
        userValues.put("user_ring_id", userRingId);

        context.getContentResolver().insert(PgpProvider.getPgpKeyUsersUri(context), userValues);
    }

    /**
     * Saves private key password into db for KeyRing entry
     *
     * @param context   Context
     * @param keyRingId keyRingId
     * @param password  password
     */
    public static void savePrivateKeyPassword(final Context context, final long keyRingId, final byte[] password) {
        // The password bytes are written as a blob into the "pwd" column of the key ring row whose
        // _id is keyRingId; no other column is changed.
        final ContentValues values = new ContentValues();
        values.put("pwd", password);

        final String selection = "_id = ?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(keyRingId);

        context.getContentResolver().update(PgpProvider.getPgpKeyRingUri(context), values, selection, selectionArgs);
    }

    /**
     * Returns, in lowercase, each requested address that has no public key that is both unrevoked
     * and flagged is_encrypt. Only those two columns decide; expires_at is not read here. An
     * address with at least one usable key is valid even if it also has revoked keys.
     */
    public static Set<String> getEmailAddressesInvalidForEncryption(final Context context,
                                                                    final long accountId,
                                                                    final Collection<String> addressesToCheck) {
        final Cursor cursor = getPublicKeyList(context, accountId, addressesToCheck);
        final Set<String> emailsWithKey = new HashSet<>();
        final Set<String> invalidEmails = new HashSet<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String email = cursor.getString(cursor.getColumnIndex("user_email"));
                    final boolean isRevoked = cursor.getInt(cursor.getColumnIndex("revoked")) == 1;
                    final boolean invalidForEncryption = cursor.getInt(cursor.getColumnIndex("is_encrypt")) != 1;
                    if (isRevoked || invalidForEncryption) {
                        invalidEmails.add(email.toLowerCase(Locale.US));
                    } else {
                        emailsWithKey.add(email.toLowerCase(Locale.US));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Removes addresses that also have a usable key. For input ["A@x", "b@y"] with rows (a@x
        // revoked) and (a@x usable), invalidEmails becomes {a@x} and emailsWithKey becomes {a@x};
        // this step empties invalidEmails, and the loop below then adds b@y because it has no
        // usable key.
        invalidEmails.removeAll(emailsWithKey);

        // Adds requested addresses with no key rows at all, which the cursor loop could not see.
        // The comparison uses lowercase forms, so "B@Y" and "b@y" count as the same address.
        for (final String addressToCheck : addressesToCheck) {
            if (!emailsWithKey.contains(addressToCheck.toLowerCase(Locale.US))) {
                invalidEmails.add(addressToCheck.toLowerCase(Locale.US));
            }
        }

        return invalidEmails;
    }

    public static Set<String> getEmailAddressesValidForEncryption(final Context context, final long accountId) {
        // An empty list makes getPublicKeyList drop the email filter, so every public key of the
        // account is scanned.
        final Cursor cursor = getPublicKeyList(context, accountId, Collections.emptyList());
        final Set<String> emailsWithKey = new HashSet<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String email = cursor.getString(cursor.getColumnIndex("user_email"));
                    final boolean isRevoked = cursor.getInt(cursor.getColumnIndex("revoked")) == 1;
                    final boolean invalidForEncryption = cursor.getInt(cursor.getColumnIndex("is_encrypt")) != 1;
                    // The same usable-key test as the invalid-address method: unrevoked and
                    // is_encrypt equal to 1; expiry is not checked.
                    if (!isRevoked && !invalidForEncryption) {
                        emailsWithKey.add(email.toLowerCase(Locale.US));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return emailsWithKey;
    }

    /**
     * Saves a deleted key ring entry into the changelog.
     *
     * @param context     Context by which the provider will be reached.
     * @param accountId   Account Id.
     * @param fingerPrint Fingerprint.
     * @param timestamp   Timestamp.
     */
    public static void saveDeletedKeyringToChangelog(final Context context,
                                                     final long accountId,
                                                     final String fingerPrint,
                                                     final long timestamp) {
        // Operation code 1 marks a deletion; no keyring URI is stored, and the entry starts as not
        // executed.
        saveKeyringToChangelog(context, accountId, fingerPrint, 1, timestamp, null);
    }

    public static void saveKeyringToChangelog(final Context context,
                                              final long accountId,
                                              final String fingerPrint,
                                              final int operation,
                                              final long timestamp,
                                              final String tmpKeyringUri) {
        // Defaults executed to false, so the entry appears in getUnexecutedChangelogRows until
        // setKeyringEntryToExecuted is called.
        saveKeyringToChangelog(context, accountId, fingerPrint, operation, timestamp, tmpKeyringUri, false);
    }

    public static void saveKeyringToChangelog(final Context context,
                                              final long accountId,
                                              final String fingerPrint,
                                              final int operation,
                                              final long timestamp,
                                              final String tmpKeyringUri,
                                              final boolean executed) {

        // The fingerprint is stored uppercase, so getChangelogRow
        // and the lookups elsewhere must fold case the same way.
        final String upperCaseFingerPrint = fingerPrint.toUpperCase(Locale.US);

        // If a changelog entry for this account and fingerprint already has a timestamp equal to
        // or later than this one, the write is skipped. For example, a stored 500 blocks a new 500
        // or 499, while 501 replaces it.
        if (isNewerKeyInDatabase(context, accountId, upperCaseFingerPrint, timestamp)) {
            return;
        }

        final String whereClause =
                "account_id = ? AND fingerprint = ?";

        final String[] whereArgs = {
                String.valueOf(accountId),
                upperCaseFingerPrint
        };

        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("fingerprint", upperCaseFingerPrint);
        values.put("operation", operation);
        values.put("executed", executed);
        values.put("timestamp", timestamp);
        // keyring_uri is left out of the values when null, so no column value is set for it in
        // that case.
        if (tmpKeyringUri != null) {
            values.put("keyring_uri", tmpKeyringUri);
        }

        // Deleting before inserting keeps at most one entry per account and fingerprint from this
        // path; the insert then carries the new operation and timestamp.
        context.getContentResolver().delete(PgpProvider.getPgpChangelogUri(context), whereClause, whereArgs);
        context.getContentResolver().insert(PgpProvider.getPgpChangelogUri(context), values);
    }

    public static void setKeyringEntryToExecuted(final Context context, final int changelogRowId) {

        final ContentValues values = new ContentValues();
        // executed is written as the text "1", the counterpart of the "0" argument that
        // getUnexecutedChangelogRows matches on. keyring_uri is cleared to an empty string once
        // the entry has been handled.
        values.put("executed", "1");
        values.put("keyring_uri", "");

        final String whereClause = "_id = ?";

        final String[] whereArgs = {
                String.valueOf(changelogRowId)
        };

        context.getContentResolver().update(PgpProvider.getPgpChangelogUri(context), values, whereClause, whereArgs);
    }

    private static boolean isNewerKeyInDatabase(final Context context,
                                                final long accountId,
                                                final String fingerPrint,
                                                final long timestamp) {

        // Only the first changelog row is compared; because saveKeyringToChangelog deletes before
        // it inserts, one row per account and fingerprint is expected.
        final Cursor keyringEntry = getChangelogRow(context, accountId, fingerPrint);

        try {
            if (keyringEntry != null && keyringEntry.moveToFirst()) {
                final long timestampFromDatabase =
                        keyringEntry.getLong(keyringEntry.getColumnIndex("timestamp"));
                // Equal timestamps count as "newer in database", so replaying an entry with the
                // same timestamp never overwrites it.
                if (timestamp <= timestampFromDatabase) {
                    return true;
                }
            }
        } finally {
            Io.closeQuietly(keyringEntry);
        }
        return false;
    }

    /**
     * Uppercases the fingerprint itself, so callers may pass either case. Returns the unclosed
     * cursor, and the caller must close it, as isNewerKeyInDatabase does.
     */
    public static Cursor getChangelogRow(final Context context, final long accountId, final String fingerPrint) {

        final String upperCaseFingerPrint = fingerPrint.toUpperCase(Locale.US);

        final String selection = "account_id = ? AND "
                + "fingerprint = ?";

        final String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = upperCaseFingerPrint;

        return context.getContentResolver().query(
                PgpProvider.getPgpChangelogUri(context),
                null,
                selection,
                selectionArgs,
                null);
    }

    /**
     * Returns every changelog row of the account, executed or not, as an unclosed cursor for the
     * caller to close.
     */
    public static Cursor getChangelog(final Context context, final long accountId) {
        final String selection = "account_id=?";
        final String[] selectionArgs = {String.valueOf(accountId)};
        return context.getContentResolver().query(
                PgpProvider.getPgpChangelogUri(context),
                null,
                selection,
                selectionArgs,
                null);

    }

    public static Cursor getUnexecutedChangelogRows(final Context context, final long accountId) {
        final String selection = "account_id=? AND "
                + "executed= ? ";
        // "0" is the stored value of executed for entries not yet handled;
        // setKeyringEntryToExecuted switches it to "1".
        final String[] selectionArgs = {String.valueOf(accountId), "0"};

        return context.getContentResolver().query(
                PgpProvider.getPgpChangelogUri(context),
                null,
                selection,
                selectionArgs,
                "account_id ASC");
    }

    /**
     * Returns true only when the provider reports at least one deleted row, so an unknown id
     * yields false.
     */
    public static boolean removeChangelogEntry(final Context context, final int id) {
        final String selection = "_id=?";
        final String[] selectionArgs = {String.valueOf(id)};
        final int rowsAffected = context.getContentResolver().delete(
                PgpProvider.getPgpChangelogUri(context),
                selection,
                selectionArgs);
        return rowsAffected > 0;
    }

    /**
     * Removes the account's whole changelog and returns the provider's row count; keys and ETags
     * are cleared by removeAllKeys and removeAllFromKeyETagsTable.
     */
    public static int removeAllKeysFromChangelog(final Context context, final long accountId) {
        final String selection = "account_id = ?";

        final String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(accountId);

        return context.getContentResolver().delete(
                PgpProvider.getPgpChangelogUri(context), selection, selectionArgs);
    }

    public static boolean removeEntryFromKeyETagsTableByFingerprint(final Context context,
                                                                    final String fingerPrint,
                                                                    final long accountId) {
        // The subquery finds every user_email attached to a key with this fingerprint in
        // key_ring_view, then deletes the account's ETags for those addresses. It only finds them
        // while the key is still stored, so it must run before the key ring is deleted, or nothing
        // matches.
        final String selection =
                "account_id=? AND email IN "
                        + "(SELECT key_ring_view.user_email"
                        + " FROM key_ring_view"
                        + " WHERE key_ring_view.fingerprint"
                        + "= ?)";

        final String[] selectionArgs = {
                String.valueOf(accountId),
                fingerPrint.toUpperCase(Locale.US)
        };

        final int rowsAffected = context.getContentResolver().delete(
                PgpProvider.getPgpKeyETagsUri(context), selection, selectionArgs);
        return rowsAffected > 0;
    }

    /**
     * Clears every ETag row of the account regardless of email; returns the provider's row count.
     */
    public static int removeAllFromKeyETagsTable(final Context context, final long accountId) {
        final String selection = "account_id = ? ";

        final String[] selectionArgs = {String.valueOf(accountId)};

        return context.getContentResolver().delete(
                PgpProvider.getPgpKeyETagsUri(context), selection, selectionArgs);
    }

    public static void addEntryToKeyETagsTable(final Context context,
                                               final String email,
                                               final String eTag,
                                               final long accountId) {
        final ContentValues keyTagValues = new ContentValues();
        keyTagValues.put("account_id", accountId);
        // The email is lowercased before it is stored, the same folding getEtagFromKeyETagsTable
        // applies, so both sides match.
        keyTagValues.put("email", email.toLowerCase(Locale.US));
        keyTagValues.put("etag", eTag);

        context.getContentResolver().insert(PgpProvider.getPgpKeyETagsUri(context), keyTagValues);
    }

    /**
     * Returns the etag of the first row for the lowercased email and account, or null when no row
     * exists or the cursor is null.
     */
    public static String getEtagFromKeyETagsTable(final Context context, final String email, final long accountId) {
        String eTag = null;

        final String selection = "account_id =? AND email =? ";

        final String[] selectionArgs = {String.valueOf(accountId), email.toLowerCase(Locale.US)};

        final Cursor cursor =
                context.getContentResolver().query(
                        PgpProvider.getPgpKeyETagsUri(context),
                        null, selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                eTag = cursor.getString(cursor.getColumnIndex("etag"));
            }
        } finally {
            Io.closeQuietly(cursor);
        }

        return eTag;
    }

    /**
     * Returns string consisted of comma separated question marks for sql query.
     * Example: size = 3 --> "?,?,?"
     *
     * @param size amount of ids
     * @return formatted string
     */
    private static String makePlaceholders(final int size) {
        // A size below 1 would produce "" and an invalid "IN ()" clause, so it is rejected;
        // hasKeyIdCollisions therefore throws on an empty id list.
        if (size < 1) {
            throw new IllegalArgumentException("Length is minimum 1");
        }

        // Capacity size * 2 - 1 is the exact result length: one "?" plus a ",?" pair for each
        // further item, for example 5 characters for "?,?,?".
        final StringBuilder builder = new StringBuilder(size * 2 - 1);
        builder.append("?");
        for (int i = 1; i < size; i++) {
            builder.append(",?");
        }
        return builder.toString();
    }

    /**
     * Returns whether database was modified
     * @param context Context by which the provider will be reached
     * @param accountId id of the account
     * @return true if default value or if was modified
     */
    public static boolean isChangelogModified(Context context, long accountId) {

        // Reads the modified column of the account's first flag row; 1 means modified.
        final String selection = "account_id = ?";

        final String[] selectionArgs = {String.valueOf(accountId)};

        final Cursor cursor = context.getContentResolver().query(
                PgpProvider.getPgpChangelogModUri(context),
                null,
                selection,
                selectionArgs,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("modified")) == 1;
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        // With no row or a null cursor, the account is treated as modified, so an account without
        // a stored flag reports true.
        return true;
    }

    /**
     * Sets modification flag
     * @param context Context by which the provider will be reached
     * @param accountId account id
     * @param isModified whether database is considered modified
     */
    public static void setChangelogModified(Context context, long accountId, boolean isModified) {
        // The flag is written by insert, not update, along with the account id; whether an
        // existing row is replaced depends on the provider.
        final ContentValues values = new ContentValues();
        values.put("modified", isModified);
        values.put("account_id", accountId);
        context.getContentResolver().insert(
                PgpProvider.getPgpChangelogModUri(context), values);
    }

    /**
     * Removes modification flag
     * @param context Context by which the provider will be reached
     * @param accountId account id
     */
    public static void removeChangelogModified(Context context, long accountId) {
        // Deleting the row makes isChangelogModified fall back to its default of true for this
        // account.
        final String selection = "account_id = ?";
        final String[] selectionArgs = {String.valueOf(accountId)};
        context.getContentResolver().delete(
                PgpProvider.getPgpChangelogModUri(context),
                selection,
                selectionArgs);
    }

    /**
     * @return true if there is at least one key id in given account with another than target master key
     */
    public static boolean hasKeyIdCollisions(final Context context, final long accountId,
                                             final long masterKeyId,
                                             final List<Long> keyIdsToCheck) {

        // Each key id becomes its own "?" argument, so the list length sets the number of SQL
        // arguments; lists longer than 999 are rejected before the query is built.
        if (keyIdsToCheck.size() > 999) {
            throw new IllegalArgumentException(
                    "Amount of subkeys is more than 999, further actions will break database");
        }

        // For account 7, master 5 and key ids [10, 11], the selection is "account_id = ? AND
        // key_id in (?,?) AND master_key_id != ? " with the arguments ["7", "10", "11", "5"]. Any
        // row returned is a key id already used under a different master key.
        final String selection = "account_id = ? AND "
                + "key_id in (" + makePlaceholders(keyIdsToCheck.size()) + ") AND "
                + "master_key_id != ? ";

        final List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(accountId));
        for (final long keyId : keyIdsToCheck) {
            selectionArgs.add(String.valueOf(keyId));
        }
        // The master key id is added last because its "?" comes after the IN list in the
        // selection.
        selectionArgs.add(String.valueOf(masterKeyId));
        final String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);

        Cursor cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(
                            PgpProvider.getPgpKeyViewUri(context),
                            null,
                            selection,
                            args,
                            null);

            // Any matching row means a collision; a null cursor counts as none. The finally block
            // still runs after this return.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    // Re-imports every stored key file through the key manager of its account.
    public static void reimportKeys(Context context) {
        // Start time in milliseconds, used only for the duration written to the log at the end.
        long time = System.currentTimeMillis();

        final List<Pair<String, Long>> keyFileLocations = new ArrayList<>();

        // All locations are copied into a list and the cursor is closed before any import starts,
        // so the imports never run while this cursor is open.
        final Cursor keyFiles = context.getContentResolver().query(PgpProvider.getPgpKeyFileUri(context),
                null, null, null, null);
        if (keyFiles != null) {
            try {
                while (keyFiles.moveToNext()) {
                    keyFileLocations.add(Pair.create(
                            keyFiles.getString(keyFiles.getColumnIndex("key_uri")),
                            keyFiles.getLong(keyFiles.getColumnIndex("account_id"))
                    ));
                }
            } finally {
                Io.closeQuietly(keyFiles);
            }
        }

        // One KeyManager per account id, created on first use with KeyManager.fromAccountId and
        // reused for the rest of that account's files.
        final Map<Long, KeyManager> accountKeyManagers = new HashMap<>();
        for (final Pair<String, Long> keyFileLocation : keyFileLocations) {
            KeyManager keyManager = accountKeyManagers.get(keyFileLocation.second);
            if (keyManager == null) {
                keyManager = KeyManager.fromAccountId(keyFileLocation.second);
                accountKeyManagers.put(keyFileLocation.second, keyManager);
            }

            try {
                final InputStream is = new FileInputStream(PGPProviderClient.getFileFromString(keyFileLocation.first));
                keyManager.importStream(context, is, true);
            } catch (IOException | PrettyGoodException e) {
                // An IOException or PrettyGoodException for one file is logged and the loop
                // continues with the next file, so one bad key does not stop the rest.
                Log.w(TAG, "reimport failed for key", e);
            }
        }

        Log.e(TAG, "Time spent: " + (System.currentTimeMillis() - time) + " ms");
    }
}
