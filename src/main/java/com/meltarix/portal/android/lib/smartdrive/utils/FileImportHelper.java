package com.meltarix.portal.android.lib.smartdrive.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Copies a file chosen for upload into the user's upload cache, so the upload does not depend on
 * the source staying readable.
 */
public final class FileImportHelper {

    private FileImportHelper() {
    }

    /**
     * Copies the content of source into a new file of the upload cache directory and computes the
     * Base64 MD5 of the copied bytes on the way.
     *
     * @return the copy, carrying the source's display name and the MD5
     * @throws FileNotFoundException if the source can't be opened
     * @throws IOException if the copy fails; a partial copy is deleted
     */
    public static UploadFile copyToInternalStorage(Context context, UserId internalUserId, Uri source) throws IOException {
        final ContentResolver resolver = context.getContentResolver();
        final String displayName = getDisplayName(resolver, source);
        final File target = FileUtils.getCacheUploadFile(context, internalUserId, UUID.randomUUID().toString(),
                FilenameUtils.getExtension(displayName));

        final InputStream in = resolver.openInputStream(source);
        if (in == null) {
            throw new FileNotFoundException("Can't open " + source);
        }
        OutputStream out = null;
        try {
            final DigestInputStream digestIn = new DigestInputStream(in, MessageDigest.getInstance("MD5"));
            out = new FileOutputStream(target);
            IOUtils.copy(digestIn, out);
            out.close();
            final String md5 = Base64.encodeToString(digestIn.getMessageDigest().digest(), Base64.NO_WRAP);
            return new UploadFile(target, displayName, md5);
        } catch (NoSuchAlgorithmException e) {
            target.delete();
            throw new IOException(e);
        } catch (IOException e) {
            Io.closeQuietly(out);
            target.delete();
            throw e;
        } finally {
            Io.closeQuietly(in);
        }
    }

    /**
     * The provider's display name for content URIs, else the last path segment.
     */
    static String getDisplayName(ContentResolver resolver, Uri source) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            Cursor cursor = resolver.query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                Io.closeQuietly(cursor);
            }
        }
        return TextUtils.isEmpty(name) ? source.getLastPathSegment() : name;
    }
}
