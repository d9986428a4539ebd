package com.melletix.k9.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melletix.k9.MailApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encrypts secrets of the app (login tokens, refresh tokens, key passwords) with an AES key that
 * is made on the first encryption and kept in the app's private storage. Encrypted data is the 12 byte IV
 * followed by the AES/GCM ciphertext, so tampering or a wrong key is detected on decryption.
 */
public class EncryptHelper {
    /** Encrypted login tokens keep the prefix of plain ones, so store URIs are recognised as tokens. */
    private static final String TOKEN_PREFIX = "urn:password:mobiletoken:";
    private static final String PREFS = "EncryptHelper";
    private static final String KEY = "key";
    private static final int IV_LENGTH = 12;

    private static EncryptHelper instance;

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    private EncryptHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
    }

    /**
     * The key is made when the first secret is encrypted, so {@link #hasKey()} tells whether
     * anything was encrypted yet.
     */
    private synchronized SecretKey encryptionKey() {
        if (key == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES is not available", e);
            }
            prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        }
        return key;
    }

    public static synchronized EncryptHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Whether a key was made already; before that, tokens in store URIs are not encrypted.
     */
    public static boolean hasKey() {
        return MailApplication.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY);
    }

    public byte[] encrpyt(CharSequence plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, iv));
            byte[] cipherText = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * The plain text, or null when the data was not encrypted with this app's key.
     */
    public String decrypt(byte[] encrypted) {
        SecretKey key;
        synchronized (this) {
            key = this.key;
        }
        if (key == null || encrypted == null || encrypted.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
            return new String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            Timber.w(e, "Data could not be decrypted");
            return null;
        }
    }

    /**
     * The token encrypted and encoded for the user info of a store URI, with the token prefix.
     */
    public String encryptToken(String token) {
        return TOKEN_PREFIX + Base64.encodeToString(encrpyt(token), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The token from the user info of a store URI. A token stored before encryption was used is
     * returned as it is.
     */
    public String decryptToken(String userInfo) {
        String encoded = userInfo.startsWith(TOKEN_PREFIX) ? userInfo.substring(TOKEN_PREFIX.length()) : userInfo;
        String token = null;
        try {
            token = decrypt(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (IllegalArgumentException e) {
            Timber.d("Login token is not encrypted");
        }
        return token != null ? token : userInfo;
    }
}
