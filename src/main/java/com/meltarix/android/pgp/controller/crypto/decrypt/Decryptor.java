/*
 * Decrypts OpenPGP messages that were public-key encrypted to one of the user's keys, then
 * optionally checks a one-pass signature, and separately recovers a password-protected secret key
 * ring together with a stored password. Both paths share one pipeline: getEncryptedDataList
 * locates the encrypted packet list, a per-packet helper opens a clear stream, getUncompressedData
 * unwraps compression, and the resulting object factory is walked until literal data or key rings
 * appear. Failures come back as result objects carrying integer codes rather than exceptions,
 * except for IO errors and decompression failures in decrypt. Every long step first polls the
 * optional CancelledInterface through isCancelled.
 */
package com.meltarix.android.pgp.controller.crypto.decrypt;

import android.content.Context;
import android.util.Log;

import com.meltarix.android.pgp.controller.crypto.CancelledInterface;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.model.CryptoResult;
import com.meltarix.android.pgp.model.DecryptStreamResult;
import com.meltarix.android.pgp.model.PrivateKeyRecoveryResult;
import com.meltarix.android.pgp.openpgp.PGPKeyWrapper;
import com.meltarix.portal.android.lib.util.Io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignature;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPBEEncryptedData;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PBEDataDecryptorFactory;
import org.spongycastle.openpgp.operator.PGPDigestCalculatorProvider;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBEDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * Holds no per-message state besides the cancel hook and the debug flag, so one instance can run
 * several decrypt calls in a row.
 */
public class Decryptor  {
    private static final String LOGTAG = Decryptor.class.getSimpleName();

    private final CancelledInterface cancelInterface;
    /**
     * When true, progress is logged and an unsupported non-public-key packet throws instead of
     * being skipped.
     */
    private boolean isDebug = false;

    public Decryptor(final CancelledInterface cancelInterface) {
        this.cancelInterface = cancelInterface;
    }

