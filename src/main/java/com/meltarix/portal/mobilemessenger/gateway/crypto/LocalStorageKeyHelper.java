package com.meltarix.portal.mobilemessenger.gateway.crypto;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.GeneralSecurityException;

import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.EncryptedDatabaseOpenHelper;

/**
 * Opens the encrypted database with a password derived from the local storage key.
 */
public final class LocalStorageKeyHelper {

    private LocalStorageKeyHelper() {
    }

    public static Database getWritableDatabase(CryptoHelper cryptoHelper, EncryptedDatabaseOpenHelper openHelper) {
        String password;
        try {
            password = StringUtils.toBase64(cryptoHelper.deriveKey("database"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No database key", e);
        }
        return openHelper.getEncryptedWritableDb(password);
    }
}
