/*
 * Serves chat-message images to Picasso through a custom URI scheme, getting their data from the
 * bound messaging service. A single shared instance owns a Picasso built with
 * EncryptedRequestHandler, and createImageUri builds the URIs that handler accepts. For each
 * request the handler reads the message's file list and sender through the
 * PicassoEncryptedDataLoader methods, which this class implements on top of ServiceBinder. It then
 * picks the file of the requested type and uses a local copy or downloads one, reading either
 * through CryptoFileProvider. The ServerListener callbacks keep the bound and logged-in flags
 * under a fair read-write lock, and callers must pair every bind() with an unbind().
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeResponse;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.util.BackOffHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PicassoEncrypted implements ServerCommunication.ServerListener, PicassoEncryptedDataLoader {
    /**
     * canHandleRequest matches only this scheme; load additionally rejects URIs whose authority or
     * first path segment differ from these.
     */
    public static final String URI_SCHEME = "freemessenger";
    public static final String URI_AUTHORITY = "com.meltarix.portal.mobilemessenger";
    public static final String URI_PATH = "image";
    private static final String LOG_TAG = PicassoEncrypted.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in with() cannot publish a partly constructed
     * instance to another thread.
     */
    private static volatile PicassoEncrypted instance = null;

    private final Context context;
    private final Picasso picasso;
    /**
     * Null until bind() runs, and null again after the last unbind() or after serviceUnBound().
     */
    ServiceBinder serviceBinder;
    /**
     * Counts outstanding bind() calls, so the service is released only by the unbind() that brings
     * the count down to zero.
     */
    private volatile int bindRequestCount;
    private volatile boolean isServiceBound;
    private volatile boolean isServiceLoggedIn;
    /**
     * Fair lock. bind, unbind and the service callbacks take the write lock; the data-loader
     * methods take the read lock, so the binder and flags cannot change in the middle of a lookup.
     */
    private final ReentrantReadWriteLock readWriteLock;

    /**
     * Package-private; other code goes through with(). Registers the encrypted request handler on
     * a dedicated Picasso instance, with Picasso's debug source indicators turned off.
     */
    PicassoEncrypted(Context context) {
        LogUtils.d(LOG_TAG, "Creating instance");
        this.context = context;
        picasso = new Picasso.Builder(context)
                .addRequestHandler(new EncryptedRequestHandler(this))
                .indicatorsEnabled(false)
                .build();
        bindRequestCount = 0;
        readWriteLock = new ReentrantReadWriteLock(true);
    }

    public static Uri createImageUri(long messageId, XFile.FileType imageType) {
        return new Uri.Builder()
                .scheme(URI_SCHEME)
                .authority(URI_AUTHORITY)
                .appendPath(URI_PATH)
                .appendPath(imageType.getString())
                .appendPath(String.valueOf(messageId))
                .build();
    }

    /**
     * Only the first caller's context is used. The application context is stored so the singleton
     * does not keep an activity alive.
     */
    public static PicassoEncrypted with(Context context) {
        if (instance == null) {
            // Double checked locking
            synchronized (PicassoEncrypted.class) {
                if (instance == null) {
                    instance = new PicassoEncrypted(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public void bind() {
        LogUtils.d(LOG_TAG, "Called bind from: " + Thread.currentThread().getStackTrace()[3].getClassName());
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            bindRequestCount++;
            // A new ServiceBinder is created when the count has just gone from 0 to 1, or when
            // serviceUnBound dropped the binder; in both cases the count restarts at 1. Example:
            // with a count of 2, the service unbinds itself, and the next bind() makes the count
            // 3, finds no binder, creates one and resets the count to 1.
            if (serviceBinder == null || bindRequestCount == 1) {
                LogUtils.d(LOG_TAG, "Binding to service");
                serviceBinder = new ServiceBinder(context, this);
                bindRequestCount = 1;
            }
        } finally {
            lock.unlock();
        }
    }

    public void unbind() {
        LogUtils.d(LOG_TAG, "Called unbind from: " + Thread.currentThread().getStackTrace()[3].getClassName());
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            bindRequestCount--;
            // The service is released only when the count reaches zero or less and a binder
            // exists. Both flags are cleared so lookups return null or throw until a fresh bind,
            // and the count is reset to 0.
            if (bindRequestCount <= 0 && serviceBinder != null) {
                LogUtils.d(LOG_TAG, "Unbinding from service");
                serviceBinder.unbind(context);
                serviceBinder = null;
                isServiceBound = false;
                isServiceLoggedIn = false;
                bindRequestCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void serviceBound() {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            LogUtils.d(LOG_TAG, "Service is bound");
            isServiceBound = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void startedLogin() {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            LogUtils.d(LOG_TAG, "Service is started to login");
            isServiceLoggedIn = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void loggedIn() {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            LogUtils.d(LOG_TAG, "Service is logged in");
            isServiceLoggedIn = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void loggedOut() {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            LogUtils.d(LOG_TAG, "Service is logged out");
            isServiceLoggedIn = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void serviceUnBound() {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            LogUtils.d(LOG_TAG, "Service is unbound");
            isServiceBound = false;
            if (serviceBinder != null) {
                serviceBinder = null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void permanentlyLoggedOut() {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            isServiceLoggedIn = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<XFile> loadMessageFiles(long messageId) {
        LogUtils.d(LOG_TAG, "Load message files: " + String.valueOf(messageId));
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            if (!isServiceBound) {
                return null;
            }
            return serviceBinder.getDatabaseConnection().loadFiles(messageId);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String loadMessageSender(long messageId) {
        LogUtils.d(LOG_TAG, "Load message sender: " + String.valueOf(messageId));
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            if (!isServiceBound) {
                return null;
            }
            // Holding the read lock keeps unbind() from clearing serviceBinder between the bound
            // check and this call.
            final ChatMessage chatMessage = serviceBinder.getDatabaseConnection()
                    .loadMessageById(messageId);
            return chatMessage.getFrom();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void downloadImageFile(String sender, XFile imageToLoad, FileExchangeCallback<XFile> callback) throws IllegalStateException {
        LogUtils.d(LOG_TAG, "Download image file: " + sender + " " + imageToLoad.toString());
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            if (!isServiceBound || !isServiceLoggedIn) {
                throw new IllegalStateException("Service is not yet connected");
            }
            serviceBinder.downloadFile(sender, imageToLoad, callback);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void checkDecryptFileType(List<XFile> xFiles) throws IllegalStateException {
        LogUtils.d(LOG_TAG, "Trying to decrypt meta data for  " + xFiles.size() + " files");
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            if (!isServiceBound || !isServiceLoggedIn) {
                throw new IllegalStateException("Service is not yet connected");
            }
            serviceBinder.checkDecryptFileType(xFiles);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public InputStream getContentResolverFile(Uri fileUri) throws FileNotFoundException {
        final ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.openInputStream(fileUri);
    }

    /**
     * Picasso calls this handler on its background threads, which is why the blocking sleeps and
     * latch waits below are acceptable here.
     */
    static class EncryptedRequestHandler extends RequestHandler {
        private final PicassoEncryptedDataLoader dataLoader;

        public EncryptedRequestHandler(PicassoEncryptedDataLoader dataLoader) {
            this.dataLoader = dataLoader;
        }

        @Override
        public boolean canHandleRequest(Request data) {
            // The scheme is compared case-insensitively; every other URI is left to Picasso's
            // other request handlers.
            final String scheme = data.uri.getScheme();
            return scheme != null && scheme.equalsIgnoreCase(URI_SCHEME);
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            final Uri uri = request.uri;
            LogUtils.d(LOG_TAG, "Processing request for uri: " + uri.toString());
            final List<String> pathSegments = uri.getPathSegments();
            // Any URI whose authority or first segment differ, or that does not have exactly three
            // segments such as image/t/42, is rejected with UnknownHostException, which is an
            // IOException.
            if (!uri.getAuthority().equals(URI_AUTHORITY) || !pathSegments.get(0).equals(URI_PATH) || pathSegments.size() != 3) {
                throw new UnknownHostException("The provided uri for image is invalid: " + uri.toString());
            }
            final long messageId;
            try {
                // The last segment is the message id; non-numeric text becomes an IOException, so
                // Picasso reports a failed load.
                messageId = Long.valueOf(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                throw new IOException("Unknown message id: " + uri.getLastPathSegment());
            }
            XFile.FileType fileType;
            try {
                // The middle segment is lowercased before fromString, and an unknown type becomes
                // an IOException.
                fileType = XFile.FileType.fromString(pathSegments.get(1).toLowerCase());
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getCause());
            }
            return load(messageId, fileType);
        }

        /**
         * Loads the file list first and then the sender; both retry until the service is bound. If
         * no file of the requested type is found, the loader decrypts the metadata and the same
         * list is searched again. A local copy is loaded as DISK; otherwise the file is downloaded
         * and loaded as NETWORK.
         */
        private Result load(long messageId, XFile.FileType fileType) throws IOException {
            List<XFile> xFiles = loadMessageXFiles(messageId);
            String messageSender = loadMessageSender(messageId);
            XFile loadFile = findXFileOfType(xFiles, fileType);
            if (loadFile == null) {
                try {
                    // An IllegalStateException here means the service is not bound or not logged
                    // in; it is wrapped into an IOException and not retried.
                    dataLoader.checkDecryptFileType(xFiles);
                } catch (IllegalStateException ex) {
                    throw new IOException(ex);
                }
                loadFile = findXFileOfType(xFiles, fileType);
                if (loadFile == null) {
                    Log.w(LOG_TAG, "File for given type is not found: " + fileType);
                    throw new IOException("File for given type is not found: " + fileType);
                }
            }
            Result result;
            final File localFile = loadFile.getLocalFileIfExists();
            if (localFile != null) {
                LogUtils.d(LOG_TAG, "Local image file found, loading it");
                result = loadLocalDecryptedFile(localFile, Picasso.LoadedFrom.DISK);
            } else {
                result = loadLocalDecryptedFile(downloadEncryptedImage(messageSender, loadFile), Picasso.LoadedFrom.NETWORK);
            }
            return result;
        }

        /**
         * Polls the loader until it returns a list, with at most MAX_RETRY_COUNT calls. Trace:
         * each null increments retryCount and sleeps; after the fifth null, retryCount is 5, the
         * loop ends and an IOException is thrown. An interrupt during a sleep is only printed, and
         * polling continues.
         */
        private List<XFile> loadMessageXFiles(long messageId) throws IOException {
            boolean retry;
            int retryCount = 0;
            List<XFile> xFiles;
            do {
                retry = false;
                xFiles = dataLoader.loadMessageFiles(messageId);
                if (xFiles == null) {
                    retry = true;
                    retryCount++;
                    try {
                        Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(RETRY_INTERVAL, retryCount, MAX_RETRY_INTERVAL_OFFSET));
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } while (retry && retryCount < MAX_RETRY_COUNT);
            if (xFiles == null) {
                Log.w(LOG_TAG, "Failed to load message XFile list from service");
                throw new IOException("Failed to load message XFile list from service");
            }
            return xFiles;
        }

        /**
         * Same polling and limits as loadMessageXFiles, applied to the sender string.
         */
        private String loadMessageSender(long messageId) throws IOException {
            boolean retry;
            int retryCount = 0;
            String messageSender;
            do {
                retry = false;
                messageSender = dataLoader.loadMessageSender(messageId);
                if (messageSender == null) {
                    retry = true;
                    retryCount++;
                    try {
                        Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(RETRY_INTERVAL, retryCount, MAX_RETRY_INTERVAL_OFFSET));
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } while (retry && retryCount < MAX_RETRY_COUNT);
            if (messageSender == null) {
                Log.w(LOG_TAG, "Failed to load message sender from service");
                throw new IOException("Failed to load message sender from service");
            }
            return messageSender;
        }

        /**
         * Shared by all three retry loops; the two interval values go to BackOffHelper, which
         * computes each sleep.
         */
        private static final int MAX_RETRY_COUNT = 5;
        private static final int RETRY_INTERVAL = 1;
        private static final int MAX_RETRY_INTERVAL_OFFSET = 1000;

        /**
         * Downloads through the loader, waits on a latch for the callback, and returns the
         * downloaded file's local copy. Each failure is followed by a back-off sleep. An
         * IOException thrown directly by the loader leaves this method at once, with no retry.
         */
        private File downloadEncryptedImage(String messageSender, final XFile loadFile) throws IOException {
            boolean retry;
            int retryCount = 0;
            // Single-element arrays let the anonymous callback pass its file or its error back to
            // this thread.
            final File[] serverResponse = {null};
            final IOException[] exception = {null};
            do {
                retry = false;
                // A fresh latch is made for each attempt; the callback counts it down once,
                // whichever branch it takes.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                LogUtils.d(LOG_TAG, "Trying to download file from server: " + loadFile.getDownloadUrl());
                try {
                    dataLoader.downloadImageFile(messageSender, loadFile, new FileExchangeCallback<XFile>() {
                        @Override
                        public void onSuccess(FileExchangeResponse<XFile> response) {
                            LogUtils.d(LOG_TAG, "Successfully loaded image file from network");
                            final XFile loadedFile = response.getResult();
                            if (loadedFile == null) {
                                LogUtils.d(LOG_TAG, "Loaded file is null");
                                exception[0] = new IOException("Failed to load file: " + response.toString());
                                countDownLatch.countDown();
                            } else {
                                final File localFile = loadedFile.getLocalFileIfExists();
                                if (localFile == null) {
                                    LogUtils.d(LOG_TAG, "Failed to load decrypted file");
                                    exception[0] = new IOException("Failed to load decrypted file: " + response.toString());
                                    countDownLatch.countDown();
                                } else {
                                    serverResponse[0] = localFile;
                                    countDownLatch.countDown();
                                }
                            }
                        }

                        @Override
                        public void onError(FileExchangeError error) {
                            if (error.getKind() == FileExchangeError.Kind.BAD_REQUEST || error.getKind() == FileExchangeError.Kind.UNEXPECTED) {
                                LogUtils.d(LOG_TAG, "Can load file url");
                                exception[0] = new FileNotFoundException();
                            } else {
                                LogUtils.d(LOG_TAG, "General exception on loading file");
                                exception[0] = new IOException(error.getCause());
                            }
                            countDownLatch.countDown();
                        }
                    });
                } catch (IllegalStateException ex) {
                    LogUtils.d(LOG_TAG, ex.getMessage());
                    exception[0] = new IOException(ex);
                }
                if (exception[0] == null) {
                    try {
                        // Waits with no timeout until the callback fires; an interrupt aborts the
                        // whole download with an IOException.
                        countDownLatch.await();
                    } catch (InterruptedException ex) {
                        Log.d(LOG_TAG, ex.getMessage());
                        throw new IOException(ex.getCause());
                    }
                }
                if (exception[0] != null) {
                    Log.i(LOG_TAG, exception[0].getMessage());
                    // A FileNotFoundException, which comes from BAD_REQUEST or UNEXPECTED errors,
                    // stops the retries; other errors retry. While attempts remain, the error is
                    // cleared. Trace for a FileNotFoundException on the first attempt: retryCount
                    // becomes 1, the error is cleared, retry is false, and after one sleep the
                    // loop ends.
                    retry = !(exception[0] instanceof FileNotFoundException);
                    if (++retryCount < MAX_RETRY_COUNT) {
                        exception[0] = null;
                    }
                    try {
                        Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(RETRY_INTERVAL, retryCount, MAX_RETRY_INTERVAL_OFFSET));
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } while (retry && retryCount < MAX_RETRY_COUNT);
            // The null serverResponse check catches a failure whose error was cleared above. After
            // the fifth failed attempt the error itself is still set.
            if (exception[0] != null || serverResponse[0] == null) {
                Log.w(LOG_TAG, "Failed to load message from server: " + loadFile.getDownloadUrl());
                throw new IOException("Failed to load message from server: " + loadFile.getDownloadUrl());
            }
            LogUtils.d(LOG_TAG, "Network image loaded: " + loadFile.getDownloadUrl());
            return serverResponse[0];
        }

        /**
         * Returns the first file whose type is the same enum constant, or null if none matches.
         */
        private static XFile findXFileOfType(List<XFile> xFiles, XFile.FileType type) {
            for (XFile file : xFiles) {
                if (file.getType() == type) return file;
            }
            return null;
        }

        private Result loadLocalDecryptedFile(final File localFile, Picasso.LoadedFrom loadedFrom) throws IOException {
            // The file's absolute path is appended to the provider's content URI and opened
            // through the ContentResolver, so Picasso reads the bytes from CryptoFileProvider
            // rather than directly from the file.
            final Uri fileUri = Uri.parse(CryptoFileProvider.CONTENT_URI + localFile.getAbsolutePath());
            return new Result(dataLoader.getContentResolverFile(fileUri), loadedFrom);
        }
    }
}