    /**
     * Returns a successful result wrapping the literal-data stream, the public-key packet that was
     * opened and a signature code, or a failed result whose code marks the step that stopped it.
     * Code 11 is returned wherever cancellation is seen, code 5 for a null stream or context.
     */
    public DecryptStreamResult decrypt(final Context context, final InputStream in, final KeyManager keyManager, final char[] passphrase, final String secProviderName, final String expectedSenderAddress)
            throws IOException, PrettyGoodException {
        if (in == null || context == null) {
            return DecryptStreamResult.createFailedResult(5);
        }

        if (isDebug) {
            Log.d(LOGTAG, "decrypt started");
        }

        // find next PGP packets if exist
        PGPEncryptedDataList encryptedDataList = getEncryptedDataList(in);

        // Null means neither of the first two packets was an encrypted data list.
        if (encryptedDataList == null) {
            return DecryptStreamResult.createFailedResult(3);
        }

        PGPPublicKeyEncryptedData encrData = null;
        InputStream clear = null;
        Iterator encryptedDataObjectsIt = encryptedDataList.getEncryptedDataObjects();
        PGPPrivateKey secretKey = null;

        // decrypt the data
        if (isDebug) {
            Log.d(LOGTAG, "find private key");
        }
        // Tries each recipient packet in order and stops at the first one whose private key both
        // exists and opens a clear stream.
        while (encryptedDataObjectsIt.hasNext()) {
            if (isCancelled()) {
                return DecryptStreamResult.createFailedResult(11);
            }
            Object nextObject = encryptedDataObjectsIt.next();
            if (!(nextObject instanceof PGPPublicKeyEncryptedData)) {
                Log.w(LOGTAG, "Symmetric decryption is not supported!");
                if (isDebug) {
                    // In debug mode an unsupported packet aborts the whole call instead of being
                    // skipped.
                    throw new UnsupportedOperationException("Symmetric decryption is not supported! (Code removed, see ANDROID-3816 ");
                }
                continue;
            }
            encrData = (PGPPublicKeyEncryptedData) nextObject;
            // Checked before any key lookup, so a packet without integrity protection fails with
            // 13 even if a later recipient packet would be usable.
            if (!encrData.isIntegrityProtected()) {
                // message has no integrity packet!
                return DecryptStreamResult.createFailedResult(13);
            }
            // The passphrase unlocks the stored key; a null return skips this recipient.
            secretKey = keyManager.getPrivateKey(context, encrData.getKeyID(), passphrase);
            if (secretKey == null) {
                continue;
            }
            clear = getAsymmetricEncryptionStream(encrData, secretKey, secProviderName);
            if (clear != null) {
                break;
            }
        }

        // check whether decryption was cancelled
        if (isCancelled()) {
            return DecryptStreamResult.createFailedResult(11);
        }
        // check if private key isn't found
        if (secretKey == null) {
            return DecryptStreamResult.createFailedResult(9);
        }
        // check for next packet
        if (clear == null) {
            return DecryptStreamResult.createFailedResult(4);
        }
        // Parses the decrypted content; this factory is replaced below if the content is
        // compressed.
        PGPObjectFactory pgpFactory = new PGPObjectFactory(clear, new JcaKeyFingerprintCalculator());
        Object nextObject = pgpFactory.nextObject();

        // uncompress data
        if (nextObject instanceof PGPCompressedData) {
            if (isDebug) {
                Log.d(LOGTAG, "uncompress data");
            }
            try {
                if (isCancelled()) {
                    return DecryptStreamResult.createFailedResult(11);
                }
                pgpFactory = getUncompressedData(nextObject);
                nextObject = pgpFactory.nextObject();
            } catch (PGPException exc) {
                throw new PrettyGoodException("unable uncompress data", exc);
            }
        }

        PGPOnePassSignature signature = null;
        PGPKeyWrapper pubKeyWrapper = null;

        // Index into the one-pass list of the signature chosen for verification; the same index is
        // later used on the trailing signature list.
        int signatureIndex = -1;

        // Signature status code, starting at -1 meaning no candidate has been judged yet.
        int result = -1;
        if (nextObject instanceof PGPOnePassSignatureList) {
            if (isDebug) {
                Log.d(LOGTAG, "signature found");
            }
            if (isCancelled()) {
                return DecryptStreamResult.createFailedResult(11);
            }
            PGPOnePassSignatureList onePassSignatures = (PGPOnePassSignatureList) nextObject;
            // Picks the first one-pass signature whose key is known, can sign, is not revoked or
            // expired, and belongs to expectedSenderAddress. Each rejection overwrites result, so
            // the last reason wins: with two signatures where the first key is expired (6) and the
            // second is unknown (skipped without a code), result ends as 6.
            for (int i = 0; i < onePassSignatures.size(); i++) {
                long keyID = 0;
                try {
                    keyID = onePassSignatures.get(i).getKeyID();
                    pubKeyWrapper = keyManager.getPublicKey(context, keyID);
                    if (pubKeyWrapper == null) {
                        continue;
                    }
                    if (!pubKeyWrapper.isSigningKey()) {
                        pubKeyWrapper = null;
                        result = 8;
                        continue;
                    }

                    if (pubKeyWrapper.isRevoked()) {
                        pubKeyWrapper = null;
                        result = 5;
                        continue;
                    }

                    if (pubKeyWrapper.isExpired()) {
                        result = 6;
                        pubKeyWrapper = null;
                        continue;
                    }
                    if (!keyManager.isKeyExistWithEmail(context, keyID, expectedSenderAddress)) {
                        result = 7;
                        pubKeyWrapper = null;
                        continue;
                    }

                    signatureIndex = i;
                    break;
                } catch (Exception e) {
                    Log.e(LOGTAG, "key not found, trying next signature...", e);
                    result = 400;
                    continue;
                }
            }
            // A non-null wrapper here means the loop broke on an accepted key, so signatureIndex
            // points at it.
            if (pubKeyWrapper != null) {
                signature = onePassSignatures.get(signatureIndex);
                JcaPGPContentVerifierBuilderProvider verifierProvider = new JcaPGPContentVerifierBuilderProvider()
                        .setProvider(secProviderName);
                try {
                    if (isCancelled()) {
                        return DecryptStreamResult.createFailedResult(11);
                    }
                    signature.init(verifierProvider, pubKeyWrapper.getPublicKey());
                } catch (PGPException e) {
                    result = 400;
                    signature = null;
                    Log.e(LOGTAG, "fail to init signature", e);
                }
            } else if (onePassSignatures.isEmpty()) {
                result = 0;
            } else if (result == -1) {
                result = 3;
            }
            // try to get next object
            nextObject = pgpFactory.nextObject();
        } else {
            // No one-pass list, so the message is treated as unsigned with code 0.
            result = 0;
        }

        // iterate over the remaining objects until the first PGPLiteralData
        for (; nextObject != null; nextObject = pgpFactory.nextObject()) {
            if (isCancelled()) {
                return DecryptStreamResult.createFailedResult(11);
            }

            // found the payload packet
            if (nextObject instanceof PGPLiteralData) {
                // Without a signature this lazy stream is handed out as is, so the caller reads
                // the payload straight from the decryption stream.
                InputStream decoded = getLiteralData(nextObject);
                // verify signature - is signature packet exist
                if (signature != null) {
                    if (isDebug) {
                        Log.d(LOGTAG, "verify signature");
                    }
                    ByteArrayOutputStream bos = null;
                    try {
                        int read;
                        // available() only sizes the read buffer; values of 0 or 1 fall back to
                        // 32767 bytes.
                        int bufferSize = decoded.available();
                        // available() may give 0 on first invocation
                        if (bufferSize <= 1) {
                            bufferSize = (Short.MAX_VALUE);
                        }
                        byte[] bytes = new byte[bufferSize];

                        // temp storage for the decoded content
                        bos = new ByteArrayOutputStream();

                        // Copies the payload into memory while feeding the same bytes to the
                        // signature, because the stream can be read only once.
                        while ((read = decoded.read(bytes)) > 0) {
                            if (isCancelled()) {
                                return DecryptStreamResult.createFailedResult(11);
                            }
                            bos.write(bytes, 0, read);
                            signature.update(bytes, 0, read);

                        }

                        if (isCancelled()) {
                            return DecryptStreamResult.createFailedResult(11);
                        }

                        // The signature list follows the literal data, so it can only be read
                        // after the payload is fully consumed.
                        nextObject = pgpFactory.nextObject();

                        // If no signature list follows, result keeps its earlier value, which is
                        // -1 when the first one-pass signature was accepted at once.
                        if (nextObject instanceof PGPSignatureList) {
                            PGPSignatureList list = (PGPSignatureList) nextObject;
                            PGPSignature sig = list.get(signatureIndex);
                            if (isCancelled()) {
                                return DecryptStreamResult.createFailedResult(11);
                            }
                            // Code 1 for a matching signature, 2 for a mismatch.
                            if (signature.verify(sig)) {
                                result = 1;
                            } else {
                                result = 2;
                            }
                        }
                    } catch (Exception exc) {
                        Log.e(LOGTAG, "fail to init signature", exc);
                        // IO errors reach the caller; any other failure during verification
                        // becomes code 400.
                        if (exc instanceof IOException) {
                            throw (IOException) exc;
                        }
                        result = 400;
                    } finally {
                        // Once the payload was buffered, the consumed stream is swapped for an
                        // in-memory copy so the caller still gets the full content; if bos was
                        // never created, decoded is returned untouched.
                        if (bos != null) {
                            Io.closeQuietly(decoded);
                            decoded = new ByteArrayInputStream(bos.toByteArray());
                            Io.closeQuietly(bos);
                        }
                    }
                }
                return DecryptStreamResult.createSuccessfulResult(decoded, encrData, result);
            }
        }
        return DecryptStreamResult.createFailedResult(2);
    }

