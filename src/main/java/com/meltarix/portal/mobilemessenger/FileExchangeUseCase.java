/*
 * Uploads a chat message's files under one shared key block, sends the message that references
 * them, and downloads single files. An upload first makes sure every file has an upload URL,
 * requesting missing ones from the protocol and blocking until they arrive. It then reuses a valid
 * key block from files uploaded earlier, or sends a new one to the user or group. Each file not
 * yet stored is uploaded in list order, and the file message is sent once every file is accounted
 * for. File changes are persisted through the database connection, and results and errors reach
 * the caller through callbacks.
 */
package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeResponse;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsManager;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class FileExchangeUseCase {

    private static final Logger LOG = Logger.getLogger("FileXUC");
    private static final boolean FORCE_DEBUG = false;

    /**
     * Seconds to wait for upload URLs before treating the request as failed. It is non-final and
     * package-visible, and it is read at each wait.
     */
    static long REQUEST_UPLOAD_URL_TIMEOUT = 60;


    /**
     * When set, logDebug writes progress messages at INFO level; otherwise they are dropped.
     */
    private final boolean debug;

    /**
     * Used to load chats and to persist every file change: new upload URLs, resets, cleared temp
     * paths and download timestamps.
     */
    private final DatabaseConnection databaseConnection;
    private final FileExchangeProvider fileExchangeProvider;

    public FileExchangeUseCase(final DatabaseConnection databaseConnection,
                               final FileExchangeProvider fileExchangeProvider,
                               final boolean debugMode) {
        this.databaseConnection = databaseConnection;
        this.fileExchangeProvider = fileExchangeProvider;
        this.debug = debugMode;
    }

    /**
     * Uses the protocol's ID generator, the same one SendMessageUseCase uses for message IDs.
     */
    public static String generateUniqueFileID(ConnectionToken connectionToken) {
        return connectionToken.getProtocol().generateUniqueID();
    }

    /**
     * Entry point for sending a file message. Runtime failures, including the media type check
     * below, end in callback.onError instead of propagating.
     */
    public void uploadFiles(@Nonnull final ConnectionToken connectionToken,
                            @Nonnull final ChatMessage message,
                            @Nonnull final Callback<List<XFile>, Throwable> callback) {
        try {
            if (debug) {
                logDebug("Requested upload for " + message.getFileMediaType() + " message with id: " + message.getMessageId());

                if (message.getFiles() != null && message.getFiles().size() >= 2) {
                    XFile a = message.getFiles().get(0);
                    XFile b = message.getFiles().get(1);
                    logDebug("files a:" + a.getId() + " and b: " + b.getId());
                }
            }

            final ChatMessage.FileMediaType fileMediaType = message.getFileMediaType();
            // A missing or UNKNOWN media type is rejected before any network work. The exception
            // is caught below and handed to the callback.
            if (fileMediaType == null || fileMediaType == ChatMessage.FileMediaType.UNKNOWN) {
                throw new IllegalArgumentException("Message with id " + message.getMessageId() +
                        " has illegal media type: " + fileMediaType);
            }

            // If even one file lacks a URL, URLs are requested for the whole file list, not only
            // the missing ones.
            if (!isMissingAnyUploadUrl(message)) {
                // All files have upload Urls
                uploadFilesAndSendXmppMessage(connectionToken, message, callback);

            } else {
                getUploadUrlsAndTriggerUpload(connectionToken, message, callback);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unexpected error while uploading files", e);
            AnalyticsTrackerInstance.trackException(e);
            callback.onError(e);
        }
    }

    /**
     * True when any file has a null or empty upload URL. An empty file list counts as not missing
     * any.
     */
    private boolean isMissingAnyUploadUrl(ChatMessage message) {
        for (XFile xfile : message.getFiles()) {
            if (xfile.getUploadUrl() == null || xfile.getUploadUrl().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the asynchronous URL request into a blocking call on the calling thread, then
     * continues the upload on that same thread.
     */
    private void getUploadUrlsAndTriggerUpload(@Nonnull final ConnectionToken connectionToken, final @Nonnull ChatMessage message, final @Nonnull Callback<List<XFile>, Throwable> callback) {
        try {
            // Single-element arrays carry the callback's result out of the anonymous class, which
            // can only capture effectively final locals.
            final List<XFile>[] resultValue = new List[]{null};
            final Throwable[] errorResult = new Throwable[]{null};
            // A count of one lets whichever of onSuccess or onError fires first release the wait.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            connectionToken.getProtocol().getUploadUrlsForFiles(message.getFiles(), message.getFrom(), new Callback<List<XFile>, Throwable>() {
                @Override
                public void onSuccess(List<XFile> xFiles) {
                    resultValue[0] = xFiles;
                    countDownLatch.countDown();
                }

                @Override
                public void onError(Throwable throwable) {
                    errorResult[0] = throwable;
                    countDownLatch.countDown();
                }
            });
            try {
                // await returns false after the timeout instead of throwing, which leaves both
                // holders null. An interrupt is only logged, so it also falls through to the
                // checks below.
                countDownLatch.await(REQUEST_UPLOAD_URL_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "Waiting for upload URI interrupted", e);
            }

            List<XFile> xFiles = resultValue[0];
            // Three outcomes: a protocol error is passed on, a result is stored and uploaded, and
            // neither (timeout or interrupt) becomes a NoConnectionException.
            if (errorResult[0] != null) {
                logDebug("Got error: " + errorResult[0].getMessage() + " files");
                // Some other error
                callback.onError(errorResult[0]);
            } else if (xFiles != null) {
                long now = System.currentTimeMillis();
                for (XFile xf : xFiles) {
                    xf.setDateStored(now);
                }
                // The returned list replaces the message's files and is persisted before
                // uploading, so the new URLs are saved even if the upload later fails.
                message.setFiles(xFiles);
                databaseConnection.updateFiles(xFiles);
                logDebug("Got Upload URLs for " + xFiles.size() + " files");
                // Files are updated but not uploaded yet
                uploadFilesAndSendXmppMessage(connectionToken, message, callback);
            } else {
                logDebug("Got error: timeout while waiting for upload URLs");
                // Not available
                callback.onError(new NoConnectionException("Passed timeout of getUploadUrlsForFiles"));
            }
        } catch (Exception e) {
            // Anything thrown here, including the chat and JID checks inside the upload step, is
            // logged, tracked and reported through the callback.
            LOG.log(Level.WARNING, "File upload failed", e);
            AnalyticsTrackerInstance.trackException(e);
            callback.onError(e);
        }
    }

    /**
     * Chat lookup and JID failures are thrown rather than reported, so they reach the callback
     * only through the caller's catch block.
     */
    void uploadFilesAndSendXmppMessage(final ConnectionToken connectionToken,
                                       final ChatMessage message,
                                       final Callback<List<XFile>, Throwable> callback) {

        // uploadedFiles is shared by the loop and the upload callbacks. The message is sent only
        // when its size reaches toUpload's size.
        final List<XFile> uploadedFiles = new ArrayList<>();
        final List<XFile> toUpload = message.getFiles();

        //Chat validation
        final Chat chat;
        // The numeric chat ID takes precedence. The message's to value is the lookup key only when
        // no chat ID is set.
        if (message.getChatId() != null) {
            chat = databaseConnection.loadChat(message.getChatId().longValue());
        } else {
            chat = databaseConnection.loadChat(message.getTo());
        }

        if (chat == null) {
            throw new RuntimeException("Chat unavailable: " + message.getTo());
        }
        // The chat name, not the message's to field, is the recipient for key block delivery, and
        // it must be a valid JID.
        final String recipient = chat.getName();
        if (!StringUtils.isValidJid(recipient)) {
            throw new IllegalStateException("Invalid JID: " + recipient);
        }
        final String chatType = chat.getType();

        //Keyblock validation
        final KeyblockManager kbMgr = getKeyblockManager(connectionToken);
        // Must run before the upload loop. It resets files whose key block is missing, invalid or
        // mismatched, so the loop below uploads them again.
        Keyblock keyblock = checkFilesForExistingKeyblock(toUpload, kbMgr);
        // With no reusable key block, a new one is sent to the peer or to the room members. Any
        // failure is reported, and no file is uploaded.
        if (keyblock == null) {
            try {
                if (Chat.TYPE_USER.equals(chatType)) {
                    keyblock = kbMgr.ensureKeyblockSent(recipient);
                } else if (Chat.TYPE_GROUP.equals(chatType)) {
                    final RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                    final List<String> groupMembers = roomsManager.getRoomMembers(chat.getName());
                    keyblock = kbMgr.ensureKeyblockSentToGroup(recipient, groupMembers);

                } else {
                    throw new RuntimeException("Unexpected type: " + chatType);
                }
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                callback.onError(e);
                return;
            }
        }

        // Lets at most one upload error reach the callback, however many files fail.
        final AtomicBoolean callbackCalled = new AtomicBoolean(false);
        for (XFile file : toUpload) {

            // A file with both a reference ID and a store ID is already stored, so it counts
            // toward the total without uploading. Example: two of three files are stored; the loop
            // adds two, the new file's onSuccess adds the third, and at three of three the message
            // is sent.
            if (file.getReferenceId() != null && file.getStoreId() != null) {
                logDebug("File already uploaded: " + file.getId() + " with KB " + StringUtils.toHexNullable(file.getKeyblockId()));
                uploadedFiles.add(file);
                if (uploadedFiles.size() == toUpload.size()) {
                    sendXmppFileMessageAsync(connectionToken, message, callback, uploadedFiles, chatType);
                }
            } else {
                logDebug("Starting upload of file " + file.getId() + " with KB " + StringUtils.toHexNullable(keyblock.getKeyblockId()));
                // keyblock is reassigned above, so the callback needs a final copy to capture.
                final Keyblock finalKeyblock = keyblock;
                FileExchangeCallback<XFile> fileCallback = new FileExchangeCallback<XFile>() {
                    @Override
                    public void onSuccess(FileExchangeResponse<XFile> response) {
                        final XFile file = response.getResult();

                        logDebug("Uploaded file " + file.getId() + " with KB " + StringUtils.toHexNullable(finalKeyblock.getKeyblockId()));

                        // A file returned with a different, non-null key block ID is reported and
                        // logged. It is then overwritten with the key block used for this upload.
                        if (file.getKeyblockId() != null && !Arrays.equals(finalKeyblock.getKeyblockId(), file.getKeyblockId())) {
                            String msg = "File " + file.getId() + " has KB " + StringUtils.toHexNullable(file.getKeyblockId()) + " after uploading it with KB " + StringUtils.toHexNullable(finalKeyblock.getKeyblockId());
                            AnalyticsTrackerInstance.trackException(new Exception(msg));
                            LOG.severe(msg);
                        }

                        file.setKeyblockId(finalKeyblock.getKeyblockId());

                        uploadedFiles.add(file);
                        if (uploadedFiles.size() == toUpload.size()) {
                            sendXmppFileMessageAsync(connectionToken, message, callback, uploadedFiles, chatType);
                        }
                    }

                    @Override
                    public void onError(FileExchangeError error) {
                        logDebug("Upload failed for file " + file.getId());
                        // Clearing and persisting an expired URL makes the next uploadFiles call
                        // find it missing and request fresh URLs.
                        if (error.getKind() == FileExchangeError.Kind.EXPIRED_URL) {
                            file.setUploadUrl(null);
                            databaseConnection.updateFile(file);
                        }
                        if (callbackCalled.compareAndSet(false, true)) {
                            callback.onError(error.getCause());
                        }
                    }
                };
                // A false return breaks out of the loop, and later files in the list are not
                // attempted.
                if (fileExchangeProvider.uploadFileSync(kbMgr, keyblock, file, fileCallback)) {
                    logDebug("File upload: " + file.getId() + " succeeded.");
                } else {
                    logDebug("File upload: " + file.getId() + " failed.");
                    // Abort sending the other files
                    break;
                }
            }
        }
    }

    /**
     * Returns the key block shared by the already stored files, or null. The first stored file
     * whose key block was sent to the peer and has a key and MAC sets the reference, and later
     * files must carry the same ID. Files with no ID, an invalid key block before any reference, a
     * mismatch, or a load failure are reset. Example: A and B use X and C uses Y; X is returned
     * and C is reset.
     */
    private Keyblock checkFilesForExistingKeyblock(List<XFile> toUpload, KeyblockManager kbMgr) {
        Keyblock reference = null;
        for (XFile file : toUpload) {

            if (file.getReferenceId() != null && file.getStoreId() != null) {
                if (file.getKeyblockId() == null) {
                    resetFileForFreshUpload(file);
                    LOG.severe("Illegal state: File uploaded but no KB: " + file.getId());
                    continue;
                }

                try {
                    Keyblock kb = kbMgr.getKeyblockOrThrow(file.getKeyblockId());
                    if (reference == null) {
                        if (Boolean.TRUE.equals(kb.getSentToPeer()) && kb.getKey() != null && kb.getMac() != null) {
                            reference = kb; // Use this KB as the target keyblock for other files
                            logDebug("Found a valid existing KB for file " + file.getId());
                        } else {
                            resetFileForFreshUpload(file);
                            LOG.log(Level.SEVERE, "File's KB is invalid: " + file.getId() + " / " + kb.getId());
                        }
                    } else if (Arrays.equals(reference.getKeyblockId(), kb.getKeyblockId())) {
                        logDebug("File's KB matched previous one");
                    } else {
                        LOG.log(Level.SEVERE, "File's KB did not match previous one: " + file.getId());
                        resetFileForFreshUpload(file);
                    }
                } catch (IOException e) {
                    LOG.log(Level.SEVERE, "Could not restore KB from file " + file.getId(), e);
                    resetFileForFreshUpload(file);
                }
            }
        }
        return reference;
    }

    /**
     * Clearing the reference and store IDs sends the file down the upload branch again. The
     * encrypted temp file is deleted from disk and the change is persisted.
     */
    private void resetFileForFreshUpload(XFile file) {
        file.setReferenceId(null);
        file.setStoreId(null);
        if (file.getEncryptedUploadFile() != null) {
            new File(file.getEncryptedUploadFile()).delete();
        }
        file.clearEncryptedUploadData();
        databaseConnection.updateFile(file);
        LOG.info("File was reset: " + file.getId());
    }

    private void logDebug(String msg) {
        if (debug) {
            LOG.info(msg);
        }
    }


    private KeyblockManager getKeyblockManager(ConnectionToken connectionToken) {
        return connectionToken.getProtocol().getPlugin(KeyblockManager.class);
    }


    /**
     * For a user chat, the protocol sends the message asynchronously, and a wrapping callback
     * deletes temp files before reporting either outcome. For a group chat, the room plugin sends
     * it, and cleanup and reporting follow directly.
     */
    private void sendXmppFileMessageAsync(final ConnectionToken connectionToken, final ChatMessage message,
                                          final Callback<List<XFile>, Throwable> callback, final List<XFile> uploadedFiles,
                                          final String chatType) {

        if (Chat.TYPE_USER.equals(chatType)) {
            Callback<List<XFile>, Throwable> callbackWrapper = new Callback<List<XFile>, Throwable>() {
                @Override
                public void onSuccess(List<XFile> xFiles) {
                    deleteAndUpdateTmpFile(uploadedFiles);
                    callback.onSuccess(xFiles);
                }

                @Override
                public void onError(Throwable throwable) {
                    deleteAndUpdateTmpFile(uploadedFiles);
                    callback.onError(throwable);
                }
            };
            try {
                connectionToken.getProtocol().sendXMPPFileMessage(message, uploadedFiles, callbackWrapper);
            } catch (IOException e) {
                callbackWrapper.onError(e);
            }

        } else if (Chat.TYPE_GROUP.equals(chatType)) {
            final RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
            try {
                roomsManager.sendFileMessage(message.getTo(), message.getFileMediaType(), uploadedFiles, message.getMessageId());
                deleteAndUpdateTmpFile(uploadedFiles);
                // Success reports the message's file list rather than uploadedFiles.
                callback.onSuccess(message.getFiles());
            } catch (IOException e) {
                deleteAndUpdateTmpFile(uploadedFiles);
                callback.onError(e);
            }
        } else {
            LOG.log(Level.SEVERE, "unexpected message.getChatType(): " + message.getChatType());
        }
    }

    /**
     * Skips null entries and null or empty paths. Each cleaned file has its path cleared and is
     * persisted.
     */
    private void deleteAndUpdateTmpFile(final List<XFile> xFiles) {
        for (final XFile xFile : xFiles) {
            if (xFile != null && xFile.getEncryptedUploadFile() != null && xFile.getEncryptedUploadFile().length() > 0) {
                new File(xFile.getEncryptedUploadFile()).delete();
                xFile.setEncryptedUploadFile(null);
                databaseConnection.updateFile(xFile);
            }
        }
    }

    /**
     * Two asynchronous steps: the protocol supplies a download URL, then the provider fetches the
     * file. Errors from either step reach the callback as a FileExchangeError.
     */
    public void downloadFile(final ConnectionToken connectionToken,
                             final String from,
                             final XFile file,
                             final FileExchangeCallback<XFile> callback) {

        Protocol protocol = connectionToken.getProtocol();
        final KeyblockManager kbMgr = getKeyblockManager(connectionToken);
        protocol.getDownloadUrlForFile(file, from, new Callback<XFile, Throwable>() {

            @Override
            public void onSuccess(XFile xFile) {
                // A reply without a download URL becomes a BAD_REQUEST error with status 400 and
                // the file attached, and nothing is fetched.
                if (xFile.getDownloadUrl() == null) {
                    callback.onError(new FileExchangeError(FileExchangeError.Kind.BAD_REQUEST, 400, null, 0L, xFile));
                } else {
                    fileExchangeProvider.downloadFile(kbMgr, xFile, new FileExchangeCallback<XFile>() {
                        @Override
                        public void onSuccess(FileExchangeResponse<XFile> response) {
                            XFile result = response.getResult();
                            // The downloaded file is timestamped and persisted before the caller
                            // sees the response.
                            result.setDateStored(System.currentTimeMillis());
                            databaseConnection.updateFile(result);
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onError(FileExchangeError error) {
                            callback.onError(error);
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Protocol failures are mapped by type: IOException becomes NETWORK and anything
                // else UNEXPECTED, both with status 0.
                FileExchangeError.Kind kind;
                if (throwable instanceof IOException) {
                    kind = FileExchangeError.Kind.NETWORK;
                } else {
                    kind = FileExchangeError.Kind.UNEXPECTED;
                }
                FileExchangeError error = new FileExchangeError(kind, 0, throwable, 0L);
                callback.onError(error);
            }
        });
    }
}
