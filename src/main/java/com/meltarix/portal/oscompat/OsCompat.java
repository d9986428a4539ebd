package com.meltarix.portal.oscompat;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.IOException;

/**
 * File facts the Java file API does not give.
 */
public final class OsCompat {

    private OsCompat() {
    }

    /**
     * The user id owning the open file.
     *
     * @param fd a native file descriptor, as from ParcelFileDescriptor.getFd()
     */
    public static int getUid(int fd) throws IOException {
        ParcelFileDescriptor duplicate = ParcelFileDescriptor.fromFd(fd);
        try {
            return Os.fstat(duplicate.getFileDescriptor()).st_uid;
        } catch (ErrnoException e) {
            throw new IOException(e);
        } finally {
            duplicate.close();
        }
    }
}