    protected InputStream getLiteralData(Object nextObject) {
        PGPLiteralData pgpData = (PGPLiteralData) nextObject;

        return pgpData.getInputStream();
    }

    /**
     * Returns a new factory over the decompressed stream; callers replace their factory with it so
     * later packets are read from inside the compressed packet.
     */
    protected PGPObjectFactory getUncompressedData(Object nextObject) throws PGPException, IOException {
        PGPCompressedData pgpData = (PGPCompressedData) nextObject;

        InputStream dataStream = pgpData.getDataStream();

        return new PGPObjectFactory(dataStream, new JcaKeyFingerprintCalculator());
    }

    /**
     * Returns null when no key is given, on cancellation, or when the packet cannot be opened with
     * this key; decrypt treats null as a reason to try the next recipient.
     */
    protected InputStream getAsymmetricEncryptionStream(PGPPublicKeyEncryptedData encrData,
                                                              PGPPrivateKey secretKey, final String secProviderName) {
        InputStream clear = null;
        if (secretKey != null) {
            try {
                if (isCancelled()) {
                    return null;
                }
                PublicKeyDataDecryptorFactory key = new JcePublicKeyDataDecryptorFactoryBuilder()
                        .setProvider(secProviderName).build(secretKey);
                clear = encrData.getDataStream(key);
            } catch (PGPException e) {
                Log.e("PGP/DecryptPGPMIME", "can not get input stream of a asymmetric encrypted data", e);
            }
        }

        return clear;
    }

