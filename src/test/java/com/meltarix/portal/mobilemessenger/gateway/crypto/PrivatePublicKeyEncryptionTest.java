/*
 * Checks key agreement and encryption between two users. Each user has its own CryptoHelper
 * preferences and a temporary directory. From the other's public key, each derives a pair of keys,
 * and the two pairs must be equal. Text and a 20000-byte stream encrypted by one side then decrypt
 * on the other. The second test flips one bit of the MAC and expects the string, byte and stream
 * decryptions to fail with SecurityException, GeneralSecurityException and IOException in turn.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionProperties;
import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivatePublicKeyEncryptionTest {

    private static final String ALICE = "alice@localhost";
    private static final String BOB = "bob@localhost";

    /**
     * Each name gets its own preferences and directory, so two users never share keys; every test
     * uses fresh names.
     */
    private static PrivatePublicKeyEncryption user(String name) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        CryptoHelper helper = new CryptoHelper(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        return new PrivatePublicKeyEncryption(helper, Files.createTempDirectory(name).toFile());
    }

    @Test
    public void keysAgreedByTwoUsersEncryptTextAndStreamsForEachOther() throws Exception {
        PrivatePublicKeyEncryption alice = user("alice");
        PrivatePublicKeyEncryption bob = user("bob");
        // The public key is expected to be 32 bytes long.
        assertEquals(32, alice.getPublicKey().length);

        // Both sides pass the addresses in the same order, ALICE then BOB, and so derive the same
        // pair; elements 0 and 1 go together into every encrypt and decrypt call.
        byte[][] aliceSend = alice.generateSharedSecret(ALICE, BOB, bob.getPublicKey());
        byte[][] bobReceive = bob.generateSharedSecret(ALICE, BOB, alice.getPublicKey());
        assertArrayEquals(aliceSend[0], bobReceive[0]);
        assertArrayEquals(aliceSend[1], bobReceive[1]);

        EncryptionResult text = alice.encryptString("Hello Bob", aliceSend[0], aliceSend[1]);
        assertEquals("Hello Bob", bob.decryptString(text, bobReceive[0], bobReceive[1]));

        byte[] data = new byte[20000];
        // Seed 1 makes the random data the same on every run.
        new java.util.Random(1).nextBytes(data);
        File encrypted = File.createTempFile("upload", ".encrypted");
        // The receiver needs the returned IV and HMAC to decrypt, and the decrypted size must
        // equal the input length.
        EncryptionProperties props = alice.encryptStreamToFile(new ByteArrayInputStream(data), encrypted, aliceSend[0], aliceSend[1]);
        assertEquals(Long.valueOf(data.length), props.getDecryptedSize());
        try (InputStream in = bob.getDecryptingStream(new FileInputStream(encrypted), props.getIv(), props.getHmac(),
                bobReceive[0], bobReceive[1])) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void tamperedMacIsRejected() throws Exception {
        PrivatePublicKeyEncryption alice = user("alice2");
        PrivatePublicKeyEncryption bob = user("bob2");
        byte[][] keys = alice.generateSharedSecret(ALICE, BOB, bob.getPublicKey());
        EncryptionResult text = alice.encryptString("Hello Bob", keys[0], keys[1]);
        byte[] mac = text.getHmac().clone();
        // XOR with 1 flips the lowest bit of the first MAC byte, the smallest change there is.
        mac[0] ^= 1;

        try {
            alice.decryptString(new EncryptionResult(text.getIv(), text.getEncryptedData(), mac, null), keys[0], keys[1]);
            fail("tampered text decrypted");
        } catch (SecurityException expected) {
        }
        try {
            alice.decryptBytes(text.getEncryptedData(), text.getIv(), mac, keys[0], keys[1]);
            fail("tampered bytes decrypted");
        } catch (GeneralSecurityException expected) {
        }
        File encrypted = File.createTempFile("upload", ".encrypted");
        EncryptionProperties props = alice.encryptStreamToFile(new ByteArrayInputStream(new byte[100]), encrypted, keys[0], keys[1]);
        byte[] streamMac = props.getHmac().clone();
        streamMac[0] ^= 1;
        // The stream is expected to fail while being read or closed, so readAllBytes sits inside
        // the try that catches the IOException.
        try (InputStream in = alice.getDecryptingStream(new FileInputStream(encrypted), props.getIv(), streamMac, keys[0], keys[1])) {
            in.readAllBytes();
            fail("tampered stream decrypted");
        } catch (IOException expected) {
        }
    }
}
