package com.meltarix.android.pgp;

import android.content.Context;

import com.meltarix.android.pgp.db.PgpProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.spongycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * Test key material made the way a mail client or the web setup makes it, and small HTTP calls to the stand-in server.
 */
public final class PgpTestKeys {

    public static final String XUI = "pgp-test";

    /** The application with its key store provider set up as the manifest declares it. */
    public static Context appWithKeyStore() {
        // The key store puts the SpongyCastle provider first; the JVM's trust store (read by OkHttp's TLS set-up, which
        // Android does not have) must still be read by the JDK's own PKCS12 key store.
        System.setProperty("javax.net.ssl.trustStoreProvider", "SUN");
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PgpProvider.class);
        return context;
    }

    /** A key ring with an RSA signing master key and an RSA encryption subkey, protected by the passphrase. */
    public static PGPSecretKeyRing generate(String userId, String passphrase) throws Exception {
        RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        Date created = new Date(System.currentTimeMillis() - 60000);
        BcPGPKeyPair master = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), created);
        BcPGPKeyPair sub = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), created);
        PGPSignatureSubpacketGenerator masterFlags = new PGPSignatureSubpacketGenerator();
        masterFlags.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        PGPSignatureSubpacketGenerator subFlags = new PGPSignatureSubpacketGenerator();
        subFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, userId, sha1,
                masterFlags.generate(), null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(passphrase.toCharArray()));
        generator.addSubKey(sub, subFlags.generate(), null);
        // read back, as rings reach the app, so their subkeys encode as subkeys
        return new PGPSecretKeyRing(generator.generateSecretKeyRing().getEncoded(), new BcKeyFingerprintCalculator());
    }

    public static PGPPublicKeyRing publicRing(PGPSecretKeyRing ring) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (java.util.Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
            it.next().encode(out);
        }
        return new PGPPublicKeyRing(out.toByteArray(), new BcKeyFingerprintCalculator());
    }

    public static byte[] armored(PGPKeyRing ring) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armor = new ArmoredOutputStream(out)) {
            ring.encode(armor);
        }
        return out.toByteArray();
    }

    /** What the web setup leaves in the private key safe: key ring and "Pwd: passphrase", encrypted with the setup code. */
    public static byte[] privateKeySafe(PGPSecretKeyRing ring, String passphrase, String code) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ring.encode(plain);
        byte[] pwd = ("Pwd: " + passphrase).getBytes(StandardCharsets.UTF_8);
        PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        try (OutputStream out = literal.open(plain, PGPLiteralData.UTF8, "pwd", pwd.length, new Date())) {
            out.write(pwd);
        }
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPBEKeyEncryptionMethodGenerator(code.toCharArray()));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ArmoredOutputStream armor = new ArmoredOutputStream(result);
             OutputStream out = generator.open(armor, plain.size())) {
            out.write(plain.toByteArray());
        }
        return result.toByteArray();
    }

    /** Sends a request to the stand-in server and returns the status; etag[0] receives the ETag header if given. */
    public static int call(String method, String url, String ifMatch, byte[] body, String[] etag) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-UI-APP", XUI);
        if (ifMatch != null) {
            c.setRequestProperty("If-Match", ifMatch);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        if (etag != null) {
            etag[0] = c.getHeaderField("ETag");
        }
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.readAllBytes();
            }
        }
        return status;
    }

    private PgpTestKeys() {
    }
}
