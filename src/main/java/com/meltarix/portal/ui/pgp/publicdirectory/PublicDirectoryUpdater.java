/*
 * Looks up public PGP keys for email addresses in the background, then lists them or imports them
 * into the account's key store. checkEmail submits one task per address to a thread pool shared by
 * all instances and stores the resulting future in mPublicKeyMap. Each future yields a pair, read
 * here as an ETag first and a downloaded key file path second. getKeysInfoDropOthers waits on the
 * futures, drops addresses no longer wanted and reads the remaining files for display. importKeys
 * waits again, imports each file's key rings, records the ETag and deletes the file, so listing
 * has to happen before importing.
 */
package com.meltarix.portal.ui.pgp.publicdirectory;

import android.content.Context;
import android.util.Pair;

import com.melletix.k9.Account;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.openpgp.PGPKeyInfoWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingCollectionWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.trinity.TrinityPGPPublicDirectoryServiceController;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.model.EmailAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

public class PublicDirectoryUpdater {

    private static final int THREAD_POOL_SIZE = 2;

    /**
     * The pool is static, so every updater shares its two worker threads and at most two lookups
     * run at once across all of them.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    private final KeyManager mKeyManager;

    private final long mAccountId;

    /**
     * Entries are added by checkEmail and removed while iterating in getKeysInfoDropOthers, so the
     * map has to be concurrent; checkEmail skips any address that already has an entry.
     */
    private final ConcurrentHashMap<EmailAddress, Future<Pair<String, String>>> mPublicKeyMap = new ConcurrentHashMap<>();

    private final ExecutorService mExecutor;

    private final TrinityPGPPublicDirectoryServiceController mController = null;

    public PublicDirectoryUpdater(long accountId) {
        this.mAccountId = accountId;
        this.mKeyManager = KeyManager.fromAccountId(accountId);
        this.mExecutor = sExecutor;
    }

    /**
     * Blocks the calling thread on each future in turn until that lookup finishes; entries stay in
     * the map afterwards.
     */
    public void importKeys(Context context) {
        for (EmailAddress email : mPublicKeyMap.keySet()) {
            String filePath = null;
            FileInputStream is = null;
            Future<Pair<String, String>> keyFuture = mPublicKeyMap.get(email);
            try {
                // A null pair imports nothing for this address and leaves no file for the finally
                // block to delete.
                Pair<String, String> value = keyFuture.get();
                if (value != null) {
                    filePath = value.second;
                    String eTag = value.first;
                    is = new FileInputStream(filePath);
                    importKey(context, email, eTag, is);
                }
            } catch (ExecutionException e) {
                Timber.e(e, "Error fetching key");
            } catch (InterruptedException e) {
                Timber.e(e, "Error fetching key");
            } catch (FileNotFoundException e) {
                Timber.e(e, "File not found");
            } finally {
                // Runs after success and after every caught failure, so the temporary key file is
                // removed even when the import fails.
                Io.closeQuietly(is);
                deleteFile(filePath);
            }
        }
    }

    /**
     * Imports every ring from the stream and only then writes the address's ETag for this account;
     * if reading or any import throws, no ETag row is written, but rings imported before the
     * failure stay.
     */
    private void importKey(Context context, EmailAddress email, String etag, InputStream stream) {
        try {
            PGPKeyRingCollectionWrapper keyRing = PGPKeyRingCollectionWrapper.read(stream);
            List<PGPKeyRingWrapper> keyRings = keyRing.getKeyRings();
            for (PGPKeyRingWrapper pgpKeyRingWrapper : keyRings) {
                mKeyManager.importKeyRing(context, pgpKeyRingWrapper);
            }
            PGPProviderClient.addEntryToKeyETagsTable(context, email.getValue(), etag, mKeyManager.getAccountId());
        } catch (PrettyGoodException | IOException e) {
            Timber.e(e, "Couldn't import public key");
        }
    }

