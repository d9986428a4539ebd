package com.meltarix.portal.android.lib.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.meltarix.portal.android.lib.smartdrive.business.UserId;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * The fileUtils class is used to get the local path of locally cached files
 */
public class FileUtils {

    public final static long KB = 1024;
    public final static long MB = 1024 * KB;
    public final static long GB = 1024 * MB;

    public static final String THUMB_SUFFIX = "_thumb";

    private static final String LOGTAG = FileUtils.class.getSimpleName();

    private static final Map<UserId, File> sUserPermanentDirectories = new HashMap<>();
    private static final Map<UserId, File> sUserCacheDirectories = new HashMap<>();

    private FileUtils() {
        //no instance of this class required.
    }

    /**
     * Return human readable filesize
     */
    public static String formatSize(float size) {
        String fileSize;
        // Units are powers of 1024. For example, 1536 gives "1.5 KB" and 1023 gives "1023 Bytes".
        // The decimal separator follows the default locale.
        if (size < KB) {
            // show as bytes
            fileSize = String.format("%d Bytes", (int) size);
        } else if (size < MB) {
            // show as Kbytes
            fileSize = String.format("%.1f KB", size / KB);
        } else if (size < GB) {
            // show as Mbytes
            fileSize = String.format("%.1f MB", size / MB);
        } else {
            // show as Gbytes
            fileSize = String.format("%.1f GB", size / GB);
        }

        return fileSize;
    }

    /**
     * Get the local offline available file for this resource (should not be deleted and not synced
     * with the backend server).
     *
     * @param context            The application's context.
     * @param internalUserId     the internal user id
     * @param resourceKey        resource key
     * @param ext                file extension
     * @param appendThumbnailSuffix determines if a thumbnail suffix shall be appended to the file name
     * @return the file object (might not yet exists).
     */
    public static File getOfflineFile(Context context, UserId internalUserId, String resourceKey, String ext, boolean appendThumbnailSuffix) {
        // The same key with and without the thumbnail flag maps to two separate files, "key.ext"
        // and "key_thumb.ext".
        return new File(
                getUserPermanentDirectory(context, internalUserId),
                appendThumbnailSuffix(resourceKey, appendThumbnailSuffix) + "." + ext
        );
    }

    /**
     * Get the local offline available file for this resource (should not be deleted and not synced
     * with the backend server).
     *
     * @param context                 the application's context.
     * @param internalUserId          the internal user id
     * @param cursor                  cursor resource row that is already pointing to the selected item.
     * @param appendThumbnailSuffix   determines if a thumbnail suffix shall be appended to the file name
     * @return the file object (might not yet exists).
     */
    public static File getOfflineFile(Context context, UserId internalUserId, Cursor cursor, boolean appendThumbnailSuffix) {
        // The cursor must have "resourceURI" and "name" columns. A name without an extension gives
        // an empty ext, so the file ends in ".".
        String resourceKey = cursor.getString(cursor.getColumnIndex("resourceURI"));
        String fileName = cursor.getString(cursor.getColumnIndex("name"));
        String ext = FilenameUtils.getExtension(fileName);

        return getOfflineFile(context, internalUserId, resourceKey, ext, appendThumbnailSuffix);
    }

    /**
     * Get the local cache available file for this resource (could be delete and synced
     * with the backend server).
     *
     * @param context            The application's context.
     * @param internalUserId     the internal user id
     * @param resourceKey        resource key
     * @param ext                file extension
     * @param appendThumbnailSuffix determines if a thumbnail suffix shall be appended to the file name
     * @return the file object (might not yet exists).
     */
    public static File getCacheFile(Context context, UserId internalUserId, String resourceKey, String ext, boolean appendThumbnailSuffix) {
        return new File(
                getUserCacheDirectory(context, internalUserId),
                appendThumbnailSuffix(resourceKey, appendThumbnailSuffix) + "." + ext
        );
    }

