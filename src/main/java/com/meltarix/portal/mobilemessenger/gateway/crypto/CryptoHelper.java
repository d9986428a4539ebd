/*
 * Every encrypt path goes through newEncryptingCipher, which writes a fresh IV to the output
 * first. Every decrypt path goes through getLocalStorageDecryptingStream, which reads that IV
 * back. The key is loaded or created lazily under the object's lock and then cached. deriveKey
 * turns it into separate keys for each purpose, and the string methods wrap the stream methods
 * with UTF-8 and Base64.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.CryptoListener;
import com.meltarix.portal.mobilemessenger.crypto.LocalStorageEncryption;
import com.meltarix.portal.mobilemessenger.util.IOUtils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of data kept on the device (files, preferences, the database password) with one
 * 256-bit local storage key, created on first use and kept in the raw preferences. Encrypted data
 * is a random 16-byte IV followed by the AES-CBC ciphertext.
 */
public class CryptoHelper implements LocalStorageEncryption {

    /** The raw preferences key holding the local storage key; CryptoPreferences leaves it alone. */
    public static final String PREF_LOCAL_STORAGE_KEY = "local_storage_key";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences rawPreferences;
    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    public CryptoHelper(SharedPreferences rawPreferences) {
        this.rawPreferences = rawPreferences;
    }

    private synchronized SecretKeySpec getKey() {
        // synchronized so that two threads using the helper for the first time cannot generate two
        // different keys.
        if (key == null) {
            String stored = rawPreferences.getString(PREF_LOCAL_STORAGE_KEY, null);
            byte[] bytes;
            if (stored != null) {
                bytes = StringUtils.decodeBase64(stored);
            } else {
                bytes = new byte[32];
                random.nextBytes(bytes);
                // commit writes to storage before returning, unlike apply, which writes in the
                // background. If this entry is lost, nothing encrypted under the key can be
                // decrypted again.
                rawPreferences.edit().putString(PREF_LOCAL_STORAGE_KEY, StringUtils.toBase64(bytes)).commit();
            }
            key = new SecretKeySpec(bytes, "AES");
        }
        return key;
    }

    /** A key for one purpose, derived from the local storage key. */
    public byte[] deriveKey(String purpose) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(getKey().getEncoded(), "HmacSHA256"));
        // HMAC-SHA256 of the UTF-8 purpose under the storage key always gives 32 bytes. The same
        // purpose yields the same key as long as the stored key is unchanged, and different
        // purposes yield different keys.
        return mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
    }

    private Cipher newEncryptingCipher(OutputStream out) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // The IV is written before any ciphertext, which is where getLocalStorageDecryptingStream
        // reads it.
        out.write(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * @return the number of plain bytes encrypted
     */
    public long encryptLocalStorage(InputStream in, OutputStream out, CryptoListener listener)
            throws GeneralSecurityException, IOException {
        Cipher cipher = newEncryptingCipher(out);
        byte[] buffer = new byte[8192];
        long size = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            byte[] encrypted = cipher.update(buffer, 0, read);
            // update returns null when it has no output yet, so nothing is written in that case.
            if (encrypted != null) {
                out.write(encrypted);
            }
            size += read;
            if (listener != null) {
                listener.onCryptoProgress(size);
            }
        }
        // doFinal adds PKCS5 padding of at least one byte. Example: 20000 plain bytes are read as
        // 8192, 8192 and 3616, and the listener sees 8192, 16384 and 20000. The output is 16 IV
        // bytes plus 20016 ciphertext bytes, because 20000 is a multiple of 16 and gets a whole
        // block of padding. Neither stream is closed here.
        out.write(cipher.doFinal());
        return size;
    }

    @Override
    public long encryptLocalStorage(InputStream inStream, File fileOut) throws GeneralSecurityException, IOException {
        // Only the file stream opened here is closed; closing inStream is left to the caller.
        OutputStream out = new FileOutputStream(fileOut);
        try {
            return encryptLocalStorage(inStream, out, null);
        } finally {
            out.close();
        }
    }

    @Override
    public InputStream getLocalStorageDecryptingStream(InputStream inputStream)
            throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        // readFully throws EOFException when fewer than 16 bytes are present; the returned stream
        // reads from just after the IV.
        new DataInputStream(inputStream).readFully(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
        return new CipherInputStream(inputStream, cipher);
    }

    @Override
    public void decryptLocalStorage(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        IOUtils.copyAllBytes(getLocalStorageDecryptingStream(in), out);
    }

    @Override
    public void decryptLocalFile(File fileIn, File fileOut) throws GeneralSecurityException, IOException {
        InputStream in = new FileInputStream(fileIn);
        try {
            // The output is opened only after the input has opened, so a missing input file leaves
            // any existing output untouched; the nested finally blocks close both streams in
            // reverse order.
            OutputStream out = new FileOutputStream(fileOut);
            try {
                decryptLocalStorage(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Encrypts a short text to Base64. */
    public String encryptString(String plain) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptLocalStorage(new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8)), out, null);
        // Example: a 2-byte text gives 16 IV bytes plus one 16-byte block, 32 bytes in all, which
        // Base64 turns into 44 characters.
        return StringUtils.toBase64(out.toByteArray());
    }

    public String decryptString(String encrypted) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Expects exactly what encryptString produces, Base64 of the IV followed by the
        // ciphertext, and decodes the result as UTF-8.
        decryptLocalStorage(new ByteArrayInputStream(StringUtils.decodeBase64(encrypted)), out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
