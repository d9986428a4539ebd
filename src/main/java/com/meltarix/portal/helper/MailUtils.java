/*
 * Recognises SQLite out-of-space failures by substring matching on error messages and announces
 * them as a NoSpaceLeftEvent on the default EventBus.
 */
package com.meltarix.portal.helper;

import com.meltarix.portal.event.NoSpaceLeftEvent;

import org.greenrobot.eventbus.EventBus;

public class MailUtils {
    /**
     * Constructor. For static methods usage only.
     */
    private MailUtils() {
    }

    public static boolean isOutOfStorageException(String errorMessage) {
        // A null message gives false; any one of the three constant substrings anywhere in the
        // message gives true.
        return errorMessage != null
                && (errorMessage.contains(Constants.SQLITE_FULL_EXCEPTION_NO_SPACE_LEFT)
                || errorMessage.contains(Constants.SQLITE_FULL_EXCEPTION_SQL_DISK_FULL)
                || errorMessage.contains(Constants.SQLITE_FULL_EXCEPTION_SQL_DISK_FULL_STATEMENT));
    }

    public static void handleOutOfStorageException() {
        EventBus.getDefault().post(new NoSpaceLeftEvent());
    }
}