    /**
     * Derives the session key from the passphrase; used by the key-recovery path, since decrypt
     * skips password-encrypted packets. Returns null on cancellation or failure.
     */
    protected InputStream getSymmetricEncryptionStream(PGPPBEEncryptedData encrData, char[] passphrase,
                                                       final String secProviderName) {
        InputStream clear = null;
        if (isCancelled()) {
            return clear;
        }
        try {
            PGPDigestCalculatorProvider digestCalculatorProvider = new JcaPGPDigestCalculatorProviderBuilder()
                    .setProvider(secProviderName).build();
            PBEDataDecryptorFactory secretKeyFactory = new JcePBEDataDecryptorFactoryBuilder(digestCalculatorProvider)
                    .setProvider(secProviderName).build(passphrase);
            clear = encrData.getDataStream(secretKeyFactory);
        } catch (PGPException e) {
            Log.e("PGP/DecryptPGPMIME", "can not get input stream of a symmetric encrypted data", e);
        }

        return clear;
    }

    // Decrypts a password-protected private key ring and the password stored with it
    public CryptoResult decryptEncryptedPrivateKeyFromSetup(File encryptedKey, char[] password, final String secProviderName) {
        InputStream clear = null;
        InputStream keyIn = null;
        CryptoResult result = null;
        try {
            // The whole file is read into memory and reparsed from a byte array, so the file
            // stream is not used by the PGP parser.
            keyIn = new FileInputStream(encryptedKey);
            String encryptedKeyRing = new String(IOUtils.toString(keyIn));

            PGPEncryptedDataList encryptedDataList = getEncryptedDataList(new ByteArrayInputStream(
                    encryptedKeyRing.getBytes()));
            if (encryptedDataList == null) {
                return DecryptStreamResult.createFailedResult(3);
            }
            Iterator encryptedDataObjectsIt = encryptedDataList.getEncryptedDataObjects();
            // Only password-encrypted packets are tried; public-key packets in the list are
            // ignored here.
            while (encryptedDataObjectsIt.hasNext()) {
                Object nextObject = encryptedDataObjectsIt.next();
                if (nextObject instanceof PGPPBEEncryptedData) {
                    PGPPBEEncryptedData pgpPbeEncryptedData = (PGPPBEEncryptedData) nextObject;

                    if (!pgpPbeEncryptedData.isIntegrityProtected()) {
                        // message has no integrity packet!
                        return new PrivateKeyRecoveryResult(null, 13);
                    }

                    clear = getSymmetricEncryptionStream(pgpPbeEncryptedData, password, secProviderName);
                    if (clear != null) {
                        break;
                    }
                }
            }

            // Code 4 when no password packet could be opened, e.g. a wrong password or no such
            // packet.
            if (clear == null) {
                return new PrivateKeyRecoveryResult(null, 4);
            }

            PGPObjectFactory pgpFactory = new PGPObjectFactory(clear, new JcaKeyFingerprintCalculator());
            Object nextObject = pgpFactory.nextObject();

            // uncompress data
            if (nextObject instanceof PGPCompressedData) {
                pgpFactory = getUncompressedData(nextObject);
                nextObject = pgpFactory.nextObject();
            }

            // Starts at code 2 and is upgraded to 1 only if a secret key ring is found; result is
            // set here so the method returns this object after the scan.
            PrivateKeyRecoveryResult recoveryResult = new PrivateKeyRecoveryResult(null, 2);
            result = recoveryResult;
            // All remaining objects are scanned, so both a key ring and a literal packet can
            // contribute to the same result.
            for (; nextObject != null; nextObject = pgpFactory.nextObject()) {
                if (nextObject instanceof PGPSecretKeyRing) {
                    recoveryResult.setSecretKeyRing((PGPSecretKeyRing) nextObject);
                    recoveryResult.setResultCode(1);
                } else if (nextObject instanceof PGPLiteralData) {
                    PGPLiteralData pgpLiteral = (PGPLiteralData) nextObject;
                    String decryptedKey = IOUtils.toString(pgpLiteral.getInputStream());
                    String startOfPassword = "Pwd: ";
                    // Keeps everything after the "Pwd: " marker and trims it, so "Pwd: abc\n"
                    // yields "abc".
                    decryptedKey = decryptedKey.substring(decryptedKey.indexOf(startOfPassword) + startOfPassword.length());
                    recoveryResult.setPassword(decryptedKey.trim());
                }
            }

            return result;
        } catch (IOException e) {
            Log.i(LOGTAG, "Decryption failed", e);
            return new PrivateKeyRecoveryResult(null, 2);
        } catch (PGPException e) {
            Log.i(LOGTAG, "Decryption failed", e);
            return new PrivateKeyRecoveryResult(null, 3);
        } finally {
            // Closes the decrypted stream and the file stream on every exit path, including early
            // returns.
            try {
                if (clear != null) {
                    clear.close();
                }
            } catch (IOException e) {
                Log.i(LOGTAG, "Closing stream failed in finally", e);
            }
            Io.closeQuietly(keyIn);
        }
    }

