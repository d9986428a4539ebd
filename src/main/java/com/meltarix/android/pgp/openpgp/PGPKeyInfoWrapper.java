/*
 * Immutable snapshot of one key's metadata, built either from the current database Cursor row or
 * from a key ring's master key. It is exposed through the PGPMetaKeyWrapper getters plus name and
 * email. Expiry is judged against the clock each time isExpired is called.
 */
package com.meltarix.android.pgp.openpgp;

import android.database.Cursor;
import android.support.v4.util.Pair;

import com.meltarix.android.pgp.utils.PgpFormattingUtil;

public class PGPKeyInfoWrapper implements PGPMetaKeyWrapper {

    private final long expiresAt;
    private final long createdAt;
    private final boolean revoked;
    private final boolean isSigningKey;
    private final boolean isEncryptionKey;
    private final String fingerprint;
    private final long keyId;
    private final int algorithm;
    private final String type;
    private final String name;
    private final String email;


    /**
     * Reads the row the cursor currently points at. An integer flag column counts as true only
     * when its value is exactly 1, so 2 or -1 read as false.
     */
    public PGPKeyInfoWrapper(Cursor cursor) {
        expiresAt = cursor.getLong(cursor.getColumnIndex("expires_at"));
        createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        revoked = (cursor.getInt(cursor.getColumnIndex("revoked")) == 1);
        isSigningKey = (cursor.getInt(cursor.getColumnIndex("is_signing")) == 1);
        isEncryptionKey = (cursor.getInt(cursor.getColumnIndex("is_encrypt")) == 1);
        fingerprint = cursor.getString(cursor.getColumnIndex("fingerprint"));
        keyId = cursor.getLong(cursor.getColumnIndex("key_id"));
        algorithm = cursor.getInt(cursor.getColumnIndex("algorithm"));
        String rawType = cursor.getString(cursor.getColumnIndex("type"));
        // Any raw type containing "private" becomes "private", and any other non-null value
        // becomes "public". For example, "private_key" gives "private" and "pub" gives "public".
        if (rawType != null) {
            type = rawType.contains("private") ? "private" : "public";
        } else {
            type = null;
        }
        // The user columns are optional. Name and email are read only when a user_name column
        // exists; otherwise both stay null.
        if (cursor.getColumnIndex("user_name") > -1) {
            name = cursor.getString(cursor.getColumnIndex("user_name"));
            email = cursor.getString(cursor.getColumnIndex("user_email"));
        } else {
            name = null;
            email = null;
        }
    }

    /**
     * Every key field comes from the master key, and only the type comes from the ring itself.
     */
    public PGPKeyInfoWrapper(PGPKeyRingWrapper keyRingWrapper) {
        PGPKeyWrapper masterKey = keyRingWrapper.getMasterKey();
        expiresAt = masterKey.getExpiresAt();
        createdAt = masterKey.getCreationDate();
        revoked = masterKey.isRevoked();
        isSigningKey = masterKey.isSigningKey();
        isEncryptionKey = masterKey.isEncryptionKey();
        fingerprint = masterKey.getFingerprintEncoded();
        keyId = masterKey.getKeyId();
        algorithm = masterKey.getAlgorithm();
        type = keyRingWrapper.getType();

        // Only the first user ID is used, split into a name and email pair. A ring with no user
        // IDs leaves both null.
        if (!keyRingWrapper.getUserIds().isEmpty()) {
            String rawUserId = keyRingWrapper.getUserIds().get(0);
            Pair<String, String> parsedUserId = PgpFormattingUtil.parseUserId(rawUserId);
            name = parsedUserId.first;
            email = parsedUserId.second;
        } else {
            name = null;
            email = null;
        }

    }

    @Override
    public String getFingerprintEncoded() {
        return fingerprint;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isRevoked() {
        return revoked;
    }

    @Override
    public long getCreationDate() {
        return createdAt;
    }

    @Override
    public boolean isSigningKey() {
        return isSigningKey;
    }

    @Override
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * An expiry of 0 means the key never expires. Otherwise the key counts as expired once the
     * current time in milliseconds passes the stored value.
     */
    @Override
    public boolean isExpired() {
        return getExpiresAt() != 0L && getExpiresAt() < (System.currentTimeMillis());
    }

    @Override
    public boolean isEncryptionKey() {
        return isEncryptionKey;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