    /**
     * Get the local cache file for a resource to upload.
     *
     * @param context            The application's context.
     * @param internalUserId     the internal user id
     * @param localFileName      local file name
     * @param ext                file extension
     * @return the file object (might not yet exists).
     */
    public static File getCacheUploadFile(Context context, UserId internalUserId, String localFileName, String ext) {
        return new File(
                getUploadResourceCacheDirectory(context, internalUserId),
                localFileName + "." + ext
        );
    }

    /**
     * Get the user's cache directory. This directory is created if it does not exist.
     *
     * @param context       the application's context
     * @param internalUserId the internal user id
     */
    public static File getUserCacheDirectory(Context context, UserId internalUserId) {
        // The File is cached per UserId for the process lifetime. If the directory is deleted
        // later, it is not recreated by this method.
        File configFileDirectory = sUserCacheDirectories.get(internalUserId);
        if (configFileDirectory == null) {
            configFileDirectory = new File(context.getExternalCacheDir() + "/" + internalUserId.getValue());
            // create directory if not yet exists
            if (!configFileDirectory.exists()) {
                // mkdir creates only the last path segment. Its result is ignored, so the returned
                // directory may not exist.
                configFileDirectory.mkdir();
            }
            // add directory to cache
            sUserCacheDirectories.put(internalUserId, configFileDirectory);
        }
        return configFileDirectory;
    }

    /**
     * Get the user's permanent directory. This directory is created if it does not exist.
     *
     * @param context       the application's context
     * @param internalUserId the internal user id
     */
    public static File getUserPermanentDirectory(Context context, UserId internalUserId) {
        File configFileDirectory = sUserPermanentDirectories.get(internalUserId);
        if (configFileDirectory == null) {
            // getExternalFilesDir(null) is the app's external files root. Unlike the cache
            // directory, the system does not clear it under storage pressure.
            configFileDirectory = new File(context.getExternalFilesDir(null) + "/" + internalUserId.getValue());
            // create directory if not yet exists
            if (!configFileDirectory.exists()) {
                configFileDirectory.mkdir();
            }
            // add directory to cache
            sUserPermanentDirectories.put(internalUserId, configFileDirectory);
        }
        return configFileDirectory;
    }

    /**
     * Returns the cache directory for temporary resources.
     *
     * @param context       the application's context
     * @param internalUserId the internal user id
     * @return the file to the resource cache directory.
     */
    public static File getUploadResourceCacheDirectory(Context context, UserId internalUserId) {
        File uploadResourceCacheDirectory = new File(getUserCacheDirectory(context, internalUserId) + "/resourceUpload/");

        // A plain file occupying this path is removed so the directory can be created. Unlike the
        // user directories, this path is checked on every call.
        if (uploadResourceCacheDirectory.isFile()) {
            Log.w(LOGTAG, "uploadResourceCacheDirectory is a file. That should never happen.");
            uploadResourceCacheDirectory.delete();
        }
        if (!uploadResourceCacheDirectory.exists()) {
            uploadResourceCacheDirectory.mkdir();
        }
        return uploadResourceCacheDirectory;
    }

    /**
     * Returns the directory, where the non cleanable resources are stored.
     *
     * @param context       the application's context
     * @param internalUserId the internal user id
     */
    public static File getResourceCacheDirectory(Context context, UserId internalUserId) {
        return new File(getUserPermanentDirectory(context, internalUserId) + "/resource/");
    }

    /**
     * Returns the directory, where the cleanable resources are stored.
     *
     * @param context       the application's context
     * @param internalUserId the internal user id
     */
    public static File getResourcePermanentDirectory(Context context, UserId internalUserId) {
        return new File(getUserCacheDirectory(context, internalUserId) + "/resource/");
    }