    /**
     * Accepts armored or binary input, since the decoder stream detects which one it has.
     */
    private PGPEncryptedDataList getEncryptedDataList(InputStream in) throws IOException {
        // get encoded data
        in = PGPUtil.getDecoderStream(in);

        // parse it to PGP objects
        PGPObjectFactory pgpFactory = new PGPObjectFactory(in, new JcaKeyFingerprintCalculator());

        Object nextObject = pgpFactory.nextObject();

        PGPEncryptedDataList enc;

        // Only the first two objects are examined; anything else in those positions yields null,
        // which callers turn into code 3.
        if (nextObject instanceof PGPEncryptedDataList) {
            enc = (PGPEncryptedDataList) nextObject;
        } else {
            // the first object may be a marker packet, so take the next one
            nextObject = pgpFactory.nextObject();
            enc = nextObject instanceof PGPEncryptedDataList ? (PGPEncryptedDataList) nextObject : null;
        }

        return enc;
    }

    /**
     * Check if the process has been cancelled.
     *
     * @return true if process is cancelled otherwise false.
     */
    private boolean isCancelled() {
        // Without a cancel hook, work is never cancelled.
        return (cancelInterface != null) && cancelInterface.isCancelled();
    }

    /**
     * Also switches unsupported packets in decrypt from being skipped to throwing.
     */
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }


}
