/*
 * Holds the keyblocks of each chat, each a random 32-byte key plus a 32-byte MAC key that encrypts
 * message text, media types, file types and file streams. It also holds the keyblock keys, derived
 * for each pair of own and peer public key, that wrap a keyblock for each receiver. Sending goes
 * through ensureKeyblockSent: receivers' keys are checked, the current keyblock is reused or
 * replaced, wrapped and sent once, and its use counted. Incoming keyblocks arrive through
 * offerMessage and are decrypted at once or parked as ciphertext. Missing keys and keyblocks are
 * fetched in the background, and each arrival chains on: new public key, new keyblock key, parked
 * keyblocks, then parked messages.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.KeyblockTO;
import com.meltarix.portal.mobilemessenger.protocol.LifecyclePlugin;
import com.meltarix.portal.mobilemessenger.protocol.MessageProcessorPlugin;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;
import com.meltarix.portal.mobilemessenger.util.ByteArraySet;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.essentials.PrimitiveArrayUtils;
import org.greenrobot.essentials.collections.ListMap;
import org.greenrobot.essentials.collections.LongHashSet;
import org.greenrobot.essentials.hash.Murmur3F;
import org.jxmpp.util.XmppStringUtils;

/**
 * Acts both as a lifecycle plugin, reacting to the connection coming online and to the contact
 * list loading, and as a message processor that takes keyblock messages off the incoming stream.
 */
public class KeyblockManager implements LifecyclePlugin, MessageProcessorPlugin {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so an own keyblock created more than one day ago is no
     * longer reused for encryption.
     */
    public static final int KEYBLOCK_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * With a limit of 1, a fresh keyblock with usage 0 serves one ensureKeyblockSent call; the
     * increment there makes it 1, and the next call finds 1 >= 1 and creates a new one.
     */
    public static final int KEYBLOCK_USAGE_LIMIT = 1;
    /**
     * Page size of each history request made while searching for missing keyblocks.
     */
    public static final int MESSAGE_COUNT_FOR_HISTORY_SEARCH = 50;

    private static final boolean VERBOSE = true;
    /**
     * Or-ed with debug in checkForMissingPublicKeys and getOrRequestCurrentPublicKey to force
     * their detailed logging blocks.
     */
    private static final boolean FORCE_DEBUG = false;

    /**
     * Longest wait of a synchronous current-key request. checkForMissingPublicKeys can wait this
     * long for each receiver, so three receivers with no stored key can block a send for up to 60
     * seconds.
     */
    static long REQUEST_CURRENT_PUBLIC_KEY_TIMEOUT = 20; // In seconds

    protected static final Logger LOG = Logger.getLogger("Comm");

    private final DatabaseConnection databaseConnection;
    private final EncryptedDataManager encryptedDataManager;
    private final KeyblockBackend keyblockBackend;
    private final MessengerEncryption messengerEncryption;
    /**
     * Gates logDebug and other debug-only work, such as dumping the encrypted data store and
     * attaching exceptions to log records.
     */
    private final boolean debug;

    /**
     * IDs of public keys requested by ID and not yet answered. add returns false for an ID already
     * present, which keeps one request per ID, and waitForPublicKeyRequestsToFinish blocks until
     * the set empties.
     */
    private final ByteArraySet publicKeyIdsBeingFetched = new ByteArraySet();
    /**
     * Callbacks waiting for the current public key of each bare JID. The first callback for a JID
     * triggers the backend request, and every callback queued by the time of the reply receives
     * its outcome.
     */
    private final ListMap<String, Callback<PublicKey, Exception>> publicKeyJidsBeingFetched = new ListMap<>(new HashMap<String, List<Callback<PublicKey, Exception>>>(), true);
    /**
     * Keyblock IDs still being searched for in history, keyed by chat name. Every access is
     * synchronized on this map, and a chat with an entry already has a search running.
     */
    private final Map<String, ByteArraySet> keyblocksBeingFetched = new HashMap<>();
    /**
     * Messages whose keyblock could not be found even after the whole history was synced;
     * checkDecryptMessage skips them. The set lives only in memory, so it starts empty with each
     * new manager.
     */
    private final LongHashSet messageIdsWithPermanentKeyblockFailure = LongHashSet.createSynchronized();
    /**
     * Same as the message set, for files checked in checkDecryptFileType.
     */
    private final LongHashSet fileIdsWithPermanentKeyblockFailure = LongHashSet.createSynchronized();
    /**
     * Optional; when null, public key notifications are skipped.
     */
    private Listener listener;

