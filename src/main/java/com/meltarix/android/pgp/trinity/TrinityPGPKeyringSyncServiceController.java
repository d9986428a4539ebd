/*
 * Syncs the user's encrypted keyring changelog with a remote service over a Retrofit REST
 * interface built in the constructor. Downloading sends the ETag stored for the account, decrypts
 * the body with the account's private key and password, and parses the JSON. The result is
 * returned only if the integrity check passes, and it is paired with the ETag the server just
 * returned. Uploading encrypts the changelog file to the account's own public key and signs it. It
 * then sends the result along with an ETag supplied by the caller and returns the server's new
 * ETag. Every network failure is logged and rethrown as a RetrofitIOException.
 */
package com.meltarix.android.pgp.trinity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.model.DecryptStreamResult;
import com.meltarix.android.pgp.model.EncryptUriResult;
import com.meltarix.android.pgp.model.VerifiableInputStream;
import com.meltarix.android.pgp.trinity.rest.JacksonConverter;
import com.meltarix.android.pgp.trinity.rest.KeySyncETagManager;
import com.meltarix.android.pgp.trinity.rest.TrinityPGPRequestInterceptor;
import com.meltarix.android.pgp.trinity.rest.TrinityPGPRestService;
import com.meltarix.android.pgp.trinity.rest.data.TrinityPGPKeyRingSync;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class TrinityPGPKeyringSyncServiceController {

    private static final String LOGTAG = TrinityPGPKeyringSyncServiceController.class.getSimpleName();

    private final TrinityPGPRestService restService;
    private final CryptoManager cryptoManager;
    private final KeyManager keyManager;
    private long accountId;
    private Context context;
    /**
     * The account's email address. It is used to find both the decryption and signing keys and the
     * encryption key for the changelog.
     */
    String privateKeyEmail;

    public TrinityPGPKeyringSyncServiceController(Context context, String pgpDirectoryBaseUrl,
                                                  String xuiappHeader, KeyManager keyManager,
                                                  CryptoManager cryptoManager, String privateKeyEmail,
                                                  long accountId) {

        // Both values are required, so an empty base URL or header fails fast here instead of on
        // the first request.
        if (TextUtils.isEmpty(pgpDirectoryBaseUrl)) {
            throw new IllegalArgumentException("pgpDirectoryBaseUrl is empty");
        }
        if (TextUtils.isEmpty(xuiappHeader)) {
            throw new IllegalArgumentException("xuiappHeader is empty");
        }

        // The interceptor is built from the header value and attached to the adapter, so every
        // request made through restService goes through it.
        TrinityPGPRequestInterceptor requestInterceptor = new TrinityPGPRequestInterceptor(xuiappHeader);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(pgpDirectoryBaseUrl)
                .setConverter(new JacksonConverter())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(requestInterceptor)
                .build();
        this.context = context;
        this.restService = restAdapter.create(TrinityPGPRestService.class);
        this.cryptoManager = cryptoManager;
        this.keyManager = keyManager;
        this.privateKeyEmail = privateKeyEmail;
        this.accountId = accountId;
    }

    /**
     * Download and decrypt keyring crypted changeLog file
     *
     * @param password the password, that is used to decrypt File with encrypted changelog
     * @return return etag and changelog as {@link TrinityPGPKeyRingSync}
     * @throws IOException
     * @throws PrettyGoodException in case of missing or wrong password, failed decryption or violated integrity
     */
    public Pair<String, TrinityPGPKeyRingSync> getChangelog(char[] password) throws IOException, PrettyGoodException {
        InputStream encryptedInputStream = null;
        VerifiableInputStream decryptedStream = null;

        try {
            // The ETag is read from local storage for this account and is sent with the download
            // request.
            String eTag = KeySyncETagManager.getETag(context, accountId);

            Pair<String, InputStream> responseETagToInputStream = getEncryptedChangelog(eTag);
            String responseETag = responseETagToInputStream.first;
            encryptedInputStream = responseETagToInputStream.second;

            // The password is checked only after the download, so a null password still costs one
            // request. The opened stream is closed in the finally block. Missing password uses
            // error code 2, while a wrong password uses code 1.
            if (password == null) {
                throw new PrettyGoodException("No password", 2);
            }


            // Decrypts with the account's private key. The password unlocks that key.
            DecryptStreamResult trinityPGPKeyRingSyncDecryptStreamResult = cryptoManager.decrypt(context, encryptedInputStream, keyManager, password, privateKeyEmail, null);
            // Only result code 1 with a non-null stream counts as success. Any other code leads to
            // one of the two exceptions below.
            if (trinityPGPKeyRingSyncDecryptStreamResult.getResultCode() == 1 && trinityPGPKeyRingSyncDecryptStreamResult.getResult() != null) {

                decryptedStream = trinityPGPKeyRingSyncDecryptStreamResult.getResult();

                // Parsing reads the decrypted data before integrity is checked. A changelog that
                // fails the check is parsed but never returned.
                TrinityPGPKeyRingSync trinityPGPKeyRingSync = parseJson(decryptedStream);
                // now verify integrity
                if (!decryptedStream.verifyIntegrity()) {
                    throw new PrettyGoodException("Integrity is violated");
                }

                // The ETag returned here is the one from this response, not the stored one. The
                // caller can pass it to putChangelog.
                return Pair.create(responseETag, trinityPGPKeyRingSync);
            } else {
                // Code 8 is reported as a wrong password with error code 1. Every other code is
                // reported with its number in the message.
                if (trinityPGPKeyRingSyncDecryptStreamResult.getResultCode() == 8) {
                    throw new PrettyGoodException("Wrong password", 1);
                } else {
                    throw new PrettyGoodException("Decryption failed with code:" + trinityPGPKeyRingSyncDecryptStreamResult.getResultCode());
                }
            }
        } finally {
            // Both streams are closed on every exit, including the exception paths. Either one may
            // still be null if an earlier step failed.
            Io.closeQuietly(encryptedInputStream);
            Io.closeQuietly(decryptedStream);
        }
    }

    private TrinityPGPKeyRingSync parseJson(InputStream inputStream) throws IOException {

        // A new mapper is created for each call and is not shared between calls.
        ObjectMapper mapper = new ObjectMapper();

        // to disable errors for unknown fields and continue parsing without them
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Unknown JSON fields are skipped, as set above. A missing or malformed body still
        // surfaces as an IOException from Jackson.
        return mapper.readValue(inputStream, TrinityPGPKeyRingSync.class);
    }

    /**
     * enrypt, sign the changelog file and upload it
     *
     * @param eTag             the eTag that was received from server while downloading the data
     * @param changelogFile    the changelog file to be encrypted
     * @param password         private key password
     * @return the etag that was returned by server
     * @throws IOException
     * @throws PrettyGoodException
     */
    public String putChangelog(String eTag, File changelogFile, char[] password) throws IOException, PrettyGoodException {

        String mimeMessagePath = changelogFile.getAbsolutePath();
        // The only recipient is the account's own public key, so the uploaded changelog is
        // encrypted for this account alone.
        Set<PGPPublicKey> publicKeyCollection = new HashSet<>();
        publicKeyCollection.add(keyManager.getValidPublicKeyForEncryption(context, privateKeyEmail));
        // The same password given to encrypt is used with this signing key.
        PGPSecretKey secretKey = keyManager.getValidSigningKey(context, privateKeyEmail);

        EncryptUriResult changelogUriResult = cryptoManager.encrypt(context, mimeMessagePath, publicKeyCollection, secretKey, password, keyManager);
        // As in getChangelog, only code 1 with a non-null result counts as success.
        if (changelogUriResult.getResultCode() == 1 && changelogUriResult.getResult() != null) {

            // The encrypt result gives the location of the encrypted copy, and that path is
            // uploaded.
            File encryptedChangelogFile = new File(changelogUriResult.getResult().getPath());

            // The caller's eTag is passed on unchanged. An empty string becomes null in
            // putEncryptedChangelog.
            return putEncryptedChangelog(eTag, encryptedChangelogFile);
        } else {
            if (changelogUriResult.getResultCode() == 8) {
                throw new PrettyGoodException("Wrong privet key password", 1);
            } else {
                throw new PrettyGoodException("Encryption failed with code:" + changelogUriResult.getResultCode());
            }
        }
    }

    /**
     * Get encrypted changelog from the server
     *
     * @param eTag the etag to be used in header
     * @return the pair, with etag and changelog file
     * @throws IOException
     */
    private Pair<String, InputStream> getEncryptedChangelog(String eTag) throws IOException {
        try {
            // An empty stored ETag is treated the same as no ETag at all.
            if (eTag != null && eTag.length() == 0) {
                // an empty eTag is sent as null
                eTag = null;
            }
            Response response = restService.getEncryptedChangelog(eTag);
            if (response == null) {
                throw new RetrofitIOException("response is null");
            }
            // If no ETag header is present, the pair carries "" instead of null.
            String lastTag = "";

            List<Header> responseHeaders = response.getHeaders();
            // Names are matched case-sensitively, and the last "ETag" header wins. The public
            // directory controller matches names ignoring case instead.
            for (Header responseHeader : responseHeaders) {
                if ("ETag".equals(responseHeader.getName())) {
                    lastTag = responseHeader.getValue();
                }
            }
            // The body stream is returned open, and the caller must close it. getChangelog does
            // this in its finally block.
            return Pair.create(lastTag, response.getBody().in());
        } catch (RetrofitError e) {
            Log.w(LOGTAG, "getEncryptedChangelog exception: " + e.getMessage());
            // The RetrofitError is wrapped after logging, so callers of this class see
            // RetrofitIOException instead of RetrofitError.
            throw new RetrofitIOException(e);
        }
    }

    /**
     * upload the changelog
     *
     * @param eTag the etag to be used in header
     * @param encryptedChangelogFile the encrypted changelog
     * @return the etag that was returned by server
     * @throws IOException
     */
    private String putEncryptedChangelog(String eTag, File encryptedChangelogFile) throws IOException {

        // The encrypted file is sent as a raw octet-stream body.
        TypedFile body = new TypedFile("application/octet-stream", encryptedChangelogFile);
        try {
            // As in the download, an empty ETag is sent as null.
            if (eTag != null && eTag.length() == 0) {
                // an empty eTag is sent as null
                eTag = null;
            }
            Response response = restService.putEncryptedChangelog(eTag, body);
            if (response == null) {
                throw new RetrofitIOException("response is null");
            }

            List<Header> responseHeaders = response.getHeaders();
            for (Header responseHeader : responseHeaders) {
                if ("ETag".equals(responseHeader.getName())) {
                    // The first header named exactly "ETag" is returned at once, and the loop ends
                    // there.
                    return responseHeader.getValue();
                }
            }
        } catch (RetrofitError e) {
            Log.w(LOGTAG, "putEncryptedChangelog exception: " + e.getMessage());
            throw new RetrofitIOException(e);
        }

        // This is reached only when the response has no "ETag" header. A missing new ETag counts
        // as a failed upload.
        throw new IOException("Operation failed. Wrong response. ETag not found");
    }
}
