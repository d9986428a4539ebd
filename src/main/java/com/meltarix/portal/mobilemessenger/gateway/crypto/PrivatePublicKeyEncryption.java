package com.meltarix.portal.mobilemessenger.gateway.crypto;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionProperties;
import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.crypto.MessengerEncryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's X25519 key pair and the messenger's symmetric encryption: AES-256 in CBC mode with
 * a random IV, authenticated by HMAC-SHA256 over IV and ciphertext. The key pair is created on
 * first use and kept in the module's files directory, encrypted for local storage.
 */
public class PrivatePublicKeyEncryption implements MessengerEncryption {

    static final String KEY_PAIR_FILE_NAME = "messenger_key_pair";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final int IV_LENGTH = 16;

    private final CryptoHelper cryptoHelper;
    private final File keyPairFile;
    private final SecureRandom random = new SecureRandom();
    private PrivateKey privateKey;
    private byte[] publicKey;

    public PrivatePublicKeyEncryption(CryptoHelper cryptoHelper, File moduleFilesDir) {
        this.cryptoHelper = cryptoHelper;
        this.keyPairFile = new File(moduleFilesDir, KEY_PAIR_FILE_NAME);
    }

    private synchronized void ensureKeyPair() throws IOException {
        if (privateKey != null) {
            return;
        }
        try {
            byte[] privateEncoded;
            if (keyPairFile.isFile()) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(keyPairFile)) {
                    cryptoHelper.decryptLocalStorage(in, plain);
                }
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(plain.toByteArray()));
                publicKey = new byte[data.readInt()];
                data.readFully(publicKey);
                privateEncoded = new byte[data.readInt()];
                data.readFully(privateEncoded);
            } else {
                KeyPair keyPair = ECDHCryptoLib.generateKeyPair();
                publicKey = ECDHCryptoLib.toRawPublicKey(keyPair.getPublic());
                privateEncoded = keyPair.getPrivate().getEncoded();
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(plain);
                data.writeInt(publicKey.length);
                data.write(publicKey);
                data.writeInt(privateEncoded.length);
                data.write(privateEncoded);
                keyPairFile.getParentFile().mkdirs();
                cryptoHelper.encryptLocalStorage(new ByteArrayInputStream(plain.toByteArray()), keyPairFile);
            }
            privateKey = ECDHCryptoLib.toPrivateKey(privateEncoded);
        } catch (GeneralSecurityException e) {
            throw new IOException("Key pair unavailable", e);
        }
    }

    /** Forgets the key pair and deletes its file; the next use creates a new one. */
    public synchronized void deletePrivatePublicKeyPair() {
        privateKey = null;
        publicKey = null;
        keyPairFile.delete();
    }

    @Override
    public synchronized byte[] getPublicKey() throws IOException {
        ensureKeyPair();
        return publicKey.clone();
    }

    @Override
    public byte[] getPublicKeyId() throws IOException {
        return createPublicKeyId(getPublicKey());
    }

    /** The first 16 bytes of the public key's SHA-256 hash (the key id length the key query answers carry). */
    @Override
    public byte[] createPublicKeyId(byte[] publicKey) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(publicKey), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both keys are HMAC-SHA256 of the X25519 secret over a label and the two JIDs, so the keys for
     * one direction differ from those for the other.
     */
    @Override
    public synchronized byte[][] generateSharedSecret(String fromJid, String toJid, byte[] peerPublicKey)
            throws IOException, GeneralSecurityException {
        ensureKeyPair();
        byte[] secret = ECDHCryptoLib.calculateAgreement(privateKey, peerPublicKey);
        String direction = fromJid + '\0' + toJid;
        return new byte[][]{hmac(secret, "key\0" + direction), hmac(secret, "mac\0" + direction)};
    }

    private static byte[] hmac(byte[] key, String label) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(new SecretKeySpec(key, HMAC));
        return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public EncryptionResult encryptBytes(byte[] data, byte[] key, byte[] macKey) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            Mac mac = mac(macKey, iv);
            return new EncryptionResult(iv, ciphertext, mac.doFinal(ciphertext), (long) data.length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    @Override
    public byte[] decryptBytes(byte[] ciphertext, byte[] iv, byte[] mac, byte[] key, byte[] macKey)
            throws GeneralSecurityException {
        if (!MessageDigest.isEqual(mac(macKey, iv).doFinal(ciphertext), mac)) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(ciphertext);
    }

    @Override
    public EncryptionResult encryptString(String text, byte[] key, byte[] macKey) {
        return encryptBytes(text.getBytes(StandardCharsets.UTF_8), key, macKey);
    }

    @Override
    public String decryptString(EncryptionResult encrypted, byte[] key, byte[] macKey) throws GeneralSecurityException {
        byte[] iv = encrypted.getIv();
        byte[] ciphertext = encrypted.getEncryptedData();
        if (!MessageDigest.isEqual(mac(macKey, iv).doFinal(ciphertext), encrypted.getHmac())) {
            throw new SecurityException("MAC mismatch");
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    @Override
    public EncryptionProperties encryptStreamToFile(InputStream in, File fileOut, byte[] key, byte[] macKey)
            throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        Mac mac = mac(macKey, iv);
        long size = 0;
        try (OutputStream out = new FileOutputStream(fileOut)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                size += read;
                writeAndMac(cipher.update(buffer, 0, read), mac, out);
            }
            writeAndMac(cipher.doFinal(), mac, out);
        }
        return new EncryptionProperties(iv, mac.doFinal(), size);
    }

    private static void writeAndMac(byte[] ciphertext, Mac mac, OutputStream out) throws IOException {
        if (ciphertext != null) {
            mac.update(ciphertext);
            out.write(ciphertext);
        }
    }

    @Override
    public InputStream getDecryptingStream(final InputStream in, byte[] iv, final byte[] expectedMac, byte[] key,
                                           byte[] macKey) throws GeneralSecurityException {
        final Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
        final Mac mac = mac(macKey, iv);
        return new InputStream() {
            private final byte[] chunk = new byte[8192];
            private byte[] plain = new byte[0];
            private int position;
            private boolean finished;

            /** @return false at the end of the data */
            private boolean fill() throws IOException {
                while (position == plain.length && !finished) {
                    int read = in.read(chunk);
                    try {
                        if (read == -1) {
                            finished = true;
                            if (!MessageDigest.isEqual(mac.doFinal(), expectedMac)) {
                                throw new IOException("MAC mismatch");
                            }
                            plain = cipher.doFinal();
                        } else {
                            mac.update(chunk, 0, read);
                            byte[] part = cipher.update(chunk, 0, read);
                            plain = part != null ? part : new byte[0];
                        }
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                    position = 0;
                }
                return position < plain.length;
            }

            @Override
            public int read() throws IOException {
                return fill() ? plain[position++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                int count = Math.min(len, plain.length - position);
                System.arraycopy(plain, position, b, off, count);
                position += count;
                return count;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static Mac mac(byte[] macKey, byte[] iv) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(new SecretKeySpec(macKey, HMAC));
        mac.update(iv);
        return mac;
    }
}
