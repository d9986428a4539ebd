/*
 * Exercises CryptoManager against key rings made by PgpTestKeys and imported through KeyManager
 * under two account ids. The first test signs and encrypts a MIME file for two recipients, then
 * decrypts the result file once as the other recipient and once with a wrong passphrase, checking
 * result codes, signature status and the returned bytes. The second test hand-builds a message
 * that is only signed, with no encryption layer, and checks the result code that decrypt reports
 * for it.
 */
package com.meltarix.android.pgp.controller.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.model.DecryptStreamResult;
import com.meltarix.android.pgp.model.EncryptUriResult;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

@RunWith(RobolectricTestRunner.class)
public class CryptoManagerTest {

    /**
     * Headers and body are separated by CRLF CRLF; the decrypted stream is compared to this string
     * byte for byte, so any line-ending change along the way fails the test.
     */
    private static final String MIME = "Content-Type: text/plain; charset=UTF-8\r\n\r\nMeet at noon.\r\n";

    @Test
    public void signedMailForTwoRecipientsDecryptsWithTheRightPassphraseOnly() throws Exception {
        Context context = PgpTestKeys.appWithKeyStore();
        PGPSecretKeyRing alice = PgpTestKeys.generate("Alice <alice@example.com>", "alice-pass");
        PGPSecretKeyRing bob = PgpTestKeys.generate("Bob <bob@example.com>", "bob-pass");
        // Each account imports its own secret ring and only the public ring of the other, so
        // account 1 can encrypt to and verify Bob, and account 2 can decrypt and verify Alice.
        KeyManager aliceKeys = KeyManager.fromAccountId(1);
        aliceKeys.importMyOwnKeyRing(context, alice);
        aliceKeys.importKeyRing(context, PGPKeyRingWrapper.wrap(PgpTestKeys.publicRing(bob)));
        KeyManager bobKeys = KeyManager.fromAccountId(2);
        bobKeys.importMyOwnKeyRing(context, bob);
        bobKeys.importKeyRing(context, PGPKeyRingWrapper.wrap(PgpTestKeys.publicRing(alice)));

        File mime = File.createTempFile("mail", ".eml");
        Files.write(mime.toPath(), MIME.getBytes(StandardCharsets.UTF_8));
        CryptoManager cryptoManager = new CryptoManager();
        // Both recipients' public keys are passed, so the output can be opened by either one;
        // Alice's passphrase unlocks her signing key.
        EncryptUriResult encrypted = cryptoManager.encrypt(context, mime.getPath(),
                Arrays.asList(aliceKeys.getValidPublicKeyForEncryption(context, "alice@example.com"),
                        aliceKeys.getValidPublicKeyForEncryption(context, "bob@example.com")),
                aliceKeys.getValidSigningKey(context, "alice@example.com"), "alice-pass".toCharArray(), aliceKeys);
        assertEquals(1, encrypted.getResultCode());
        File encryptedFile = new File(encrypted.getResult().getPath());

        try (InputStream in = new FileInputStream(encryptedFile)) {
            // Bob decrypts with his own passphrase; the test expects signature status 1 because
            // Alice's public ring was imported into account 2.
            DecryptStreamResult result = cryptoManager.decrypt(context, in, bobKeys, "bob-pass".toCharArray(), "alice@example.com", null);
            assertEquals(1, result.getResultCode());
            assertEquals(1, result.getSignatureStatus());
            assertEquals(MIME, new String(result.getResult().readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(result.verifyIntegrity());
        }
        try (InputStream in = new FileInputStream(encryptedFile)) {
            // Alice is also a recipient here, so only the wrong passphrase stands between her key
            // and the content; the expected code is 8.
            assertEquals(8, cryptoManager.decrypt(context, in, aliceKeys, "wrong".toCharArray(), "alice@example.com", null).getResultCode());
        }
    }

    @Test
    public void aSignedButUnencryptedMailIsReportedAsNotEncrypted() throws Exception {
        Context context = PgpTestKeys.appWithKeyStore();
        PGPSecretKeyRing alice = PgpTestKeys.generate("Alice <alice@example.com>", "alice-pass");
        // The signature covers the raw literal bytes as a binary document, signed with Alice's
        // master key unlocked by her passphrase.
        PGPSignatureGenerator signer = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256));
        signer.init(PGPSignature.BINARY_DOCUMENT, alice.getSecretKey().extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build("alice-pass".toCharArray())));
        byte[] text = MIME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // Packets follow the one-pass layout: one-pass header, literal data, then the signature;
        // false marks the one-pass packet as not nested.
        signer.generateOnePassVersion(false).encode(signed);
        try (OutputStream out = new PGPLiteralDataGenerator().open(signed, PGPLiteralData.BINARY, "", text.length, new Date())) {
            out.write(text);
        }
        // The signer must be fed exactly the bytes written into the literal packet, or the
        // trailing signature would not match them.
        signer.update(text);
        signer.generate().encode(signed);

        assertEquals(3, new CryptoManager().decrypt(context, new ByteArrayInputStream(signed.toByteArray()),
                KeyManager.fromAccountId(1), "alice-pass".toCharArray(), "alice@example.com", null).getResultCode());
    }
}
