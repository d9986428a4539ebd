/*
 * Fetches one address's key from the public directory and handles it in one of two ways. If the
 * keychain already holds a public key for that address, it imports every ring and records the
 * response ETag. Otherwise it saves the key to a temporary file and returns the ETag and the file
 * path for the caller. In all other cases call returns null: no controller, no response, the
 * import path taken, or the file could not be saved.
 */
package com.meltarix.portal.ui.pgp.publicdirectory;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingCollectionWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyWrapper;
import com.meltarix.android.pgp.trinity.TrinityPGPPublicDirectoryServiceController;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.model.EmailAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

class ProcessKeyCallable implements Callable<Pair<String, String>> {

    private final EmailAddress                          email;
    private final Context                               context;
    private final TrinityPGPPublicDirectoryServiceController controller;
    private final KeyManager mKeyManager;

    public ProcessKeyCallable(final Context context, final EmailAddress email,
            final TrinityPGPPublicDirectoryServiceController controller, final KeyManager keyManager) {

        this.email = email;
        this.context = context;
        this.controller = controller;
        mKeyManager = keyManager;
    }

    @Override
    public Pair<String, String> call() throws Exception {
        // Without a controller no request is made and the result is null.
        if(controller != null) {
            InputStream inputStream = null;
            try {
                final Pair<String, InputStream> eTagAndInputStream =
                        controller.getPublicKeyFromPublicDirectoryByEmail(context, email.getValue(),
                                mKeyManager.getAccountId());
                // A null pair means nothing was fetched, so the result is null.
                if(null != eTagAndInputStream) {
                    final String responseETag = eTagAndInputStream.first;
                    inputStream = eTagAndInputStream.second;

                    // A known address is refreshed in place and yields null. Only an address
                    // without a stored key produces the pair result.
                    if (hasPublicKey(context, email)) {
                        importKey(context, email, responseETag, inputStream);
                    } else {
                        final String tempFilePath = savePublicKeyToTempFile(inputStream, email);
                        // savePublicKeyToTempFile returns null after an IOException, so a failed
                        // save also falls through to null.
                        if (!TextUtils.isEmpty(tempFilePath)) {
                            return Pair.create(responseETag, tempFilePath);
                        }
                    }
                }
            } finally {
                // Closes the directory stream after either the import or the copy has consumed it.
                Io.closeQuietly(inputStream);
            }
        }
        return null;
    }

    /**
     * Lookup errors are logged and treated as "no key", which sends the address down the
     * temporary-file path.
     */
    protected boolean hasPublicKey(Context context, EmailAddress email) {
        PGPKeyWrapper key = null;
        try {
            key = mKeyManager.getPublicKey(context, email.getValue(), false);
        } catch (IOException | PrettyGoodException e) {
            Timber.e(e, "no public key");
        }
        if (key != null) {
            return true;
        }
        return false;
    }

    private void importKey(Context context, EmailAddress email, String responseETag, InputStream input) {
        PGPKeyRingCollectionWrapper keyRingCollectionWrapper;
        try {
            keyRingCollectionWrapper = PGPKeyRingCollectionWrapper.read(input);
            List<PGPKeyRingWrapper> keyRings = keyRingCollectionWrapper.getKeyRings();

            // Rings are imported in order. A failure stops the loop, and the ETag entry is not
            // written.
            for(PGPKeyRingWrapper wrapper:keyRings) {
                mKeyManager.importKeyRing(context, wrapper);
            }

            // The ETag is recorded only after every ring imported without an exception.
            PGPProviderClient.addEntryToKeyETagsTable(context, email.getValue(), responseETag,
                    mKeyManager.getAccountId());

        } catch (PrettyGoodException|IOException e) {
            Timber.e(e, "Couldn't import public key ");
        }
    }
    public String savePublicKeyToTempFile(final InputStream inputStream, final EmailAddress emailAddress) {
        String absolutePath = null;
        try {
            // The address becomes the file-name prefix. File.createTempFile needs at least three
            // characters, and a shorter value throws IllegalArgumentException, which this catch
            // does not handle.
            File tempFile = File.createTempFile(emailAddress.getValue(), null);
            // try-with-resources closes the output file. The input stream is left for call to
            // close.
            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                IOUtils.copy(inputStream, outputStream);
            }
            absolutePath = tempFile.getAbsolutePath();
        }
        catch (IOException e) {
            Timber.e(e, "can not save public key");
        }

        return absolutePath;
    }
}
