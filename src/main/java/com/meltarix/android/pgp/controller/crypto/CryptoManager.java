/*
 * Runs PGP operations, registering the SpongyCastle security provider on construction unless one
 * is already installed. It then hands encryption to Encryptor and decryption to Decryptor, passing
 * each the current provider name. Bad input and caught failures become result objects with numeric
 * codes rather than thrown exceptions, so callers must inspect the returned result. Code 5 marks
 * missing arguments in both decrypt methods. The debug flag reaches only the message decryption
 * path.
 */
package com.meltarix.android.pgp.controller.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meltarix.android.pgp.controller.crypto.decrypt.Decryptor;
import com.meltarix.android.pgp.controller.crypto.encrypt.Encryptor;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.model.CryptoResult;
import com.meltarix.android.pgp.model.DecryptStreamResult;
import com.meltarix.android.pgp.model.EncryptUriResult;
import com.meltarix.android.pgp.model.PrivateKeyRecoveryResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;

public class CryptoManager {

    /**
     * This name is read on every encrypt and decrypt call, so a later setProviderName changes the
     * provider used by the next operation.
     */
    private String providerName = BouncyCastleProvider.PROVIDER_NAME;

    private boolean debug;
    public CryptoManager() {
        addSecurityProvider();
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private synchronized void addSecurityProvider() {
        // register the SpongyCastle provider unless it is already installed
        setProviderName(BouncyCastleProvider.PROVIDER_NAME);
        for (Provider p: Security.getProviders()) {
            if (p instanceof BouncyCastleProvider) {
                return;
            }
        }
        // Position 1 gives this provider the highest preference among installed providers.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public EncryptUriResult encrypt(Context context, String mimeMessagePath, Collection<PGPPublicKey> pgpPublicKeys,
                                    PGPSecretKey secretKey, char[] privateKeyPass, KeyManager keyManager) {
        // An empty recipient collection returns a failure result without running Encryptor. A null
        // collection would throw here.
        if (pgpPublicKeys.isEmpty()) {
            return new EncryptUriResult(null, 10, 2);
        }
        return new Encryptor().encrypt(context, mimeMessagePath, pgpPublicKeys, true, true,
                getProviderName(), secretKey, privateKeyPass, keyManager);
    }

    public DecryptStreamResult decrypt(Context context, InputStream encryptedMessageInputStream, KeyManager keyManager,
                                       char[] privateKeyPass, String userEmail, CancelledInterface cancelledInterface) {
        DecryptStreamResult result;
        // keyManager, userEmail and cancelledInterface are not checked here and are passed to
        // Decryptor as given.
        if (context == null || encryptedMessageInputStream == null || privateKeyPass == null) {
            result = DecryptStreamResult.createFailedResult(5);
        } else {
            try {
                Decryptor decryptor = new Decryptor(cancelledInterface);
                decryptor.setDebug(debug);
                result = decryptor.decrypt(context, encryptedMessageInputStream, keyManager,
                        privateKeyPass, getProviderName(), userEmail);
            } catch (OutOfMemoryError e) {
                Log.e("Decrypt", "Out of memory. Trying to recover", e);
                result = DecryptStreamResult.createFailedResult(12);
            } catch (PrettyGoodException e) {
                Log.e("Decrypt", "Error while decrypting. Problem with private key (password wrong).", e);
                result = DecryptStreamResult.createFailedResult(8);
            } catch (IOException e) {
                Log.e("Decrypt", "Error reading private key", e);
                result = DecryptStreamResult.createFailedResult(7);
            }
        }
        return result;
    }

    public CryptoResult decryptEncryptedPrivateKeyFromSetup(File encryptedPrivateKeyFileFromServer, String privateKeyPass) {
        CryptoResult result;
        // TextUtils.isEmpty rejects both a null and an empty password.
        if (encryptedPrivateKeyFileFromServer == null || TextUtils.isEmpty(privateKeyPass)) {
            result = new PrivateKeyRecoveryResult(null, 5);

        } else {
            try {
                // Runs with a null cancel interface and without the debug flag.
                result = new Decryptor(null).decryptEncryptedPrivateKeyFromSetup(encryptedPrivateKeyFileFromServer,
                        privateKeyPass.toCharArray(), getProviderName());
            } catch (Exception e) {
                Log.e("Decrypt", "error ", e);
                result = new PrivateKeyRecoveryResult(null, 2);
            }
        }
        return result;
    }
}
