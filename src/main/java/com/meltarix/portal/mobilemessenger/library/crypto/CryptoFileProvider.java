/*
 * Serves cached messenger files to other apps as plaintext. openFile checks that the requested
 * path lies in the module's internal or external cache directory, then returns the read end of a
 * pipe while a background task decrypts the file into the write end. Injection of CryptoHelper and
 * Directories, the cache paths and the executor are all set up on the first openFile rather than
 * in onCreate. initAuthority has to run before AUTHORITY or CONTENT_URI are read, since both stay
 * null until then. Query, insert, delete and update are refused.
 */
package com.meltarix.portal.mobilemessenger.library.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

/**
 * Provides access to file which were cached by the Messenger and stored encrypted.
 * It transparently decrypts the file and routes only the decrypted bytes of the file
 * to third party. All third party apps need to have a content resolver
 * and open the file by using content://
 * Only cache files of the messenger module are accessible.
 */
public class CryptoFileProvider extends ContentProvider {

    private static final String LOGTAG = CryptoFileProvider.class.getSimpleName();
    /**
     * The number of used threads for the IO job.
     */
    private static final int NUMBER_OF_THREADS = 1;
    /**
     * Static and set only by initAuthority.
     */
    public static Uri CONTENT_URI;
    public static String AUTHORITY;
    @Inject
    CryptoHelper cryptoHelper;
    @Inject
    Directories directories;
    private String internalCacheDirPath;
    private String externalCacheDirPath;
    private ExecutorService executor;
    /**
     * Volatile, so a thread that sees true also sees the executor, paths and injected fields
     * written before it.
     */
    private volatile boolean initialized;

    /**
     * Inizializes the {@link CryptoFileProvider#AUTHORITY} and {@link CryptoFileProvider#CONTENT_URI}
     * using the given application id.
     * @param applicationId the application id.
     */
    public static void initAuthority(final String applicationId) {
        AUTHORITY = applicationId + "." + CryptoFileProvider.class.getSimpleName();
        CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; all dependencies are resolved on first use in openFile.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Cheap unsynchronized check; the synchronized method checks again, so only one thread
        // does the setup.
        if (!initialized) {
            initializeOnFirstStart();
        }
        // only read is supported
        if (!"r".equals(mode)) {
            // A mode such as "w" or "rw" is rejected with IllegalArgumentException, not
            // FileNotFoundException.
            throw new IllegalArgumentException("Only read mode is supported");
        }

        String path = uri.getPath();
        // Check if the path is allowed; parent references could leave the cache directory
        if (path.contains("..") || (!path.startsWith(internalCacheDirPath) && !path.startsWith(externalCacheDirPath))) {
            Log.e(LOGTAG, "The path is not allowed. Access to the cache directory allowed only. Path:" + path);
            throw new IllegalArgumentException("The path is not allowed. Access to the cache directory allowed only");
        }

        ParcelFileDescriptor[] pipe = null;
        try {
            pipe = ParcelFileDescriptor.createPipe();

            // A missing file throws FileNotFoundException here; it is an IOException, so the catch
            // below closes both pipe ends.
            InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(path)));

            // The write end is wrapped in AutoCloseOutputStream, so closing the stream after
            // decryption also closes the descriptor, which the reader sees as end of file.
            Runnable runnable = new TransferDecrypterThread(cryptoHelper,
                    inputStream,
                    new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
            );
            executor.execute(runnable);
        } catch (IOException e) {
            Log.e(LOGTAG, "Exception opening pipe", e);
            if (pipe != null) {
                IOUtils.closeQuietly(pipe[0]);
                IOUtils.closeQuietly(pipe[1]);
            }
            // Any IOException is reported as FileNotFoundException, the only checked exception
            // openFile may throw.
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }

        // The caller owns the read end; the write end belongs to the background task, which closes
        // it.
        return pipe[0];
    }

    private synchronized void initializeOnFirstStart() {
        if (initialized) {
            return;
        }
        // One thread, so decrypt jobs run one after another, and a second open waits for the
        // previous transfer to finish before its reader gets data.
        executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
        // Injection must come before the path lookups, which use the injected directories.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        internalCacheDirPath = directories.getModuleCacheDir().getAbsolutePath();
        // Without an external cache dir the internal path is used for both, so the second prefix
        // test in openFile repeats the first.
        externalCacheDirPath = directories.getModuleExternalCacheDir() == null ? internalCacheDirPath : directories.getModuleExternalCacheDir().getAbsolutePath();
        // Set last, so the volatile write publishes everything assigned above.
        initialized = true;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Stops new jobs and gives running transfers one second, then interrupts them and waits
        // one more second before logging.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    Log.e(LOGTAG, "Pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting, so the remaining jobs are force-stopped at once.
            executor.shutdownNow();
        }
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("The provider is not for quering");
    }

    @Override
    public String getType(final Uri uri) {
        // Guesses the MIME type from the file extension in the URI, returning null for unknown
        // extensions.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("The provider is not for inserting");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("The provider is not for deleting");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("The provider is not for updating");
    }

    /**
     * Runs the IO job (read, decrypt, write).
     */
    private static class TransferDecrypterThread implements Runnable {
        private static final String LOGTAG = TransferDecrypterThread.class.getSimpleName();

        private final InputStream in;
        private final OutputStream out;
        private final CryptoHelper cryptoHelper;

        TransferDecrypterThread(final CryptoHelper cryptoHelper, final InputStream in, final OutputStream out) {
            this.in = in;
            this.out = out;
            this.cryptoHelper = cryptoHelper;
        }

        @Override
        public void run() {
            try {
                // Hands both streams to CryptoHelper.decryptLocalStorage, which reads ciphertext
                // from the cache file and writes plaintext into the pipe.
                cryptoHelper.decryptLocalStorage(in, out);
                out.flush();
            } catch (GeneralSecurityException | IOException e) {
                // a broken pipe is not reported
                if (e.getMessage() == null || !e.getMessage().contains("Broken pipe")) {
                    Log.e(LOGTAG, "Problem decrypting locally stored file: " + e.getMessage());
                }
            } finally {
                // Closing out in finally closes the pipe's write end even on failure, so the
                // reading app gets end of file instead of waiting for more data.
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }
}
