/*
 * Turns a picked image or video into encrypted copies in the module cache folder and describes
 * each copy as an XFile for sending. Images yield a thumbnail and a larger original, each scaled,
 * rotated to EXIF and JPEG-compressed. Videos are transcoded when VideoTranscoder requires it,
 * encrypted unchanged while progress events go out on the EventBus, and paired with an extracted
 * thumbnail. Every encrypted copy is written by encryptStreamToFile, which removes its output when
 * encryption fails. The class also creates on demand and empties the cache, regular and temp
 * folders.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.crypto.CryptoListener;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.FileEmptyException;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadProgressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class LocalFileHelper {
    private static final String LOG_TAG = "LocalFileHelper";

    /**
     * The cache and temp folders sit under the module cache directory, the regular folder under
     * the module files directory.
     */
    private static final String DIRECTORY_CACHED_FILES = "messenger-cache";
    private static final String DIRECTORY_REGULAR_FILES = "messenger-regular";
    private static final String DIRECTORY_TEMP_FILES = "messenger-temp";

    private final Context context;
    private final Directories directories;
    private final CryptoHelper cryptoHelper;

    @Inject
    public LocalFileHelper(Context context, Directories directories, CryptoHelper cryptoHelper) {
        this.context = context;
        this.directories = directories;
        this.cryptoHelper = cryptoHelper;
    }

    /**
     * @return true, if this version of Android supports sending videos
     */
    public static boolean isSendingVideoSupported() {
        // Only API level 18 or newer allowed at the moment
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Only VIDEO and IMAGE are accepted; any other value, null included, throws
     * IllegalArgumentException.
     */
    @Nonnull
    public List<XFile> getMediaFilesToSend(Uri fileUri, ChatMessage.FileMediaType type)
        throws GeneralSecurityException, IOException {
        final List<XFile> files;

        if (type == ChatMessage.FileMediaType.VIDEO) {
            files = getVideoFilesToSend(fileUri);
        } else if (type == ChatMessage.FileMediaType.IMAGE) {
            files = getImageFilesToSend(fileUri);
        } else {
            throw new IllegalArgumentException("Type: " + type);
        }

        return files;
    }

    @Nonnull
    private List<XFile> getImageFilesToSend(Uri fileUri) throws GeneralSecurityException, IOException {
        // The list holds the thumbnail at index 0 and the original at index 1, each decoded from
        // the URI separately and bounded by a 500 or 1000 pixel square.
        List<XFile> files = new ArrayList<>();

        // Set the thumbnail and original file
        files.add(createXFileImage(fileUri, XFile.FileType.THUMBNAIL, MAX_THUMBNAIL_WIDTH));
        files.add(createXFileImage(fileUri, XFile.FileType.ORIGINAL, MAX_ORIGINAL_WIDTH));
        return files;
    }

    @Nonnull
    private List<XFile> getVideoFilesToSend(Uri fileUri) throws GeneralSecurityException, IOException {
        // The result holds the encrypted video at index 0 and its thumbnail at index 1, the
        // reverse of the image order.
        List<XFile> files = new ArrayList<>();

        String originalVideoFilePath = getVideoFilePath(fileUri);
        File originalFile = new File(originalVideoFilePath);
        // The original size is taken before transcoding so that progress events can report both
        // sizes.
        long originalFileSize = originalFile.length();

        // Transcode to a sensible size, if possible
        File fileToSend = originalFile;
        File transcodedFile = null;
        // VideoTranscoder signals that the original can be sent by throwing
        // TranscodingNotRequiredException; then fileToSend stays the original and transcodedFile
        // stays null, which the thumbnail and cleanup steps rely on, while other exceptions
        // propagate.
        try {
            VideoTranscoder videoTranscoder = new VideoTranscoder(originalVideoFilePath, getDirectoryTempFiles());
            transcodedFile = videoTranscoder.transcode();
            fileToSend = transcodedFile;
        } catch (VideoTranscoder.TranscodingNotRequiredException e) {
            LogUtils.d(LOG_TAG, "No need to transcode, sending original video file");
        }
        // This is the size of the file actually encrypted, the original when nothing was
        // transcoded, and it is the denominator of the progress fraction.
        long transcodedFileSize = fileToSend.length();

        try {
            // Copy the file into app cache using encryption
            CryptoListener cryptListener = createCryptoListener(originalFileSize, transcodedFileSize);
            // The video bytes are encrypted as they are, without re-encoding, read from the local
            // file through the content resolver.
            XFile xFileVideo = getEncrpytedXFileUnchanged(Uri.fromFile(fileToSend), XFile.FileType.ORIGINAL, cryptListener);
            files.add(xFileVideo);

            // Notify UI about complete progress
            EventBus.getDefault()
                    .post(new FilePrepForUploadProgressEvent(1.0, originalFileSize, transcodedFileSize));

            // Simply use Android system provided thumbnail for now
            final String transcodedVideoFilePath = transcodedFile != null ? transcodedFile.getAbsolutePath() : null;
            // A final progress of 1.0 is posted beforehand because the listener drops updates
            // within 20 ms of the last one; the thumbnail comes from the original first and from
            // the transcoded copy only as a fallback.
            Bitmap thumbnail = createThumbnailFromVideo(originalVideoFilePath, transcodedVideoFilePath);
            XFile xFileVideoThumbnail = createEncryptedXFileForBitmap(XFile.FileType.THUMBNAIL, thumbnail);
            files.add(xFileVideoThumbnail);
        } finally {
            // Only the temporary transcoded copy is deleted, whether encryption succeeded or
            // threw; the user's original video is left in place.
            if (transcodedFile != null) {
                boolean deleted = transcodedFile.delete();
                Log.d(LOG_TAG,  "Deleted transcoded file " + deleted);
            }
        }

        return files;
    }

    /**
     * Each extraction attempt catches OutOfMemoryError on its own; a null or failed result from
     * the original falls back to the transcoded copy when one exists, and then to the placeholder
     * drawable.
     */
    private Bitmap createThumbnailFromVideo(String originalVideoFilePath, String transcodedVideoFilePath) {
        Bitmap thumbnail = null;

        try {
            thumbnail = ThumbnailUtils.createVideoThumbnail(originalVideoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Could not extract video thumbnail from original", e);
        }
        if (thumbnail == null && transcodedVideoFilePath != null) {
            try {
                thumbnail = ThumbnailUtils.createVideoThumbnail(transcodedVideoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Could not extract video thumbnail from transcoded", e);
            }
        }
        if (thumbnail == null) {
            LogUtils.w(LOG_TAG, "Could not get thumbnail for captured video, will use default thumbnail");
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_placeholder);
        }
        return thumbnail;
    }

    /**
     * Maps encryption progress onto the range 0.7 to 1.0 of the overall progress carried by
     * FilePrepForUploadProgressEvent.
     */
    private CryptoListener createCryptoListener(long originalFileSize, long transcodedFileSize) {
        return new CryptoListener() {
            /**
             * This future object serves as a marker to divide all encryption operations into two groups.
             * Encryption operations may be cancelled if the Future was cancelled or left running otherwise.
             */
            private final Future<Void> future = new FutureTask<Void>(new Callable<Void>() {
                // The task body is not run here; only the cancelled state of the future is read.
                @Override
                public Void call() throws Exception {
                    return null;
                }
            });

            // Starts at zero, so the first callback always posts an event.
            long lastPosted;

            @Override
            public void onCryptoProgress(long processedBytes) {
                // Cancellation is checked before throttling, so every callback honours it; the
                // exception unwinds the encryption and encryptStreamToFile deletes the partial
                // file.
                if (future.isCancelled()) {
                    // prevent further encrypt operations because the Future was cancelled
                    throw new EncryptionCanceledException();
                }

                // Do not update the progress too often
                long currentTime = System.currentTimeMillis();
                // Callbacks that arrive less than 20 ms after the last posted event are dropped.
                if (currentTime - lastPosted < 20L) {
                    return;
                }
                lastPosted = currentTime;

                // Calculate the new overall progress and post it
                double progressFraction = Math.min(transcodedFileSize, Math.max(0, processedBytes));
                // For example, with transcodedFileSize 1000 and processedBytes 500 the clamped
                // value is 500 and p is 0.7 + 0.3 × 0.5 = 0.85; processedBytes 1500 clamps to 1000
                // and gives 1.0, and a negative count gives 0.7.
                double p = 0.7 + (1.0 - 0.7) * progressFraction / transcodedFileSize;

                FilePrepForUploadProgressEvent event
                    = new FilePrepForUploadProgressEvent(p, originalFileSize, transcodedFileSize);
                // Attaching the future to each event lets a subscriber cancel the running
                // encryption.
                event.processingFuture = future;
                EventBus.getDefault().post(event);
            }
        };
    }

    /**
     * A file URI gives its path directly, a content URI is resolved through the MediaStore DATA
     * column, and any other scheme gives null.
     */
    private String getVideoFilePath(Uri fileUri) {
        if ("file".equals(fileUri.getScheme())) {
            return fileUri.getPath();
        } else if ("content".equals(fileUri.getScheme())) {
            return queryVideoFileUri(fileUri);
        } else {
            return null;
        }
    }

    private String queryVideoFileUri(Uri fileUri) {
        Cursor cursor = null;

        // Only the first row is read, null is returned when the query gives no cursor or no rows,
        // and the cursor is closed in finally even after the early return.
        try {
            cursor = context.getContentResolver().query(fileUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Nonnull
    private XFile createXFileImage(Uri fileUri, XFile.FileType type, int size)
            throws GeneralSecurityException, IOException {
        // A non-positive bound is rejected before any decoding starts.
        if (size <= 0) {
            throw new IllegalArgumentException("Illegal size: " + size);
        }

        XFile xFile = null;
        try {
            // The bitmap is scaled into a size by size box, then rotated to match its EXIF
            // orientation.
            Bitmap bitmap = BitmapUtils.getScaledBitmapFromUri(fileUri, context, size, size);
            Bitmap rotatedBitmap = BitmapUtils.rotateBitmapToExif(fileUri, bitmap, context);
            // The scaled bitmap is recycled only when rotation produced a new one; when the same
            // instance comes back, it is still needed for encoding.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            xFile = createEncryptedXFileForBitmap(type, rotatedBitmap);
        } catch (OutOfMemoryError e) {
            // This failed, so try the same file as original. But prevent future failure by an OOM error
            Log.w(LOG_TAG, "OutOfMemoryError when rotating image. Using original size as a fallback");
            // On OutOfMemoryError the raw stream is encrypted without scaling, rotation or JPEG
            // compression, so even a THUMBNAIL entry then holds the full-size file.
            InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
            xFile = getEncryptedXFileForInputStream(type, inputStream, null);
        }

        return xFile;
    }

    @Nonnull
    private XFile createEncryptedXFileForBitmap(XFile.FileType type, Bitmap bitmap)
            throws IOException, GeneralSecurityException {
        // The bitmap is encoded as JPEG with COMPRESSION_RATIO, 80, before it is encrypted.
        InputStream inputStream = BitmapUtils.convertBitmapToJPEGStream(bitmap, COMPRESSION_RATIO);
        return getEncryptedXFileForInputStream(type, inputStream, null);
    }

    @Nonnull
    private XFile getEncrpytedXFileUnchanged(Uri fileUri, XFile.FileType type, CryptoListener cryptListener)
            throws GeneralSecurityException, IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
        return getEncryptedXFileForInputStream(type, inputStream, cryptListener);
    }

    @Nonnull
    private XFile getEncryptedXFileForInputStream(XFile.FileType type, InputStream inputStream, CryptoListener cryptListener)
            throws GeneralSecurityException, IOException {
        // The caller hands over the stream, which is closed here whether encryption succeeds or
        // throws.
        try {
            return encryptStreamToFile(getDirectoryCachedFiles(), inputStream, type, cryptListener);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * @return description of the encrypted local file
     */
    @Nonnull
    private XFile encryptStreamToFile(File targetDirectory, InputStream inputStream, XFile.FileType type,
        CryptoListener cryptListener) throws GeneralSecurityException, IOException {
        // The XFile is filled only after encryption and the size check succeed; on failure nothing
        // is returned.
        XFile xFile = new XFile();

        // Generate file path
        File encryptedFile = new File(targetDirectory, +System.currentTimeMillis() + "_local.encrypted");

        // The file is named after the current millisecond timestamp, and the stream opens before
        // the try, so a failure here leaves no partial file to delete.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(encryptedFile));

        try {
            // The listener receives progress during encryption, and the helper returns the
            // plaintext byte count.
            long plainTextSize = cryptoHelper.encryptLocalStorage(inputStream, outputStream, cryptListener);
            // Flushing first makes the buffered bytes part of the encrypted length recorded next.
            outputStream.flush();

            xFile.setTotalSizeDecrypted(plainTextSize);
            xFile.setTotalSizeEncrypted(encryptedFile.length());
            xFile.setLocalFile(encryptedFile.getAbsolutePath());
            xFile.setType(type);
            // A zero-length result is deleted and reported by FileEmptyException.
            checkFileNotEmpty(encryptedFile);
        } catch (GeneralSecurityException | IOException | EncryptionCanceledException e) {
            // The stream is closed before the delete so that the partial file is released; the
            // second close in finally is quiet.
            IOUtils.closeQuietly(outputStream);

            // Delete the result of the failed encryption process
            encryptedFile.delete();
            // These checked types and EncryptionCanceledException are caught here; any other
            // runtime exception goes straight to finally.
            throw e;
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

        return xFile;
    }

    private static void checkFileNotEmpty(File encryptedFile) throws FileEmptyException {
        if (encryptedFile.length() == 0L) {
            encryptedFile.delete();
            throw new FileEmptyException();
        }
    }

    /**
     * Each directory getter builds the folder path and creates the folder when it is missing, on
     * every call.
     */
    @SuppressWarnings("WeakerAccess")
    public File getDirectoryCachedFiles() {
        File folder = new File(directories.getModuleCacheDir(), DIRECTORY_CACHED_FILES);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    @SuppressWarnings("WeakerAccess")
    public File getDirectoryRegularFiles() {
        File folder = new File(directories.getModuleFilesDir(), DIRECTORY_REGULAR_FILES);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public File getDirectoryTempFiles() {
        File folder = new File(directories.getModuleCacheDir(), DIRECTORY_TEMP_FILES);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Deletion is flat, removing only direct entries, and calling the getters first recreates any
     * folder that was missing.
     */
    public void deleteAllFiles() {
        deleteFileInDirectoryFlat(getDirectoryTempFiles());
        deleteFileInDirectoryFlat(getDirectoryRegularFiles());
        deleteFileInDirectoryFlat(getDirectoryCachedFiles());
    }

    /**
     * Returns how many direct entries were removed; entries that fail, such as non-empty
     * subfolders, are not counted, so 5 entries with one failure give 4.
     */
    public static int deleteFileInDirectoryFlat(File folder) {
        File[] files = folder.listFiles();

        int countDeleted = 0;

        // listFiles() returns null if the folder is missing or cannot be read
        if (files != null && files.length > 0) {
            for (File fileEntry : files) {
                boolean deleted = fileEntry.delete();
                if (deleted) {
                    countDeleted++;
                }
            }

            LogUtils.d(LOG_TAG, "Deleted " + countDeleted + " of " + files.length + " files in " + folder.getName());
        }
        return countDeleted;
    }

    /**
     * Thrown when save crypto operation is cancelled
     */
    @SuppressWarnings("WeakerAccess")
    public static class EncryptionCanceledException extends RuntimeException {
    }

    /**
     * Maximum thumbnail width
     */
    private static final int MAX_THUMBNAIL_WIDTH = 500;
    /**
     * Maximum original width
     */
    private static final int MAX_ORIGINAL_WIDTH = 1000;
    /**
     * Compression ratio
     */
    private static final int COMPRESSION_RATIO = 80;
}