    public void checkEmail(Context context, EmailAddress email) {
        // Addresses that are already queued are skipped, and nothing happens while offline, so an
        // address checked offline can be checked again later.
        if (mPublicKeyMap.containsKey(email) || !NetworkUtils.hasActiveNetworkConnection(context)) {
            return;
        }

        // Built on the calling thread, which may include a login step; it is null when the account
        // is missing, login is still needed or an exception occurred, and the task receives it as
        // is.
        TrinityPGPPublicDirectoryServiceController controller = getTrinityPGPPublicDirectoryServiceController(mAccountId);

        ProcessKeyCallable callable = new ProcessKeyCallable(context, email, controller, mKeyManager);
        mPublicKeyMap.put(email, mExecutor.submit(callable));

    }

    protected TrinityPGPPublicDirectoryServiceController getTrinityPGPPublicDirectoryServiceController(long accountId) {
        if (mController != null) {
            return mController;
        }
        TrinityPGPPublicDirectoryServiceController controller = null;
        try {
            Account account = ConversionHelper.getInstance().getAccountById(accountId);
            if (account != null) {
                RESTStore remoteStore = (RESTStore) RESTStore.getRemoteInstance(account);
                // loginIfNeeded may leave the store logged out; the isLoginNeeded check below then
                // leaves the controller null.
                remoteStore.loginIfNeeded();

                if (!remoteStore.isLoginNeeded()) {
                    PersonalAgentContext pacs = remoteStore.getLoginLogic().getPacs();
                    controller = new TrinityPGPPublicDirectoryServiceController(pacs.getPgpDirectoryBaseUri(), LoginLogic.getXuiAppHeader());
                }
            }
        } catch (Exception e) {
            // Any failure, including the cast to RESTStore, is logged and yields null instead of
            // propagating.
            Timber.e(e, "Error on checking Public keys");
        }
        return controller;
    }

    public void removeEmail(Context context, String email) {
    }

    /**
     * Example: with entries for a and b and emails {a}, b's file is deleted and its entry removed,
     * and the result holds one info per key ring in a's file; files of kept entries stay on disk
     * for importKeys.
     */
    public List<PGPKeyInfoWrapper> getKeysInfoDropOthers(Set<EmailAddress> emails) {
        List<PGPKeyInfoWrapper> result = new ArrayList<>();
        Iterator<Map.Entry<EmailAddress, Future<Pair<String, String>>>> iterator =
                mPublicKeyMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<EmailAddress, Future<Pair<String, String>>> entry = iterator.next();
            String filePath = null;
            FileInputStream is = null;
            try {
                // Waits for the lookup; a null pair leaves the entry in place and adds nothing.
                Pair<String, String> value = entry.getValue().get();
                if (value != null) {
                    filePath = value.second;

                    if (!emails.contains(entry.getKey())) {
                        deleteFile(filePath);
                        // The ConcurrentHashMap iterator supports remove, so the entry is dropped
                        // while the iteration continues.
                        iterator.remove();
                        continue;
                    }

                    is = new FileInputStream(filePath);
                    PGPKeyRingCollectionWrapper keyRing = PGPKeyRingCollectionWrapper.read(is);
                    List<PGPKeyRingWrapper> keyRings = keyRing.getKeyRings();
                    for (PGPKeyRingWrapper pgpKeyRingWrapper : keyRings) {
                        result.add(new PGPKeyInfoWrapper(pgpKeyRingWrapper));
                    }
                }
            } catch (ExecutionException e) {
                Timber.e(e, "Error fetching key");
                // A failed or interrupted lookup is removed from the map, so a later checkEmail
                // for that address submits a new one.
                iterator.remove();
            } catch (InterruptedException e) {
                Timber.e(e, "Error fetching key");
                iterator.remove();
            } catch (IOException e) {
                // A read failure keeps both the entry and its file.
                Timber.e(e, "Io exception" + filePath);
            } finally {
                Io.closeQuietly(is);
            }
        }

        return result;
    }

    /**
     * Null paths are ignored, and the result of delete is not checked.
     */
    private void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

}
