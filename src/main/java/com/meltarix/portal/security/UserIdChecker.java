package com.meltarix.portal.security;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.oscompat.OsCompat;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * @summary Class to do file security checks.
 */
public class UserIdChecker {

    /**
     * Check if files belong to the app's user.
     *
     * @param filesToCheckList The list of file to check.
     * @return True if ANY of the files belongs to our user or cannot be checked. False otherwise.
     */
    public boolean containsOwnFile(List<Uri> filesToCheckList) {
        // Stops at the first uri that is owned or cannot be checked; an empty list returns false.
        for (Uri uri : filesToCheckList) {
            final boolean result = checkUri(uri);
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a file belongs to the given app's user.
     *
     * @param uri with the file to check.
     * @return True if the file belongs to our user or cannot be checked. False otherwise.
     */
    protected boolean checkUri(final Uri uri) {
        // Any failure to open the file or read its owner counts as an own file. An unreadable path
        // therefore makes the caller report a surreptitious share.
        ParcelFileDescriptor fileDescriptor = null;
        try {
            File file = new File(uri.getPath());
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            final int fileUid = OsCompat.getUid(fileDescriptor.getFd());
            final int currentUid = android.os.Process.myUid();
            return fileUid == currentUid;
        } catch (Exception e) {
            Timber.i(e, "Error during checking userId of: " + uri.getPath());
        } finally {
            // The descriptor is closed on every path, including the early return of the uid
            // comparison.
            Io.closeQuietly(fileDescriptor);
        }
        return true;
    }
}
