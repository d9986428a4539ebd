/*
 * Talks to the PGP settings service and recovers the user's private key from a server-side key
 * safe. Recovery first reads the settings and does nothing more unless the key safe is active. If
 * it is active, the encrypted key is downloaded to a fixed file under the app's files directory
 * and decrypted with the recovery key. The recovered ring is then imported through KeyManager. A
 * fresh REST adapter is built for each call from the stored base URL and interceptor.
 */
package com.meltarix.android.pgp.trinity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.model.CryptoResult;
import com.meltarix.android.pgp.model.PrivateKeyRecoveryResult;
import com.meltarix.android.pgp.trinity.rest.JacksonConverter;
import com.meltarix.android.pgp.trinity.rest.TrinityPGPRequestInterceptor;
import com.meltarix.android.pgp.trinity.rest.TrinityPGPRestService;
import com.meltarix.android.pgp.trinity.rest.data.PGPSettings;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrinityPGPServiceController {

    private static final String LOGTAG = TrinityPGPServiceController.class.getSimpleName();

    /**
     * Only the URL and interceptor are kept. Each method builds its own adapter from them.
     */
    private final String pgpBaseUrl;

    private final TrinityPGPRequestInterceptor requestInterceptor;


    public TrinityPGPServiceController(String pgpBaseUrl, String xuiappHeader) {

        if (TextUtils.isEmpty(pgpBaseUrl)) {
            throw new IllegalArgumentException("pgpBaseUrl is empty");
        }
        if (TextUtils.isEmpty(xuiappHeader)) {
            throw new IllegalArgumentException("xuiappHeader is empty");
        }

        this.pgpBaseUrl = pgpBaseUrl;
        this.requestInterceptor = new TrinityPGPRequestInterceptor(xuiappHeader);
    }

    public PrivateKeyRecoveryResult downloadAndRecoverKey(String recoveryKeyUsed, Context context, KeyManager keyManager) throws RetrofitIOException {

        Log.d(LOGTAG, "Recovery key used");

        // This is the default result. When the key safe is inactive, this code-2 result is
        // returned unchanged, and the sync flag is not set.
        PrivateKeyRecoveryResult recoveryResult = new PrivateKeyRecoveryResult(null, 2);
        TrinityPGPRestService restService;
        try {
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(pgpBaseUrl).setConverter(new JacksonConverter()).setRequestInterceptor(requestInterceptor).build();
            restService = restAdapter.create(TrinityPGPRestService.class);

            PGPSettings pgpSettings = restService.getPGPSettings();
            if (pgpSettings == null) {
                throw new RetrofitIOException("response is null");
            }
            Log.d(LOGTAG, "Priv Key enabled: " + pgpSettings.isPrivateKeySafeActive());

            if (pgpSettings.isPrivateKeySafeActive()) {
                Response response = restService.getPrivateKeySafe();

                File filesDir = context.getFilesDir();
                File recoveryDir = new File(filesDir, "pgp");
                // The same path is used on every recovery, so each download overwrites the
                // previous one.
                File encryptedPrivateKeyFile = new File(recoveryDir, "tmp_enc_privatekey");
                // The directory must exist before FileOutputStream opens the file inside it.
                recoveryDir.mkdirs();


                InputStream input = null;
                OutputStream output = null;
                try {
                    input = response.getBody().in();
                    output = new FileOutputStream(encryptedPrivateKeyFile);
                    IOUtils.copy(input, output);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Error copying InputStream to file", e);
                    // A failed copy removes the partial file and returns code 2 right away. The
                    // sync flag is not set on this path.
                    encryptedPrivateKeyFile.delete();
                    return new PrivateKeyRecoveryResult(null, 2);
                } finally {
                    Io.closeQuietly(output);
                    Io.closeQuietly(input);
                }
                CryptoManager cryptoManager = new CryptoManager();
                CryptoResult decrypted = cryptoManager.decryptEncryptedPrivateKeyFromSetup(encryptedPrivateKeyFile, recoveryKeyUsed);
                // A result of another CryptoResult type is turned into a PrivateKeyRecoveryResult
                // that keeps the same result code.
                recoveryResult = decrypted instanceof PrivateKeyRecoveryResult ? (PrivateKeyRecoveryResult) decrypted
                        : new PrivateKeyRecoveryResult(null, decrypted.getResultCode());

                // The sync flag is set whatever the decryption outcome was, so failed results
                // still report it.
                recoveryResult.setPgpKeySyncEnabled(pgpSettings.isKeyringSyncActive());

                // The recovered ring is imported only on code 1.
                if (recoveryResult.getResultCode() == 1) {

                    try {
                        keyManager.importMyOwnKeyRing(context, recoveryResult.getSecretKeyRing());
                    } catch (IOException e) {
                        Log.i(LOGTAG, "Decrypting from recovery failed", e);
                        // An IOException during import replaces the result with code 7, and the
                        // recovered ring is dropped.
                        recoveryResult = new PrivateKeyRecoveryResult(null, 7);
                    } catch (PrettyGoodException e) {
                        // A PrettyGoodException is only logged, and the result keeps code 1.
                        Log.wtf(LOGTAG, "Should never happen", e);
                    }
                }
            }

        } catch (RetrofitError e) {
            // Only RetrofitError is wrapped. The earlier throw for null settings already raises
            // RetrofitIOException.
            throw new RetrofitIOException(e);
        }

        return recoveryResult;

    }

    /**
     * There is no null check and no wrapping here, so a RetrofitError reaches the caller unchanged
     * and a null response is returned as null.
     */
    public PGPSettings checkIfPGPSyncEnabled() {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(pgpBaseUrl).setConverter(new JacksonConverter()).setRequestInterceptor(requestInterceptor).build();
        TrinityPGPRestService restService = restAdapter.create(TrinityPGPRestService.class);
        return restService.getPGPSettings();
    }
}
