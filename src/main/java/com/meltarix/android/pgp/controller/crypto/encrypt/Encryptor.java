/*
 * Encrypts the file at a given path into ASCII-armored OpenPGP for a set of recipient public keys,
 * and can also sign it. If signing is requested and a passphrase is given, encrypt first unlocks
 * the secret key and builds a SHA-512 signature generator. enablePgpDataCompression then reads the
 * source file into a ZIP-compressed temp file holding the literal data and, when signing, the
 * signature packets, and deletes the source. encrypt then encrypts that temp file with AES-256 for
 * each recipient, armors it into memory and writes the result to a second temp file whose Uri it
 * returns. Each failure returns a result with a null Uri and a numeric code.
 */
package com.meltarix.android.pgp.controller.crypto.encrypt;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.model.EncryptUriResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class Encryptor {
    /**
     * The result carries a Uri only on success. Signing happens only when isSigningAllowed is true
     * and privateKeyPass is non-null; otherwise the file is encrypted unsigned, and secretKey and
     * keyManager are not used.
     */
    public EncryptUriResult encrypt(Context context, String mimeMessagePath, Collection<PGPPublicKey> pgpPublicKeys
        , boolean isSigningAllowed, boolean withIntegrityCheck, String providerName, PGPSecretKey secretKey
        , char[] privateKeyPass, KeyManager keyManager) {
        // Stays null when not signing; enablePgpDataCompression checks for null to skip every
        // signature step.
        PGPSignatureGenerator signatureGenerator = null;

        if (isSigningAllowed && privateKeyPass != null) {
            // Taken once, before the key is unlocked, and written into the hashed subpackets as
            // the signature creation time.
            Date creationTimestamp = new Date();
            //check if signing key is available
            if (secretKey == null) {
                return new EncryptUriResult(null, 9,
                    2);
            }
            // The signing algorithm follows the secret key's own public-key algorithm, paired with
            // SHA-512 as the hash.
            PGPContentSignerBuilder contentSignerBuilder = new JcaPGPContentSignerBuilder(secretKey.getPublicKey()
                .getAlgorithm(), HashAlgorithmTags.SHA512)
                .setProvider(providerName);
            PGPPrivateKey privateKey;

            try {
                // The passphrase decrypts the secret key; a PGPException here is treated as a
                // wrong password and gets its own code, distinct from the missing-key code.
                PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                    .build(privateKeyPass);
                privateKey = secretKey.extractPrivateKey(decryptor);
            } catch (PGPException e) {
                Log.e("Encryptor", "wrong private key password", e);
                return new EncryptUriResult(null, 8, 2);
            }
            try {
                // A null private key is reported with the same code as a missing secret key.
                if (privateKey == null) {
                    return new EncryptUriResult(null, 9
                        , 2);
                }
                String userId = keyManager.getUserId(context, privateKey.getKeyID());
                signatureGenerator = new PGPSignatureGenerator(contentSignerBuilder);
                // BINARY_DOCUMENT means the signature covers exactly the raw file bytes passed to
                // update() later; init must come before any update.
                signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, privateKey);
                PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
                spGen.setSignerUserID(false, userId);
                spGen.setSignatureCreationTime(false, creationTimestamp);
                signatureGenerator.setHashedSubpackets(spGen.generate());
            } catch (PGPException e) {
                Log.e("Encryptor", "signature generator error", e);
                return new EncryptUriResult(null, 2
                    , 2);
            }

        }

        try {
            // Compression runs first and consumes the signature generator, so every signature
            // packet ends up inside the compressed temp file.
            File compressedFile = enablePgpDataCompression(mimeMessagePath, signatureGenerator);
            PGPEncryptedDataGenerator encryptedDataGenerator = getPgpEncryptedDataGenerator(pgpPublicKeys
                , withIntegrityCheck, providerName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The armored ciphertext is built fully in memory and only written to disk after
            // encryption finishes.
            ArmoredOutputStream armoredOutputStream = new ArmoredOutputStream(byteArrayOutputStream);
            armoredOutputStream.setHeader("Version", "Android PGP Lib 1.7.5");
            armoredOutputStream.setHeader("Charset", "UTF-8");
            FileInputStream fileInputStream = new FileInputStream(compressedFile);
            int length;

            try {
                OutputStream outputStreamForEncryption = encryptedDataGenerator.open(armoredOutputStream,
                    fileInputStream.available());
                byte[] buffer = new byte[512 * 1024];

                while ((length = fileInputStream.read(buffer)) != -1) {
                    outputStreamForEncryption.write(buffer, 0, length);
                }

                // The encryption stream is closed first so its final bytes reach the armor before
                // the armor writes its trailer.
                outputStreamForEncryption.close();
                armoredOutputStream.close();
            } finally {
                fileInputStream.close();
                // The compressed temp file is removed whether encryption succeeded or threw.
                compressedFile.delete(); //close and delete the compressed file
            }

            // With a null suffix, createTempFile uses ".tmp" in the default temp directory.
            File encryptedFile = File.createTempFile("pgp_encrypted", null);
            FileOutputStream fileOutputStream = new FileOutputStream(encryptedFile);
            IOUtils.write(byteArrayOutputStream.toByteArray(), fileOutputStream);
            fileOutputStream.close();
            byteArrayOutputStream.close();

            return new EncryptUriResult(Uri.fromFile(encryptedFile), 1
                , 2);
        } catch (PGPException | IOException e) {

            Log.e("Encryptor", "Unable to encrypt the mimeMessagePath", e);
        }

        // Reached only after a PGPException or IOException has been caught and logged.
        return new EncryptUriResult(null, 2, 2);
    }

    private PGPEncryptedDataGenerator getPgpEncryptedDataGenerator(Collection<PGPPublicKey> publicKeys,
        boolean withIntegrityCheck, String providerName) {
        // The session key uses AES-256 no matter which recipient keys are given.
        int encSymmetricKeyAlgorithm = SymmetricKeyAlgorithmTags.AES_256;
        PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(
            new JcePGPDataEncryptorBuilder(encSymmetricKeyAlgorithm)
                .setWithIntegrityPacket(withIntegrityCheck)
                .setSecureRandom(new SecureRandom())
                .setProvider(providerName));

        // One key-encryption method is added per recipient, so the session key is wrapped
        // separately for each key in the collection.
        for (PGPPublicKey key : publicKeys) {
            encryptedDataGenerator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key)
                .setProvider(providerName));
        }
        return encryptedDataGenerator;
    }

    private File enablePgpDataCompression(String mimeMessagePath, PGPSignatureGenerator signatureGenerator)
        throws IOException, PGPException {
        // The compressed packet wraps everything written below, including the one-pass signature,
        // the literal data and the signature.
        PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        File pgpCompressedFile = File.createTempFile("pgp_compress", null);
        FileOutputStream fileOutputStream = new FileOutputStream(pgpCompressedFile);
        FileInputStream fileInputStream = null;
        try {
            OutputStream compressedOutputStream = compressedDataGenerator.open(fileOutputStream);

            if (signatureGenerator != null) {
                // The one-pass signature packet goes before the literal data so a verifier can
                // hash the content while reading it; false marks it as not nested.
                signatureGenerator.generateOnePassVersion(false).encode(compressedOutputStream);
            }
            PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
            File mimeMessageFile = new File(mimeMessagePath);
            fileInputStream = new FileInputStream(mimeMessageFile);
            int length;

            // The literal packet is binary, uses the console file-name marker, takes its length
            // from available() and is stamped with the current time.
            OutputStream literalOutputStream = literalDataGenerator.open(compressedOutputStream
                , PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, fileInputStream.available(), new Date());

            byte[] buffer = new byte[512 * 1024];

            while ((length = fileInputStream.read(buffer)) != -1) {
                literalOutputStream.write(buffer, 0, length);

                if (signatureGenerator != null) {
                    // Each chunk goes both into the literal packet and into the signature hash, so
                    // the signature covers the same bytes that are encrypted.
                    signatureGenerator.update(buffer, 0, length);
                }
            }

            fileInputStream.close();
            // The source file is deleted right after it has been read, before the signature is
            // written.
            mimeMessageFile.delete(); //close and delete the source file

            if (signatureGenerator != null) {
                signatureGenerator.generate().encode(literalOutputStream);
            }

            // Literal then compressed generators are closed in nesting order so each outer packet
            // is finished after its inner one.
            literalDataGenerator.close();
            compressedDataGenerator.close();
            fileOutputStream.close();
        } finally {
            // These covers only matter on exception paths; on success both streams are already
            // closed.
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }

        return pgpCompressedFile;
    }

}
