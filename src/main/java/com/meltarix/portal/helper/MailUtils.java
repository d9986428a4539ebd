package com.meltarix.portal.helper;

import com.meltarix.portal.event.NoSpaceLeftEvent;

import org.greenrobot.eventbus.EventBus;

public class MailUtils {
    /**
     * Constructor. For static methods usage only.
     */
    private MailUtils() {
    }

    /**
     * A null message gives false. The match is a case-sensitive substring test.
     */
    public static boolean isOutOfStorageException(String errorMessage) {
        return errorMessage != null
                && (errorMessage.contains("ENOSPC") || errorMessage.contains("SQLiteFullException") ||
                errorMessage.contains("database or disk is full"));
    }

    /**
     * This only posts to the default EventBus, so nothing happens unless a subscriber is
     * registered.
     */
    public static void handleOutOfStorageException() {
        EventBus.getDefault().post(new NoSpaceLeftEvent());
    }
}