    public KeyblockManager(DatabaseConnection databaseConnection, EncryptedDataManager encryptedDataManager, KeyblockBackend keyblockBackend,
                           MessengerEncryption messengerEncryption, boolean debug) {
        this.databaseConnection = databaseConnection;
        this.encryptedDataManager = encryptedDataManager;
        this.keyblockBackend = keyblockBackend;
        this.messengerEncryption = messengerEncryption;
        this.debug = debug;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Uploads this device's own public key. The call returns before the upload finishes, and its
     * outcome is only logged.
     */
    public void sendMyPublicKey() throws IOException {
        if (debug) logDebug("Sending my PK with ID " + StringUtils.toBase64(messengerEncryption.getPublicKeyId()) + "...");
        keyblockBackend.sendPublicKey(messengerEncryption.getPublicKey(), new Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                logDebug("Sent my PK ");
            }

            @Override
            public void onError(final Exception error) {
                logDebug("Could not sent my PK: " + error);
            }
        });
    }

    /**
     * Returns a stored peer key by ID, or null while starting at most one request per ID. On
     * success the reply's ID must equal the one asked for; the key is then stored and a keyblock
     * key is derived, which also decrypts keyblocks waiting on that key pair. The ID leaves the
     * in-flight set on success, error or exception, so waiters are released and later calls can
     * retry.
     */
    public PublicKey getOrRequestPublicKey(String peerJid, final byte[] publicKeyId) {
        PublicKey publicKey = encryptedDataManager.loadPublicKey(publicKeyId);
        if (publicKey == null) {
            if (publicKeyIdsBeingFetched.add(publicKeyId)) {
                final String cleanJid = cleanJid(peerJid);
                logDebug("Requesting PK for " + cleanJid);
                keyblockBackend.requestPublicKey(cleanJid, publicKeyId, new Callback<KeyblockBackend.PublicKeyResponse, Exception>() {
                    @Override
                    public void onSuccess(final KeyblockBackend.PublicKeyResponse result) {
                        try {
                            // Guards against a reply for a different key; the throw lands in the
                            // catch below, so nothing is stored.
                            if (!Arrays.equals(publicKeyId, result.publicKeyId)) {
                                throw new RuntimeException("PK ID differs");
                            }

                            PublicKey publicKeyNew = updateOrInsertPublicKey(cleanJid, result.publicKey, publicKeyId);
                            if (debug)
                                logDebug("Got new PK for " + cleanJid + " (ID " + StringUtils.toBase64(publicKeyId) + ")");

                            handlePublicKeyInserted(publicKeyNew);

                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, "Could not handle new PK", e);
                        } finally {
                            // In finally so that an exception while storing still clears the ID
                            // and lets a later call request it again.
                            publicKeyIdsBeingFetched.remove(publicKeyId);
                        }
                    }

                    @Override
                    public void onError(final Exception error) {
                        publicKeyIdsBeingFetched.remove(publicKeyId);
                        logDebug("Getting PK for " + cleanJid + " failed");
                    }
                });
            }
            publicKey = null;
        }
        return publicKey;
    }

    /**
     * Derives the keyblock key for the new peer key before the listener hears of it. Returns null
     * when the own JID is unknown.
     */
    private KeyblockKey handlePublicKeyInserted(PublicKey peerPublicKey) throws IOException, GeneralSecurityException {
        KeyblockKey keyblockKey = createNewKeyblockKey(peerPublicKey);
        if (listener != null) {
            listener.onReceivedPublicKey(peerPublicKey);
        }
        return keyblockKey;
    }

    /**
     * Waits until all PKs are received or the timeout is reached.
     *
     * @param timeoutMillis timeout in milliseconds
     * @return true if all PKs were found, false if not all were found within the timeout
     */
    public boolean waitForPublicKeyRequestsToFinish(int timeoutMillis) throws InterruptedException {
        // Only requests by key ID count here; current-key requests per JID are tracked in a
        // separate map and are not waited for.
        int count = publicKeyIdsBeingFetched.size();
        if (count > 0) {
            long start = System.currentTimeMillis();
            publicKeyIdsBeingFetched.waitUntilEmpty(timeoutMillis);
            if (debug) {
                int countAfter = publicKeyIdsBeingFetched.size();
                long time = System.currentTimeMillis() - start;
                logDebug("Waited " + time + " ms for " + count + " PKs being fetched (" + countAfter + " still being fetched)");
            }
        } else {
            logDebug("No PK being fetched, no need to wait");
        }
        // Read again after waiting, so a timeout with keys still pending gives false.
        return publicKeyIdsBeingFetched.isEmpty();
    }

    private void logDebug(String msg) {
        if (debug) {
            LOG.info(msg);
        }
    }

    /**
     * Returns the chat's current own keyblock if it still fits the given receivers; otherwise it
     * creates, stores and makes current a new one. The result is never null, but a new keyblock
     * has not been sent yet.
     */
    @Nonnull
    Keyblock getOrPrepareEncryptionKeyblock(String toJid, List<String> keyReceiverJids) throws IOException, GeneralSecurityException {
        String cleanJid = cleanJid(toJid);
        Keyblock keyblock = encryptedDataManager.loadCurrentKeyblock(cleanJid);
        if (!isKeyblockStillValidForEncryption(keyblock, keyReceiverJids)) {
            keyblock = createNewKeyblock(cleanJid, keyReceiverJids);
        }
        return keyblock;
    }

    /**
     * A keyblock is reused only if it is under one day old, was used fewer than
     * KEYBLOCK_USAGE_LIMIT times, and was made for the same receiver count, receiver JID hash and
     * hash of their current public keys. A missing receiver field counts as a change, while a
     * missing timestamp or usage count throws.
     */
    private boolean isKeyblockStillValidForEncryption(Keyblock keyblock, List<String> keyReceiverJids) {
        boolean valid;
        if (keyblock == null) {
            valid = false;
        } else {
            if (keyblock.getCreatedTimestamp() == null || keyblock.getUsageCount() == null) {
                throw new IllegalStateException("Encryption keyblock lacks data");
            }

            // Example: a keyblock created 25 hours ago has createdTimestamp < now - 86,400,000, so
            // it counts as expired.
            if (keyblock.getCreatedTimestamp() < System.currentTimeMillis() - KEYBLOCK_MAX_AGE_MILLIS) {
                logDebug("KB expired");
                valid = false;
            } else if (keyblock.getUsageCount() >= KEYBLOCK_USAGE_LIMIT) {
                logDebug("KB reached usage limit");
                valid = false;
            } else if (keyblock.getReceiverCount() == null || keyReceiverJids.size() != keyblock.getReceiverCount()) {
                logDebug("KB receiver count changed");
                valid = false;
            } else if (keyblock.getReceiversHash() == null || StringUtils.hashStrings(keyReceiverJids) != keyblock.getReceiversHash()) {
                logDebug("KB receivers changed");
                valid = false;
            } else {
                // Catches a receiver who switched to a new key: the JIDs are the same, but the
                // current key IDs differ and so does the hash.
                long pkHash = calcPublicKeyHash(keyReceiverJids);
                Long keyblockPkHash = keyblock.getReceiverPublicKeyIdsHash();
                if (keyblockPkHash == null || keyblockPkHash != pkHash) {
                    logDebug("PK hash changed: " + keyblockPkHash + " vs. " + pkHash);
                    valid = false;
                } else {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Hashes the receivers' current public keys as a set. Each key's 64-bit hash is sorted before
     * it is fed to Murmur3F, so hashes 9 and 3 give the same result in either order. Every
     * receiver must have a current key; fewer loaded keys than JIDs throws.
     */
    private long calcPublicKeyHash(List<String> keyReceiverJids) {
        List<PublicKey> publicKeys = encryptedDataManager.loadCurrentPublicKeys(keyReceiverJids);
        int size = publicKeys.size();
        if (size != keyReceiverJids.size()) {
            throw new IllegalStateException("Size mismatch: " + size + " vs. " + keyReceiverJids.size());
        }
        long[] pkHashes = new long[size];
        for (int i = 0; i < size; i++) {
            pkHashes[i] = publicKeys.get(i).getPublicKeyHash();
        }
        // Sorting makes the result independent of the order of the receivers and of the order in
        // which the keys are loaded.
        Arrays.sort(pkHashes);
        Murmur3F hasher = new Murmur3F();
        for (long pkHash : pkHashes) {
            hasher.updateLongLE(pkHash);
        }
        return hasher.getValue();
    }

    /**
     * Builds a fresh own keyblock: receiver fingerprints for later validity checks, a random UUID
     * as its 16-byte ID, and 32 random bytes each for the key and the MAC key. It becomes the
     * chat's current keyblock.
     */
    @Nonnull
    private Keyblock createNewKeyblock(String chatJid, List<String> keyReceiverJids) {
        Keyblock keyblock = new Keyblock();
        keyblock.setReceiverCount(keyReceiverJids.size());
        keyblock.setReceiversHash(StringUtils.hashStrings(keyReceiverJids));
        keyblock.setReceiverPublicKeyIdsHash(calcPublicKeyHash(keyReceiverJids));

        keyblock.setCreatedTimestamp(System.currentTimeMillis());

        UUID uuid = UUID.randomUUID();
        // ByteBuffer writes big-endian, so the ID is the UUID's most significant 8 bytes followed
        // by its least significant 8.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        keyblock.setKeyblockId(bb.array());

        SecureRandom secureRandom = new SecureRandom();
        byte[] key = new byte[32];
        secureRandom.nextBytes(key);
        keyblock.setKey(key);
        byte[] mac = new byte[32];
        secureRandom.nextBytes(mac);
        keyblock.setMac(mac);

        // Starts as own and unsent with usage 0; ensureKeyblockSent sends it on first use and then
        // sets the flag.
        keyblock.setUsageCount(0);
        keyblock.setSentToPeer(false);
        keyblock.setSentByMe(true);

        // Stored before the chat is updated, because the chat then refers to keyblock.getId().
        encryptedDataManager.insertOrReplace(keyblock);

        Chat chat = databaseConnection.loadChat(cleanJid(chatJid));
        if (chat == null) {
            throw new RuntimeException("No chat available, cannot update KB");
        }
        chat.setCurrentKeyblockId(keyblock.getId());
        databaseConnection.updateChat(chat);

        logDebug("Created new current KB");
        return keyblock;
    }

    /**
     * Loads a keyblock by its ID without requesting it. An absent keyblock is an IOException
     * rather than null.
     */
    @Nonnull
    public Keyblock getKeyblockOrThrow(byte[] keyblockId) throws IOException {
        final Keyblock keyblock = encryptedDataManager.loadKeyblock(keyblockId);
        if (keyblock == null) {
            throw new IOException("KB unavailable");
        }
        return keyblock;
    }

    /**
     * All files must share one non-null keyblock ID, taken from the first file. An empty list, a
     * missing ID or any differing ID throws before the keyblock is loaded.
     */
    public Keyblock getVerifiedKeyblockFromFiles(List<XFile> files) throws IOException {
        if (files == null || files.isEmpty()) {
            throw new RuntimeException("No files");
        }
        byte[] keyblockId = files.get(0).getKeyblockId();
        if (keyblockId == null) {
            throw new RuntimeException("No KB");
        }
        for (XFile file : files) {
            if (!Arrays.equals(keyblockId, file.getKeyblockId())) {
                throw new RuntimeException("Inconsistent KBs: " + StringUtils.toBase64Nullable(keyblockId) + " vs. " + StringUtils.toBase64Nullable(file.getKeyblockId()));
            }
        }
        return getKeyblockOrThrow(keyblockId);
    }

    /**
     * @return keyblock if available, otherwise null
     */
    @Nullable
    public Keyblock getOrRequestDecryptionKeyblock(byte[] keyblockId, @Nullable String chatJid) throws IOException, GeneralSecurityException {
        // Three cases. An absent keyblock is requested through history when the chat JID is known,
        // and null is returned. A stored but still encrypted one is decrypted with the keyblock
        // key for its key IDs, or null is returned if that key is not there yet, which may start a
        // request for the peer key. A complete keyblock is returned as is.
        Keyblock keyblock = encryptedDataManager.loadKeyblock(keyblockId);
        if (keyblock == null) {
            if (chatJid != null) {
                requestKeyblock(keyblockId, chatJid);
            } else {
                LOG.warning("Request keyblock without the JID: " + StringUtils.toHex(keyblockId));
            }
        } else if (keyblock.getKey() == null || keyblock.getMac() == null) {
            // A keyblock without key and MAC must have parked ciphertext to decrypt from.
            if (keyblock.getEncryptedDataId() == null) throw new IllegalStateException("KB has incomplete data");
            final KeyblockKey keyblockKey = getOrRequestKeyblockKey(keyblock.getMyPublicKeyId(), keyblock.getPeerPublicKeyId(), keyblock.getPeerJid());
            if (keyblockKey != null) {
                decryptKeyblock(keyblockKey, keyblock);
            } else {
                LOG.warning("Cannot decrypt KB " + keyblock.getId());
                keyblock = null;
            }
        }
        return keyblock;
    }

    /**
     * Starts a history search for the keyblock unless the chat's history is already fully synced,
     * in which case nothing more can be found there. If a search for this chat is running, the ID
     * is only added to that search's set, which is checked again on its next page.
     */
    private void requestKeyblock(final byte[] keyblockId, String chatJid) {
        Chat chat = databaseConnection.loadChat(cleanJid(chatJid));
        if (chat != null) {
            if (chat.getSyncOldestComplete()) {
                logDebug("History sync complete, but no KB available: " + StringUtils.toHex(keyblockId));
            } else {
                boolean doRequest;
                ByteArraySet keyblockIds;
                // The lookup and the insert happen under one lock, so two callers cannot both
                // start a search for the same chat.
                synchronized (keyblocksBeingFetched) {
                    keyblockIds = keyblocksBeingFetched.get(chat.getName());
                    if (keyblockIds == null) {
                        doRequest = true; // First request for this chat
                        keyblockIds = new ByteArraySet();
                        keyblockIds.add(keyblockId);
                        keyblocksBeingFetched.put(chat.getName(), keyblockIds);
                    } else {
                        keyblockIds.add(keyblockId);
                        doRequest = false;
                    }
                }
                if (doRequest) {
                    requestKeyblocks(chat, keyblockIds);
                } else {
                    logDebug("Keyblock already being fetched: " + StringUtils.toHex(keyblockId));
                }
            }
        } else {
            LOG.severe("No chat found for " + chatJid);
        }
    }

    /**
     * Searches history for missing keyblocks, MESSAGE_COUNT_FOR_HISTORY_SEARCH messages per
     * request. After each page it drops the IDs whose keyblock is now stored. It repeats until all
     * are found, the top of history is reached, or neither end moves. The archive IDs
     * are captured before the request so progress can be judged afterwards.
     */
    private void requestKeyblocks(final Chat chat, final ByteArraySet keyblockIds) {
        // Captured before the request so that checkDone can tell whether the page moved either end
        // of the synced history.
        final String syncOldestArchiveId = chat.getSyncOldestArchiveId();
        final String syncNewestArchiveId = chat.getSyncNewestArchiveId();

        keyblockBackend.requestMoreMessagesFromHistory(chat, MESSAGE_COUNT_FOR_HISTORY_SEARCH, new Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                // Drops IDs whose keyblock is now stored. IDs added meanwhile by requestKeyblock
                // stay in the set and are looked for on the next page.
                for (byte[] keyblockId : keyblockIds.getValues()) {
                    Keyblock keyblock = encryptedDataManager.loadKeyblock(keyblockId);
                    if (keyblock != null) {
                        keyblockIds.remove(keyblockId);
                        logDebug("Got KB " + StringUtils.toHex(keyblockId) + " from history: " + keyblock.getId());
                    }
                }
                // Deciding and removing happen under the map's lock. An ID added by
                // requestKeyblock therefore either joins this search before it ends, or finds no
                // entry and starts a new search.
                synchronized (keyblocksBeingFetched) {
                    if (checkDone()) {
                        keyblocksBeingFetched.remove(chat.getName());
                    } else {
                        // Asks for the next page with the same set; the loop ends only through
                        // checkDone or an error.
                        requestKeyblocks(chat, keyblockIds);
                    }
                }
            }

            // Stops when all IDs are found, when the top of history is reached, or when neither
            // archive ID changed. The last case ends a search that makes no progress.
            private boolean checkDone() {
                boolean done;
                if (keyblockIds.isEmpty()) {
                    logDebug("Resolved all KBs from history");
                    done = true;
                } else {
                    logDebug("Unresolved KB count: " + keyblockIds.size());
                    if (chat.getSyncOldestComplete()) {
                        LOG.warning("Reached top of history with " + keyblockIds.size() + " unresolved KBs");
                        done = true;
                    } else if (StringUtils.equals(syncOldestArchiveId, chat.getSyncOldestArchiveId())
                            && StringUtils.equals(syncNewestArchiveId, chat.getSyncNewestArchiveId())) {
                        LOG.warning("Did not advance history state while looking for KBs");
                        done = true;
                    } else {
                        logDebug("Requesting more messages from history in search of KBs");
                        done = false;
                    }
                }
                return done;
            }

            @Override
            public void onError(Exception error) {
                // Removing the entry lets the next requestKeyblock for this chat start a fresh
                // search; the IDs still pending here are dropped.
                synchronized (keyblocksBeingFetched) {
                    keyblocksBeingFetched.remove(chat.getName());
                }
                logDebug("Error while requesting KBs from history: " + error);
            }
        });
    }

    /**
     * When synchronous, blocks for up to REQUEST_CURRENT_PUBLIC_KEY_TIMEOUT seconds. Otherwise the
     * latch starts at 0, await returns at once, and a key is returned only if the callback has
     * already run. Returns null on timeout, error or interruption.
     */
    @Nullable
    private PublicKey requestCurrentPublicKey(String jid, boolean synchronous) {
        final PublicKey[] publicKeyHolder = new PublicKey[1];
        final CountDownLatch countDownLatch = new CountDownLatch(synchronous ? 1 : 0);
        requestCurrentPublicKey(jid, new Callback<PublicKey, Exception>() {
            @Override
            public void onSuccess(PublicKey result) {
                publicKeyHolder[0] = result;

                countDownLatch.countDown();
            }

            @Override
            public void onError(Exception error) {
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await(REQUEST_CURRENT_PUBLIC_KEY_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption is only logged; a key that was already delivered is still returned.
            LOG.log(Level.WARNING, "Waiting for PK request to finish interrupted", e);
        }
        return publicKeyHolder[0];
    }

    /**
     * Fetches the newest public key of a bare JID and merges concurrent calls. Only the first
     * queued callback sends a request, with no key ID, and the reply goes to every callback queued
     * for that JID by then. A null callback throws.
     */
    public void requestCurrentPublicKey(String jid, @Nullable Callback<PublicKey, Exception> callback) {
        if (callback == null) {
            throw new NullPointerException("Callback may not be null");
        }

        final String cleanJid = cleanJid(jid);

        boolean isFirst;
        synchronized (publicKeyJidsBeingFetched) {
            List<Callback<PublicKey, Exception>> callbacks = publicKeyJidsBeingFetched.get(cleanJid);
            // An empty list counts as no request running, so a JID whose last request has finished
            // starts a new one.
            isFirst = (callbacks == null || callbacks.isEmpty());

            publicKeyJidsBeingFetched.putElement(cleanJid, callback);
        }

        if (isFirst) {
            logDebug("Requesting current PK for " + cleanJid);

            keyblockBackend.requestPublicKey(cleanJid, null, new Callback<KeyblockBackend.PublicKeyResponse, Exception>() {
                @Override
                public void onSuccess(final KeyblockBackend.PublicKeyResponse result) {
                    PublicKey publicKey = null;
                    Exception exception = null;
                    try {
                        // Stores the key and, if it differs from the user's current key, makes it
                        // current and derives a new keyblock key.
                        publicKey = setCurrentPublicKeyForUser(cleanJid, result.publicKey, result.publicKeyId);
                        if (listener != null) {
                            listener.onReceivedPublicKey(publicKey);
                        }
                    } catch (Exception e) {
                        exception = e;
                        LOG.log(Level.WARNING, "Could not set PK", e);
                    } finally {
                        // The entry is removed before the callbacks run, so a callback that calls
                        // again starts a new request instead of joining the finished one.
                        List<Callback<PublicKey, Exception>> callbacks = publicKeyJidsBeingFetched.remove(cleanJid);
                        if (publicKey != null) {
                            for (Callback<PublicKey, Exception> aCallback : callbacks) {
                                aCallback.onSuccess(publicKey);
                            }
                        } else {
                            // Each callback gets the exception that stopped
                            // setCurrentPublicKeyForUser.
                            for (Callback<PublicKey, Exception> aCallback : callbacks) {
                                aCallback.onError(exception);
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception error) {
                    List<Callback<PublicKey, Exception>> callbacks = publicKeyJidsBeingFetched.remove(cleanJid);
                    if (callbacks != null) {
                        logDebug("Getting current PK for " + cleanJid + " failed");
                        for (Callback<PublicKey, Exception> aCallback : callbacks) {
                            aCallback.onError(error);
                        }
                    } else {
                        // The error itself is attached to the log record only in debug mode.
                        LOG.log(Level.INFO, "Error without callback", (!debug ? null : error));
                    }
                }
            });
        } else {
            logDebug("Added callback for already requested current PK for " + cleanJid);
        }
    }

    /**
     * Stores the key, creating a bare UserDetails row for a JID that has no contact. If the key
     * differs from the user's current one, it becomes current along with a newly derived keyblock
     * key, and only then is the user row written. Returns the stored key either way.
     */
    @Nonnull
    private PublicKey setCurrentPublicKeyForUser(String peerJid, byte[] publicKeyBytes, byte[] publicKeyId) throws IOException, GeneralSecurityException {
        peerJid = cleanJid(peerJid);
        PublicKey publicKey = updateOrInsertPublicKey(peerJid, publicKeyBytes, publicKeyId);

        UserDetails userDetails = databaseConnection.loadUserDetailsForJid(peerJid);
        if (userDetails == null) {
            logDebug("Got PK for unknown user, will create user without contact: " + peerJid);
            userDetails = new UserDetails();
            userDetails.setJid(peerJid);
        }
        // Compares database IDs. A user whose current key is already this one causes no writes and
        // no new keyblock key.
        if (userDetails.getCurrentPublicKeyId() != null && userDetails.getCurrentPublicKeyId().longValue() == publicKey.getId()) {
            if (debug) logDebug("PK did not change for " + peerJid);
        } else {
            userDetails.setCurrentPublicKeyId(publicKey.getId());
            KeyblockKey keyblockKey = handlePublicKeyInserted(publicKey);
            // Null when the own JID is unknown, which leaves the user without a current keyblock
            // key.
            userDetails.setCurrentKeyblockKeyId(keyblockKey != null ? keyblockKey.getId() : null);

            databaseConnection.insertOrUpdateUserDetails(userDetails);
            if (debug) logDebug("Set current PK for " + peerJid + " (ID " + StringUtils.toBase64(publicKeyId) + ")");
        }

        return publicKey;
    }

    /**
     * Finds the key by ID and refreshes its last-checked time, or stores it as new. A stored key
     * with different bytes or a different JID throws. A new key's ID is derived from its bytes and
     * must equal the given ID when one is given.
     */
    private PublicKey updateOrInsertPublicKey(String peerJid, byte[] publicKeyBytes, byte[] publicKeyId) {
        peerJid = cleanJid(peerJid);
        PublicKey publicKey = encryptedDataManager.loadPublicKey(publicKeyId);
        logDebug("PK for same PK ID exists: " + (publicKey != null));
        if (publicKey != null) {
            if (!Arrays.equals(publicKeyBytes, publicKey.getPublicKey())) {
                throw new RuntimeException("ID collision for PKs!?");
            }
            if (!peerJid.equals(publicKey.getJid())) {
                throw new RuntimeException("PK stored for " + publicKey.getJid() + ", got it for " + peerJid);
            }
            publicKey.setLastCheckedIsCurrent(System.currentTimeMillis());
            encryptedDataManager.update(publicKey);
            if (debug) logDebug("Updated a PK for " + peerJid + " (ID " + StringUtils.toBase64Nullable(publicKey.getPublicKeyId()) + ")");
        } else {
            byte[] peerPublicKeyId = messengerEncryption.createPublicKeyId(publicKeyBytes);
            if (publicKeyId != null && !Arrays.equals(peerPublicKeyId, publicKeyId)) {
                throw new RuntimeException("PK IDs differ");
            }

            publicKey = new PublicKey();
            publicKey.setJid(peerJid);
            publicKey.setPublicKeyId(publicKeyId);
            // The key's 64-bit hash is the first eight bytes of its ID read little-endian;
            // calcPublicKeyHash combines these values.
            publicKey.setPublicKeyHash(PrimitiveArrayUtils.getInstance().getLongLE(publicKeyId, 0));
            publicKey.setPublicKey(publicKeyBytes);
            // Marks the key as confirmed current now, which delays the next recheck in
            // getOrRequestCurrentPublicKey.
            publicKey.setLastCheckedIsCurrent(System.currentTimeMillis());
            encryptedDataManager.insertOrReplace(publicKey);
            if (debug) logDebug("Stored a PK for " + peerJid + " (ID " + StringUtils.toBase64Nullable(publicKey.getPublicKeyId()) + ")");
        }

        return publicKey;
    }

    /**
     * Returns null when the backend has no own user ID, because the key derivation needs both
     * JIDs.
     */
    @Nullable
    private KeyblockKey createNewKeyblockKey(PublicKey publicKey) throws IOException, GeneralSecurityException {
        String myJid = keyblockBackend.getUserId();
        KeyblockKey key;
        if (myJid != null) {
            key = createNewKeyblockKey(myJid, publicKey);
        } else {
            LOG.warning("My JID is unavailable");
            key = null;
        }
        return key;
    }

    /**
     * Derives send and receive key pairs for one peer key from the own key and both bare JIDs. It
     * stores them, then decrypts every stored keyblock that is waiting for this pair of key IDs.
     */
    private KeyblockKey createNewKeyblockKey(String myJid, PublicKey peerPublicKey) throws IOException, GeneralSecurityException {
        myJid = cleanJid(myJid);
        byte[] myPublicKeyId = messengerEncryption.getPublicKeyId();

        byte[] peerPublicKeyBytes = peerPublicKey.getPublicKey();
        final String peerJid = cleanJid(peerPublicKey.getJid());

        // The JID order is swapped between the two derivations, so the send and receive pairs
        // differ. Each result holds the encryption key at index 0 and the MAC key at index 1.
        byte[][] send = messengerEncryption.generateSharedSecret(myJid, peerJid, peerPublicKeyBytes);
        byte[][] receive = messengerEncryption.generateSharedSecret(peerJid, myJid, peerPublicKeyBytes);

        KeyblockKey keyblockKey = new KeyblockKey();
        keyblockKey.setMyPublicKeyId(myPublicKeyId);
        keyblockKey.setPeerPublicKeyId(peerPublicKey.getPublicKeyId());
        keyblockKey.setKeySend(send[0]);
        keyblockKey.setMacSend(send[1]);
        keyblockKey.setKeyReceive(receive[0]);
        keyblockKey.setMacReceive(receive[1]);
        encryptedDataManager.insertOrReplace(keyblockKey);
        if (debug) logDebug("Created new KBK for " + peerJid + " with PK IDs " + StringUtils.toBase64Nullable(myPublicKeyId)
                + " and " + StringUtils.toBase64Nullable(peerPublicKey.getPublicKeyId()));

        // Keyblocks that arrived before this key existed were parked as ciphertext, and they can
        // be decrypted now.
        checkDecryptKeyblocks(keyblockKey);
        return keyblockKey;
    }

    /**
     * Each keyblock is tried on its own; a crypto failure is logged and the remaining keyblocks
     * are still decrypted.
     */
    private void checkDecryptKeyblocks(KeyblockKey keyblockKey) {
        byte[] myPublicKeyId = keyblockKey.getMyPublicKeyId();
        byte[] peerPublicKeyId = keyblockKey.getPeerPublicKeyId();
        List<Keyblock> keyblocks = encryptedDataManager.loadKeyblocksToDecrypt(myPublicKeyId, peerPublicKeyId);
        for (Keyblock keyblock : keyblocks) {
            try {
                decryptKeyblock(keyblockKey, keyblock);
            } catch (GeneralSecurityException e) {
                LOG.warning("Could not decrypt KB " + keyblock.getId());
            }
        }
    }

    /**
     * Turns a parked keyblock into a complete one: decrypts key and MAC from the stored
     * ciphertext, unlinks and deletes that ciphertext, then decrypts the messages waiting for the
     * keyblock. A keyblock without parked data is either already complete, which is logged, or has
     * no data at all, which is logged and reported to analytics.
     */
    private void decryptKeyblock(KeyblockKey keyblockKey, Keyblock keyblock) throws GeneralSecurityException {
        Long encryptedDataId = keyblock.getEncryptedDataId();

        if (encryptedDataId != null) {
            EncryptedData encryptedData = encryptedDataManager.loadEncryptedData(encryptedDataId);
            if (encryptedData != null) {
                decryptKeyAndMacIntoKeyblock(keyblock, keyblockKey, encryptedData.getIv(), encryptedData.getCiphertext(), encryptedData.getMac());

                // The keyblock is saved without the link before its ciphertext row is deleted, so
                // it does not point at a deleted row.
                keyblock.setEncryptedDataId(null);
                encryptedDataManager.update(keyblock);

                encryptedDataManager.deleteEncryptedData(encryptedDataId.longValue());

                logDebug("Decrypted KB " + keyblock.getId());

                handleCompleteKeyblockAvailable(keyblock);
            } else {
                LOG.severe("No encrypted data found for " + encryptedDataId);
            }
        } else {
            String keyblockDescription = keyblock.getId() + " - " + StringUtils.toBase64Nullable(keyblock.getKeyblockId());
            if (keyblock.getKey() != null && keyblock.getMac() != null) {
                logDebug("KB already decrypted: " + keyblockDescription);
            } else {
                String msg = "KB has no data: " + keyblockDescription;
                AnalyticsTrackerInstance.trackException(new IllegalStateException(msg));
                LOG.severe(msg);
            }
        }
    }

    /**
     * Requires an existing user row for the JID; with none it throws instead of creating one,
     * unlike setCurrentPublicKeyForUser.
     */
    private void setCurrentKeyblockKey(String peerJid, KeyblockKey keyblockKey) {
        UserDetails userDetails = databaseConnection.loadUserDetailsForJid(cleanJid(peerJid));
        if (userDetails == null) {
            throw new RuntimeException("No user details available for " + peerJid + ", cannot update KBK");
        }
        userDetails.setCurrentKeyblockKeyId(keyblockKey.getId());
        databaseConnection.insertOrUpdateUserDetails(userDetails);
    }

    /**
     * Group send: the keyblock is sent to the group JID and wrapped once per participant. In debug
     * mode the encrypted data store is dumped first.
     */
    public Keyblock ensureKeyblockSentToGroup(String groupJid, List<String> groupParticipantJids) throws IOException, GeneralSecurityException {
        if (debug) encryptedDataManager.debugDump();

        return ensureKeyblockSent(groupJid, groupParticipantJids, true);
    }

    /**
     * One-to-one send: the peer is both the message receiver and the only key receiver.
     */
    public Keyblock ensureKeyblockSent(String peerJid) throws IOException, GeneralSecurityException {
        return ensureKeyblockSent(peerJid, Collections.singletonList(peerJid), false);
    }

    /**
     * Makes sure the chat has a valid keyblock that the receivers have got, and counts one use of
     * it. Keys are checked before the keyblock is chosen, because the validity check and a new
     * keyblock both hash every receiver's current key. If sending throws, neither the sent flag
     * nor the usage count is saved, so the next call sends the same keyblock again.
     */
    private Keyblock ensureKeyblockSent(String messageReceiverJid, List<String> keyReceiverJids, boolean isGroup) throws IOException, GeneralSecurityException {
        if (keyReceiverJids.size() < 1) {
            throw new IllegalArgumentException("Unsupported keyReceiverJids size: " + keyReceiverJids.size());
        }

        checkForMissingPublicKeys(keyReceiverJids);

        messageReceiverJid = cleanJid(messageReceiverJid);
        final Keyblock keyblock = getOrPrepareEncryptionKeyblock(messageReceiverJid, keyReceiverJids);
        if (keyblock.getSentToPeer() == null) {
            throw new IllegalStateException("Illegal sent flag");
        }

        // Each keyblock is sent only once; later uses are only counted.
        if (!keyblock.getSentToPeer()) {
            KeyblockTO keyblockTO = prepareEncryptedKeyblockTO(keyReceiverJids, keyblock);
            try {
                keyblockBackend.sendKeyblock(messageReceiverJid, keyblockTO, isGroup);
            } catch (NoConnectionException e) {
                throw new IOException("Could not send KB", e);
            }

            keyblock.setSentToPeer(true);
        }
        // With the limit of 1, this makes the keyblock invalid for the next call, so every later
        // call creates a new one.
        keyblock.setUsageCount(keyblock.getUsageCount() + 1);
        encryptedDataManager.update(keyblock);

        return keyblock;
    }

    /**
     * Asks for each receiver's current key, waiting up to the timeout for each receiver that has
     * none stored. It then throws once with the number of receivers still lacking one. A stored
     * but stale key counts as present, and its recheck runs in the background.
     */
    private void checkForMissingPublicKeys(List<String> keyReceiverJids) throws PublicKeyMissingException {
        int countPkMissing = 0;
        for (String keyReceiverJid : keyReceiverJids) {
            PublicKey pk = getOrRequestCurrentPublicKey(cleanJid(keyReceiverJid), true);
            if (pk != null) {
                if (debug | FORCE_DEBUG) {
                    Long lastCheckedTime = pk.getLastCheckedIsCurrent();
                    String lastCheckedText = lastCheckedTime != null ? new Date(lastCheckedTime).toString() : "N/A";
                    logDebug("Using PK " + StringUtils.toBase64(pk.getPublicKeyId()) + " for sending to " + keyReceiverJid + " (" + lastCheckedText + ")");
                }
            } else {
                countPkMissing++;
                logDebug("PK missing for " + keyReceiverJid);
            }
        }
        if (countPkMissing > 0) {
            throw new PublicKeyMissingException(countPkMissing + " public keys are missing");
        }
    }

    /**
     * Wraps the keyblock for each receiver. Key and MAC are joined into one buffer, 32 + 32 = 64
     * bytes for a keyblock from createNewKeyblock, and encrypted with the receiver's send key
     * pair. Each entry names the own and the receiver's public key IDs, so the receiver can pick
     * its entry and its key pair.
     */
    private KeyblockTO prepareEncryptedKeyblockTO(List<String> keyReceiverJids, Keyblock keyblock) throws IOException, GeneralSecurityException {
        KeyblockTO keyblockTO = new KeyblockTO(StringUtils.toBase64(keyblock.getKeyblockId()));
        for (String keyReceiverJid : keyReceiverJids) {
            keyReceiverJid = cleanJid(keyReceiverJid);
            // May derive a keyblock key on demand; if none can be had, the whole send fails.
            final KeyblockKey keyblockKey = getOrRequestCurrentKeyblockKey(keyReceiverJid);
            if (keyblockKey == null) {
                throw new RuntimeException("No KBK available for " + keyReceiverJid);
            }
            KeyblockTO.Key key = new KeyblockTO.Key();
            key.receiverJid = keyReceiverJid;
            key.senderKeyId = StringUtils.toBase64(keyblockKey.getMyPublicKeyId());
            key.receiverKeyId = StringUtils.toBase64(keyblockKey.getPeerPublicKeyId());
            int keyLength = keyblock.getKey().length;
            byte[] keyAndMac = new byte[keyblock.getMac().length + keyLength];
            System.arraycopy(keyblock.getKey(), 0, keyAndMac, 0, keyLength);
            System.arraycopy(keyblock.getMac(), 0, keyAndMac, keyLength, keyblock.getMac().length);
            final EncryptionResult encrypted = messengerEncryption.encryptBytes(keyAndMac, keyblockKey.getKeySend(), keyblockKey.getMacSend());
            key.ciphertext = encrypted.getEncryptedDataBase64();
            key.mac = encrypted.getHmacBase64();
            key.iv = encrypted.getIvBase64();
            keyblockTO.addKey(key);
        }
        return keyblockTO;
    }

    /**
     * Uses the peer's current keyblock key, or derives one from the peer's current public key,
     * waiting for that key if needed, and stores it as current. Returns null when no key can be
     * had.
     */
    private KeyblockKey getOrRequestCurrentKeyblockKey(String peerJid) throws IOException, GeneralSecurityException {
        KeyblockKey keyblockKey = encryptedDataManager.loadCurrentKeyblockKey(peerJid);
        if (keyblockKey == null) {
            final PublicKey currentPublicKey = getOrRequestCurrentPublicKey(peerJid, true);
            if (currentPublicKey != null) {
                keyblockKey = createNewKeyblockKey(currentPublicKey);
                if (keyblockKey != null) {
                    setCurrentKeyblockKey(peerJid, keyblockKey);
                }
            }
        }
        return keyblockKey;
    }

    /**
     * Returns the stored current key at once and starts a background recheck when one is due. Only
     * when no key is stored does it request one, waiting for the answer when requestSynchronous is
     * set.
     */
    @Nullable
    public PublicKey getOrRequestCurrentPublicKey(String peerJid, boolean requestSynchronous) {
        String cleanJid = cleanJid(peerJid);
        PublicKey currentPublicKey = encryptedDataManager.loadCurrentPublicKey(cleanJid);
        if (currentPublicKey != null) {
            final Long lastChecked = currentPublicKey.getLastCheckedIsCurrent();
            long now = System.currentTimeMillis();
            // A last-check time in the future, for example after the clock moved back, also
            // triggers a recheck. The stored key is still returned at once.
            if (lastChecked == null || (now - lastChecked > EncryptedDataManager.PUBLIC_KEY_RECHECK_INTERVAL) || (lastChecked > now)) {
                if (debug | FORCE_DEBUG) {
                    String keyId = StringUtils.toBase64(currentPublicKey.getPublicKeyId());
                    logDebug("We have a current PK for " + cleanJid + " (ID " + keyId + "), but we'll check for newer version now");
                }
                // The recheck runs in the background: a newer key replaces the current one for
                // later calls, while this call still returns the stored key.
                requestCurrentPublicKey(cleanJid, false);
            }
        } else {
            currentPublicKey = requestCurrentPublicKey(cleanJid, requestSynchronous);
        }
        return currentPublicKey;
    }

    /**
     * Takes incoming keyblock messages. Returns false only for a message that is neither an
     * acknowledgement nor a keyblock, and true otherwise, including keyblocks skipped as
     * incomplete or lacking an entry for this device. A failure while storing is logged and
     * rethrown.
     */
    @Override
    public boolean offerMessage(RawMessage rawMessage) {
        boolean result = true;

        if (!keyblockBackend.isKeyblockAck(rawMessage)) {
            KeyblockTO keyblockTO = keyblockBackend.extractKeyblockFromIncomingMessage(rawMessage);
            try {
                if (keyblockTO != null) {
                    // A keyblock needs a sender and at least one key entry to be usable.
                    if (keyblockTO.senderJid != null && !keyblockTO.keys.isEmpty()) {
                        String myJid = cleanJid(keyblockBackend.getUserId());
                        if (myJid == null) {
                            throw new RuntimeException("My JID is unavailable");
                        }
                        KeyblockTO.Key key = findMyKey(myJid, keyblockTO);
                        if (key != null) {
                            storeReceivedKeyblock(keyblockTO, key, myJid);
                        } else {
                            LOG.severe("No key found inside KB " + keyblockTO.id);
                        }
                    } else {
                        LOG.severe("Skipping incomplete KB " + keyblockTO.id);
                    }
                }
                if (keyblockTO == null) {
                    result = false;
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not process incoming KB " + keyblockTO.id, e);
                throw new RuntimeException("Could not process incoming KB " + keyblockTO.id, e);
            }
        }

        return result;
    }

    /**
     * Chooses the entry this device can decrypt. For a keyblock sent from this JID, the entry must
     * carry the own key ID as sender; one whose receiver key is already stored is returned at
     * once, otherwise the first such entry. For another sender, the entry must name this JID as
     * receiver and carry the own key ID. Returns null if no entry fits.
     */
    private KeyblockTO.Key findMyKey(String myJid, KeyblockTO keyblockTO) throws IOException, GeneralSecurityException {
        byte[] myPublicKeyId = messengerEncryption.getPublicKeyId();

        // A keyblock from the own JID is readable through any entry made with the own key, since
        // such entries are decrypted with the send pair.
        boolean sentByMe = myJid.equals(cleanJid(keyblockTO.senderJid));

        KeyblockTO.Key candidate = null;

        for (KeyblockTO.Key key : keyblockTO.keys) {
            byte[] receiverKeyId = key.receiverKeyId != null ? StringUtils.decodeBase64(key.receiverKeyId) : null;
            if (sentByMe) {
                byte[] senderKeyId = key.senderKeyId != null ? StringUtils.decodeBase64(key.senderKeyId) : null;
                if (senderKeyId != null && Arrays.equals(myPublicKeyId, senderKeyId)) {
                    // Prefers a receiver whose key is stored, as the keyblock key for it can then
                    // be derived without a request.
                    PublicKey existingPublicKey = encryptedDataManager.loadPublicKey(receiverKeyId);
                    if (existingPublicKey != null) {
                        return key;
                    } else if (candidate == null) {
                        candidate = key;
                    }
                } else {
                    logDebug("Sender ID of KB " + keyblockTO.id + " does not match my current PK ID: " + StringUtils.toBase64Nullable(senderKeyId) + " vs. " + StringUtils.toBase64(myPublicKeyId));
                }
            } else if (myJid.equals(cleanJid(key.receiverJid))) {
                if (receiverKeyId != null && Arrays.equals(myPublicKeyId, receiverKeyId)) {
                    return key;
                } else {
                    logDebug("KB " + keyblockTO.id + " has a matching key, but PK IDs do not match: " + StringUtils.toBase64Nullable(receiverKeyId) + " vs. " + StringUtils.toBase64(myPublicKeyId));
                }
            }
        }

        return candidate;
    }

    /**
     * Stores a received keyblock with the own key ID, peer key ID and peer JID of the chosen
     * entry. If the matching keyblock key is at hand, key and MAC are decrypted now and waiting
     * messages follow. Otherwise the ciphertext is parked in EncryptedData, and the keyblock is
     * decrypted once that key is derived.
     */
    private Keyblock storeReceivedKeyblock(KeyblockTO keyblockTO, KeyblockTO.Key key, String myJid) throws IOException, GeneralSecurityException {
        final Keyblock keyblock = new Keyblock();
        keyblock.setKeyblockId(StringUtils.decodeBase64(keyblockTO.id));
        // Receipt time, not the sender's creation time.
        keyblock.setCreatedTimestamp(System.currentTimeMillis());

        setPublicKeyIdsInKeyblock(keyblock, key);

        final String senderJid = cleanJid(keyblockTO.senderJid);
        final String receiverJid = cleanJid(key.receiverJid);
        boolean sentByMe = myJid.equals(senderJid);
        keyblock.setSentByMe(sentByMe);
        // A keyblock from someone else must name this JID in the chosen entry.
        if (!sentByMe) {
            if (!myJid.equals(receiverJid)) {
                throw new IllegalStateException("No JID matching");
            }
        }
        // The peer is the other side: the entry's receiver for own keyblocks, and the sender
        // otherwise.
        String peerJid = sentByMe ? receiverJid : senderJid;

        if (myJid.equals(peerJid)) {
            LOG.warning("KB " + keyblockTO.id + ": sender and receiver are both equal to my JID");
        }
        keyblock.setPeerJid(peerJid);

        byte[] iv = StringUtils.decodeBase64(key.iv);
        byte[] ciphertext = StringUtils.decodeBase64(key.ciphertext);
        byte[] mac = StringUtils.decodeBase64(key.mac);
        // May start a request for the peer's key by ID; when that key arrives,
        // checkDecryptKeyblocks decrypts this keyblock.
        KeyblockKey keyblockKey = getOrRequestKeyblockKey(keyblock.getMyPublicKeyId(), keyblock.getPeerPublicKeyId(), peerJid);
        boolean complete = (keyblockKey != null);

        if (complete) {
            decryptKeyAndMacIntoKeyblock(keyblock, keyblockKey, iv, ciphertext, mac);
        } else {
            logDebug("Cannot store KB yet, storing encrypted data instead");
            final EncryptedData encryptedData = new EncryptedData();
            encryptedData.setCiphertext(ciphertext);
            encryptedData.setIv(iv);
            encryptedData.setMac(mac);
            encryptedDataManager.insert(encryptedData);
            keyblock.setEncryptedDataId(encryptedData.getId());
        }

        // Stored in both cases. A parked keyblock keeps the EncryptedData ID, so decryptKeyblock
        // can find its ciphertext.
        encryptedDataManager.insertOrReplace(keyblock);
        logDebug("Stored received KB " + keyblock.getId() + " with ID " + StringUtils.toBase64Nullable(keyblock.getKeyblockId()));

        if (complete) {
            handleCompleteKeyblockAvailable(keyblock);
        }

        return keyblock;
    }

    /**
     * The side that matches the own public key ID becomes the own key. If the sender ID is not the
     * own key, the receiver ID is taken as own.
     */
    private void setPublicKeyIdsInKeyblock(Keyblock keyblock, KeyblockTO.Key key) throws IOException {
        byte[] receiverPublicKeyId = StringUtils.decodeBase64(key.receiverKeyId);
        byte[] senderPublicKeyId = StringUtils.decodeBase64(key.senderKeyId);
        byte[] myPublicKeyId = messengerEncryption.getPublicKeyId();
        if (Arrays.equals(senderPublicKeyId, myPublicKeyId)) {
            keyblock.setMyPublicKeyId(senderPublicKeyId);
            keyblock.setPeerPublicKeyId(receiverPublicKeyId);
        } else {
            keyblock.setMyPublicKeyId(receiverPublicKeyId);
            keyblock.setPeerPublicKeyId(senderPublicKeyId);
        }
    }

    /**
     * Loads the keyblock key for a pair of key IDs, or derives one if the peer key is stored. An
     * unstored peer key is requested by ID and null is returned; without a peer JID nothing can be
     * requested.
     */
    private KeyblockKey getOrRequestKeyblockKey(byte[] myPublicKeyId, byte[] peerPublicKeyId, @Nullable String peerJid) throws IOException, GeneralSecurityException {
        KeyblockKey keyblockKey = encryptedDataManager.loadKeyblockKey(myPublicKeyId, peerPublicKeyId);
        if (keyblockKey == null) {
            if (peerJid != null) {
                PublicKey peerPublicKey = getOrRequestPublicKey(peerJid, peerPublicKeyId);
                if (peerPublicKey != null) {
                    keyblockKey = createNewKeyblockKey(peerPublicKey);
                }
            } else {
                logDebug("Without the JID, so we cannot request PK " + StringUtils.toHex(peerPublicKeyId));
            }
        }
        return keyblockKey;
    }

    /**
     * A failure while decrypting messages is logged, so the caller's handling of the keyblock
     * carries on.
     */
    private void handleCompleteKeyblockAvailable(Keyblock keyblock) {
        try {
            decryptMessagesForKeyblock(keyblock);
        } catch (GeneralSecurityException e) {
            LOG.warning("Could not decrypt all messages for KB " + keyblock.getId());
        }
    }

    /**
     * Retries everything parked: for each keyblock that still has pending encrypted data, its
     * messages and then its file types. Each step has its own catch, so a failure in one does not
     * skip the other step or the next keyblock.
     */
    public void decryptAllPendingMessages() {
        List<Keyblock> keyblocks = encryptedDataManager.loadKeyblocksWithPendingEncryptedData();
        for (Keyblock keyblock : keyblocks) {
            try {
                decryptMessagesForKeyblock(keyblock);
            } catch (GeneralSecurityException e) {
                LOG.warning("Could not decrypt all messages for KB " + keyblock.getId());
            }
            try {
                decryptFileTypesForKeyblock(keyblock);
            } catch (GeneralSecurityException e) {
                LOG.warning("Could not decrypt all file types for KB " + keyblock.getId());
            }
        }
    }

    /**
     * Tries to decrypt a stored message's parked text and parked media type, skipping messages
     * marked as failed for good. Returns true if either part was decrypted; a missing keyblock may
     * start a history search.
     */
    public boolean checkDecryptMessage(final ChatMessage message) throws IOException, GeneralSecurityException {
        boolean decrypted = false;
        final Long encryptedDataIdText = message.getEncryptedDataId();
        final Long encryptedDataIdMedia = message.getFileMediaTypeEncryptedDataId();
        if (encryptedDataIdText != null || encryptedDataIdMedia != null) {
            if (!messageIdsWithPermanentKeyblockFailure.contains(message.getId())) {
                Chat chat = databaseConnection.loadChat(message.getChatId().longValue());
                if (chat != null) {
                    // The non-short-circuit |= makes sure the media type is tried even after the
                    // text succeeded.
                    decrypted |= decryptTextOrMedia(message, encryptedDataIdText, chat, false);
                    decrypted |= decryptTextOrMedia(message, encryptedDataIdMedia, chat, true);
                }
            }
        }
        return decrypted;
    }

    /**
     * Decrypts one part of a message, then saves the message and, on success, deletes the parked
     * ciphertext in the same transaction. Without parked data or a keyblock, nothing is written
     * and false is returned. A failed decryption still saves the message, which then carries the
     * failed state.
     */
    private boolean decryptTextOrMedia(final ChatMessage message, final Long encryptedDataId, Chat chat, boolean isMediaNotText) throws IOException, GeneralSecurityException {
        EncryptedData encryptedData = loadEncryptedDataForMessage(message, encryptedDataId);
        Keyblock keyblock = getKeyblockForCheckDecryptMessage(message, chat, encryptedData);

        boolean decrypted = false;
        if (keyblock != null) {
            if (isMediaNotText) {
                decrypted = decryptMessageFileMediaTypeInMemory(keyblock, message, encryptedData);
            } else {
                decrypted = decryptMessageTextInMemory(keyblock, message, encryptedData);
            }
            // Non-null only on success, so data that failed to decrypt stays stored.
            final Long encryptedDataIdToDelete = decrypted ? encryptedDataId : null;
            databaseConnection.runInTx(new Runnable() {
                @Override
                public void run() {
                    databaseConnection.updateMessage(message);
                    if (encryptedDataIdToDelete != null) {
                        encryptedDataManager.deleteEncryptedData(encryptedDataIdToDelete.longValue());
                    }
                }
            });
        }
        return decrypted;
    }

    /**
     * Returns null when there is no parked data. When the keyblock is missing and the chat's
     * history is fully synced, the message is marked so that later checks stop requesting it.
     */
    private Keyblock getKeyblockForCheckDecryptMessage(ChatMessage message, Chat chat, EncryptedData encryptedData) throws IOException, GeneralSecurityException {
        Keyblock keyblock;
        if (encryptedData != null) {
            keyblock = getOrRequestDecryptionKeyblock(encryptedData.getKeyblockId(), chat.getName());
            if (keyblock == null && chat.getSyncOldestComplete()) {
                LOG.warning("Won't query KB for message " + message.getId()
                        + " anymore (" + StringUtils.toHex(encryptedData.getKeyblockId()) + ")");
                messageIdsWithPermanentKeyblockFailure.add(message.getId());
            }
        } else {
            keyblock = null;
        }
        return keyblock;
    }

    /**
     * File-type counterpart of checkDecryptMessage: for each file it loads the parked type, finds
     * the chat through the file's message and decrypts with its keyblock if stored. Files whose
     * keyblock is missing in a fully synced chat are marked and skipped later. Returns true if any
     * file was decrypted.
     */
    public boolean checkDecryptFileType(List<XFile> files) throws IOException, GeneralSecurityException {
        boolean decrypted = false;
        for (final XFile file : files) {
            final Long encryptedDataId = file.getTypeEncryptedDataId();
            if (encryptedDataId != null && !fileIdsWithPermanentKeyblockFailure.contains(file.getId())) {
                EncryptedData encryptedData = encryptedDataManager.loadEncryptedData(encryptedDataId);
                if (encryptedData != null) {
                    Chat chat = databaseConnection.loadChatForMessageId(file.getMessageId());
                    if (chat != null) {
                        Keyblock keyblock = getOrRequestDecryptionKeyblock(encryptedData.getKeyblockId(), chat.getName());
                        if (keyblock != null) {
                            // The file is saved either way, and its parked data is deleted only on
                            // success, in the same transaction.
                            final boolean ok = decryptFileInMemory(keyblock, file);
                            databaseConnection.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    databaseConnection.updateFile(file);
                                    if (ok) {
                                        encryptedDataManager.deleteEncryptedData(encryptedDataId.longValue());
                                    }
                                }
                            });
                            decrypted |= ok;
                        } else if (chat.getSyncOldestComplete()) {
                            LOG.warning("Won't query KB for file " + file.getId()
                                    + " anymore (" + StringUtils.toHex(encryptedData.getKeyblockId()) + ")");
                            fileIdsWithPermanentKeyblockFailure.add(file.getId());
                        }
                    }
                } else {
                    LOG.severe("Encrypted data (file) not available anymore: " + file.getId() + "/" + encryptedDataId);
                }
            }
        }
        return decrypted;
    }

    /**
     * Decrypts every message parked for the keyblock in memory, then writes all updated messages
     * and deletes their used ciphertext in one transaction. The two timings in the debug log
     * separate decryption from the database write.
     */
    private void decryptMessagesForKeyblock(Keyblock keyblock) throws GeneralSecurityException {
        long time1 = System.currentTimeMillis();
        List<ChatMessage> messages = encryptedDataManager.loadMessagesToDecryptForKeyblock(keyblock.getKeyblockId());
        if (messages.isEmpty()) {
            logDebug("No messages to decrypt for keyblock " + keyblock.getId());
        } else {
            final List<ChatMessage> messagesToUpdate = new ArrayList<>(messages.size());
            final List<Long> encryptedDataIdsToDelete = new ArrayList<>(messages.size());

            decryptMessagesInMemory(keyblock, messages, messagesToUpdate, encryptedDataIdsToDelete);

            long time2 = System.currentTimeMillis();
            databaseConnection.runInTx(new Runnable() {
                @Override
                public void run() {
                    databaseConnection.updateMessages(messagesToUpdate);
                    encryptedDataManager.deleteEncryptedData(encryptedDataIdsToDelete);
                }
            });

            if (debug) {
                long time3 = System.currentTimeMillis();
                logDebug("Decrypted " + messagesToUpdate.size() + " messages in " + (time2 - time1) + "+" + (time3 - time2) + " ms for KB " + keyblock.getId());
            }
        }
    }

    /**
     * Fills the two output lists. A message with a parked part is queued for update even if
     * decryption failed, since it then carries the failed state. Only ciphertext that was used
     * successfully is queued for deletion.
     */
    private void decryptMessagesInMemory(Keyblock keyblock, List<ChatMessage> messages, List<ChatMessage> messagesToUpdate, List<Long> encryptedDataIdsToDelete) throws GeneralSecurityException {
        for (ChatMessage message : messages) {
            final EncryptedData encryptedDataText = loadEncryptedDataForMessage(message, message.getEncryptedDataId());
            if (encryptedDataText != null) {
                boolean ok = decryptMessageTextInMemory(keyblock, message, encryptedDataText);
                messagesToUpdate.add(message);
                if (ok) {
                    encryptedDataIdsToDelete.add(encryptedDataText.getId());
                }
            }

            final EncryptedData encryptedDataMediaType = loadEncryptedDataForMessage(message, message.getFileMediaTypeEncryptedDataId());
            if (encryptedDataMediaType != null) {
                boolean ok = decryptMessageFileMediaTypeInMemory(keyblock, message, encryptedDataMediaType);
                messagesToUpdate.add(message);
                if (ok) {
                    encryptedDataIdsToDelete.add(encryptedDataMediaType.getId());
                }
            }
        }
    }

    /**
     * Returns null for a null ID and for an ID whose row is gone; the second case is logged.
     */
    private EncryptedData loadEncryptedDataForMessage(ChatMessage message, Long encryptedDataId) {
        if (encryptedDataId != null) {
            EncryptedData data = encryptedDataManager.loadEncryptedData(encryptedDataId);
            if (data != null) {
                return data;
            } else {
                LOG.severe("Encrypted data (message) not available anymore: " + message.getId() + "/" + encryptedDataId);
            }
        }
        return null;
    }

    /**
     * Sets the plain text and clears the link to the ciphertext only on success; on failure the
     * message has already been marked failed.
     */
    private boolean decryptMessageTextInMemory(Keyblock keyblock, ChatMessage message, EncryptedData encryptedData) throws GeneralSecurityException {
        boolean decrypted;

        String text = decryptMessagePropertyInMemory(keyblock, message, encryptedData);
        if (text != null) {
            message.setMessage(text);
            message.setEncryptedDataId(null);

            logDebug("Decrypted message text " + message.getId() + " with KB " + keyblock.getId());
            decrypted = true;
        } else {
            decrypted = false;
        }

        return decrypted;
    }

    private boolean decryptMessageFileMediaTypeInMemory(Keyblock keyblock, ChatMessage message, EncryptedData encryptedData) throws GeneralSecurityException {
        boolean decrypted;

        String text = decryptMessagePropertyInMemory(keyblock, message, encryptedData);
        if (text != null) {
            // FileMediaType.fromString turns the decrypted string into the enum value.
            message.setFileMediaType(ChatMessage.FileMediaType.fromString(text));
            message.setFileMediaTypeEncryptedDataId(null);

            logDebug("Decrypted message file media type " + message.getId() + " with KB " + keyblock.getId());
            decrypted = true;
        } else {
            decrypted = false;
        }

        return decrypted;
    }

    /**
     * Returns the decrypted string. If decryption throws a RuntimeException, the message is marked
     * FAILED with ENCRYPTION_BAD_KEY and null is returned. A GeneralSecurityException is not
     * caught and reaches the caller.
     */
    private String decryptMessagePropertyInMemory(Keyblock keyblock, ChatMessage message, EncryptedData encryptedData) throws GeneralSecurityException {
        String text = null;
        if (keyblock == null || message == null || encryptedData == null) {
            throw new NullPointerException("Args cannot be null");
        }
        final EncryptionResult encryptionResult = convertToEncryptionResult(encryptedData);
        try {
            text = messengerEncryption.decryptString(encryptionResult, keyblock.getKey(), keyblock.getMac());
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Could not decrypt message " + message.getArchiveId() +
                    " with KB " + StringUtils.toBase64Nullable(keyblock.getKeyblockId()), (!debug ? null : e));
            message.setState(ChatMessage.State.FAILED);
            message.setFailureReason(ChatMessage.FailureReason.ENCRYPTION_BAD_KEY);
        }
        return text;
    }

    private EncryptionResult convertToEncryptionResult(EncryptedData encryptedData) {
        // Rebuilds the encryption result from the parked IV, ciphertext and MAC; the fourth
        // argument is left null.
        return new EncryptionResult(encryptedData.getIv(), encryptedData.getCiphertext(), encryptedData.getMac(), null);
    }

    /**
     * File-type counterpart of decryptMessagesForKeyblock: decrypts everything in memory, then
     * does the updates and deletions in one transaction.
     */
    private void decryptFileTypesForKeyblock(Keyblock keyblock) throws GeneralSecurityException {
        long time1 = System.currentTimeMillis();
        List<XFile> files = encryptedDataManager.loadFilesToDecryptForKeyblock(keyblock.getKeyblockId());
        if (files.isEmpty()) {
            logDebug("No files to decrypt for keyblock " + keyblock.getId());
        } else {
            final List<XFile> filesToUpdate = new ArrayList<>(files.size());
            final List<Long> encryptedDataIdsToDelete = new ArrayList<>(files.size());

            decryptFilesInMemory(keyblock, files, filesToUpdate, encryptedDataIdsToDelete);

            long time2 = System.currentTimeMillis();
            databaseConnection.runInTx(new Runnable() {
                @Override
                public void run() {
                    databaseConnection.updateFiles(filesToUpdate);
                    encryptedDataManager.deleteEncryptedData(encryptedDataIdsToDelete);
                }
            });

            if (debug) {
                long time3 = System.currentTimeMillis();
                logDebug("Decrypted " + filesToUpdate.size() + " files in " + (time2 - time1) + "+" + (time3 - time2) + " ms for KB " + keyblock.getId());
            }
        }
    }

    /**
     * Only files that were decrypted successfully are queued, both for update and for deletion of
     * their ciphertext.
     */
    private void decryptFilesInMemory(Keyblock keyblock, List<XFile> files, List<XFile> filesToUpdate, List<Long> encryptedDataIdsToDelete) throws GeneralSecurityException {
        for (XFile file : files) {
            Long encryptedFileTypeId = file.getTypeEncryptedDataId();
            if (decryptFileInMemory(keyblock, file)) {
                filesToUpdate.add(file);
                encryptedDataIdsToDelete.add(encryptedFileTypeId);
            }
        }
    }

    /**
     * Decrypts a file's parked type into its FileType and clears the link. Returns false when the
     * file has no parked data or its row is gone. Exceptions from decryptString are not caught
     * here.
     */
    private boolean decryptFileInMemory(Keyblock keyblock, XFile file) throws GeneralSecurityException {
        Long encryptedDataId = file.getTypeEncryptedDataId();
        if (encryptedDataId != null) {
            EncryptedData encryptedData = encryptedDataManager.loadEncryptedData(encryptedDataId);
            if (encryptedData != null) {
                final EncryptionResult encryptionResult = convertToEncryptionResult(encryptedData);
                String decrypted = messengerEncryption.decryptString(encryptionResult, keyblock.getKey(), keyblock.getMac());
                file.setType(XFile.FileType.fromString(decrypted));
                file.setTypeEncryptedDataId(null);
                logDebug("Decrypted file " + file.getId() + " with KB " + keyblock.getId());
                return true;
            } else {
                LOG.severe("Encrypted data (file type) not available anymore: " + file.getId() + "/" + encryptedDataId);
            }
        } else {
            LOG.severe("File had no encrypted data: " + file.getId());
        }
        return false;
    }

    /**
     * A keyblock sent by this device is unwrapped with the send pair, any other with the receive
     * pair. The plain result is split at byte 32: bytes 0 to 31 become the key and bytes 32 to 63
     * the MAC key.
     */
    private void decryptKeyAndMacIntoKeyblock(Keyblock keyblock, KeyblockKey keyblockKey, byte[] iv, byte[] ciphertext, byte[] mac) throws GeneralSecurityException {
        boolean sentByMe = keyblock.getSentByMe();

        byte[] encryptionKey;
        byte[] macKey;
        if (sentByMe) {
            encryptionKey = keyblockKey.getKeySend();
            macKey = keyblockKey.getMacSend();
        } else {
            encryptionKey = keyblockKey.getKeyReceive();
            macKey = keyblockKey.getMacReceive();
        }

        byte[] keyAndMac = messengerEncryption.decryptBytes(ciphertext, iv, mac, encryptionKey, macKey);
        // Arrays.copyOf and copyOfRange pad with zeros when fewer bytes come back, so both parts
        // are always 32 bytes long.
        keyblock.setKey(Arrays.copyOf(keyAndMac, 32));
        keyblock.setMac(Arrays.copyOfRange(keyAndMac, 32, 32 + 32));
    }

    /**
     * Decrypts with a stored keyblock. Without one, nothing is requested because no chat JID is
     * passed; instead the ciphertext is stored as EncryptedData under the keyblock ID, handed back
     * in outEncryptedData[0], and null is returned. The array slot is written only in that case,
     * so callers test it to see whether the value was parked.
     */
    public String decryptString(final byte[] keyblockId, EncryptionResult encryptedText, EncryptedData[] outEncryptedData) throws IOException, GeneralSecurityException {
        String text = null;
        if (keyblockId == null) {
            throw new NullPointerException("keyblockId");
        }
        final Keyblock keyblock = getOrRequestDecryptionKeyblock(keyblockId, null);
        if (keyblock != null) {
            text = messengerEncryption.decryptString(encryptedText, keyblock.getKey(), keyblock.getMac());
        } else {
            final EncryptedData entity = new EncryptedData();
            entity.setCiphertext(encryptedText.getEncryptedData());
            entity.setIv(encryptedText.getIv());
            entity.setMac(encryptedText.getHmac());
            entity.setKeyblockId(keyblockId);
            encryptedDataManager.insert(entity);
            outEncryptedData[0] = entity;
        }
        return text;
    }

    /**
     * Uses the keyblock's own key and MAC key directly, with no lookup or request.
     */
    public EncryptionResult encryptString(final Keyblock keyblock, String message) {
        return messengerEncryption.encryptString(message, keyblock.getKey(), keyblock.getMac());
    }

    public EncryptionProperties encryptStreamToFile(Keyblock keyblock, InputStream inStr, File fileOut) throws GeneralSecurityException, IOException {
        return messengerEncryption.encryptStreamToFile(inStr, fileOut, keyblock.getKey(), keyblock.getMac());
    }

    /**
     * Starts a background current-key request for each user without a valid public key; the
     * results are not awaited.
     */
    public void requestPublicKeyForContacts() {
        List<UserDetails> users = encryptedDataManager.loadUserDetailsWithoutValidPublicKey();
        for (UserDetails user : users) {
            String jid = user.getJid();
            if (jid != null) {
                requestCurrentPublicKey(cleanJid(jid), false);
            }
        }
    }

    /**
     * Decrypts each file's transferred type in place. If its keyblock is not stored, the
     * ciphertext is parked and the file keeps its ID, so checkDecryptFileType can finish the job
     * later. The transferred value is cleared either way.
     */
    public void decryptFileType(List<XFile> files) throws IOException, GeneralSecurityException {
        for (final XFile xFile : files) {
            EncryptionResult encryptedFileType = xFile.getEncryptedFileType();
            if (encryptedFileType != null) {
                EncryptedData[] outEncryptedData = new EncryptedData[1];
                String fileTypeString = decryptString(xFile.getKeyblockId(), encryptedFileType, outEncryptedData);
                XFile.FileType fileType = XFile.FileType.fromString(fileTypeString);
                xFile.setType(fileType);
                if (outEncryptedData[0] != null) {
                    xFile.setTypeEncryptedDataId(outEncryptedData[0].getId());
                }

                xFile.setEncryptedFileType(null);
            }
        }
    }

    /**
     * Same as decryptFileType, for a message's media type, which must not be set yet.
     */
    public void decryptFileMediaType(final ChatMessage message, byte[] keyblockId, EncryptionResult encryptedFileMediaType) throws IOException, GeneralSecurityException {
        if (message.getFileMediaType() != null) {
            throw new IllegalStateException("Type already set");
        }
        EncryptedData[] outEncryptedData = new EncryptedData[1];
        String mediaTypeString = decryptString(keyblockId, encryptedFileMediaType, outEncryptedData);
        ChatMessage.FileMediaType mediaType = ChatMessage.FileMediaType.fromString(mediaTypeString);
        message.setFileMediaType(mediaType);
        if (outEncryptedData[0] != null) {
            message.setFileMediaTypeEncryptedDataId(outEncryptedData[0].getId());
        }
    }

    /**
     * Wraps the stream so that it decrypts with the keyblock's key and MAC key. An unstored
     * keyblock throws, since no chat JID is known to request it.
     */
    public InputStream getDecryptingInputStream(InputStream in, byte[] keyblockId, byte[] iv, byte[] mac) throws GeneralSecurityException, IOException {
        final Keyblock keyblock = getOrRequestDecryptionKeyblock(keyblockId, null);
        if (keyblock == null) {
            throw new GeneralSecurityException("KB unavailable");
        }
        return messengerEncryption.getDecryptingStream(in, iv, mac, keyblock.getKey(), keyblock.getMac());
    }

    /**
     * Publishes the own public key on each connect; a failure is only logged.
     */
    @Override
    public void onConnectionOnline() {
        try {
            sendMyPublicKey();
        } catch (IOException e) {
            LOG.log(Level.INFO, "Could not send my public key", e);
        }
    }

    @Override
    public void onGetContactsComplete() {
        requestPublicKeyForContacts();
    }

    @Override
    public void onConnectionClosed() {
        // No implementation necessary
    }

    /**
     * Reduces a JID to its bare form by dropping any resource part after the slash, so keys, users
     * and chats are all looked up under one form. Null throws.
     */
    private String cleanJid(String jid) {
        if (jid == null) {
            throw new NullPointerException("JID is null");
        }
        return XmppStringUtils.parseBareJid(jid);
    }

    /**
     * Called from backend callbacks when a peer public key is stored, whether it was fetched by ID
     * or as a user's current key.
     */
    interface Listener {
        void onReceivedPublicKey(PublicKey peerPublicKey);
    }
}