    /**
     * Append a thumbnail suffix to the given resource key is these are used for thumbnails. In this
     * case the resource key must be the generated thumbnail key.
     *
     * @param resourceKey           resource key
     * @param appendThumbnailSuffix determines if a thumbnail suffix shall be appended to the file name
     * @return the resource key, with the thumbnail suffix if requested.
     */
    protected static String appendThumbnailSuffix(String resourceKey, boolean appendThumbnailSuffix) {
        if (appendThumbnailSuffix) {
            resourceKey += THUMB_SUFFIX;
        }
        return resourceKey;
    }

    /**
     * Creates resource key from given file.
     *
     * @param outputFile this is the file to generate the resource key from.
     * @return guessed resource key.
     */
    public static String guessResourceKey(File outputFile) {
        // The resource type is taken from the parent directory's name, so the file must have a
        // parent.
        String resourceType = outputFile.getParentFile().getName();
        String resourceFileName = FilenameUtils.getBaseName(outputFile.getName());
        // file is an thumbnail?
        if (resourceFileName.endsWith(THUMB_SUFFIX)) {
            // Only the trailing suffix is removed. For
            // example, ".../photo/abc_thumb.jpg" gives "photo/abc".
            resourceFileName = resourceFileName.substring(0, resourceFileName.length() - THUMB_SUFFIX.length());
        }
        return resourceType + "/" + resourceFileName;
    }

    public static File createUniqueFile(File directory, String targetFileName) throws IOException {
        File targetFile = new File(directory, targetFileName);

        if (targetFile.exists()) {
            // slow path.
            String fileNameWithoutSuffix;
            String suffix;

            int firstDot = targetFileName.lastIndexOf('.');
            String template;
            if (firstDot != -1) {
                fileNameWithoutSuffix = targetFileName.substring(0, firstDot);
                suffix = targetFileName.substring(firstDot);
                template = fileNameWithoutSuffix + "-%d" + suffix;
            } else {
                template = targetFileName + "-%d";
            }

            // Tries "name-2.ext", "name-3.ext" and so on until a free name is found. The split is
            // at the last dot, so "a.tar.gz" becomes "a.tar-2.gz", and "readme" becomes
            // "readme-2". Only existence is checked, so another writer can still take the name
            // before it is created.
            for (int postfix = 2; postfix < Integer.MAX_VALUE; ++postfix) {
                targetFile = new File(directory, String.format(template, postfix));

                if (!targetFile.exists()) {
                    //Found a unique file name
                    return targetFile;
                }
            }

            throw new IOException("Can't find uniqueFile for: " + directory + "  and  " + targetFileName);

        } else {
            //the original filename is a unique one
            return targetFile;
        }
    }

    /**
     * Delete local file and thumbnail file
     *
     * @param context            the application's context
     * @param internalUserId     the internal user id
     * @param resourceKey        resource key
     * @param ext                file extension
     */
    public static void deleteCachedFiles(Context context, UserId internalUserId, String resourceKey, String ext) {
        File localFile = getCacheFile(context, internalUserId, resourceKey, ext, false);
        // Both the full file and its thumbnail are removed. A missing file is skipped silently.
        File localThumbFile = getCacheFile(context, internalUserId, resourceKey, ext, true);

        if (localFile.exists()) {
            localFile.delete();
        }
        if (localThumbFile.exists()) {
            localThumbFile.delete();
        }
    }

    public static void deleteTempUploadFile(Context context, UserId internalUserId, File temporaryFile) {
        // Only files under the upload cache directory are deleted. This is a path prefix check, so
        // files in its subdirectories also qualify. Files elsewhere are left alone.
        if (temporaryFile.getParent().startsWith(getUploadResourceCacheDirectory(context, internalUserId).getAbsolutePath())) {
            temporaryFile.delete();
        }
    }

    public static void deleteTempUploadFile(Context context, UserId internalUserId, Uri temporaryFile) {
        // Only file: URIs map to a local path. content: and other schemes are ignored.
        if ("file".equals(temporaryFile.getScheme())) {
            deleteTempUploadFile(context, internalUserId, new File(temporaryFile.getPath()));
        }
    }
}
