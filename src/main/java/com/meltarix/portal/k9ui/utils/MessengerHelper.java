package com.meltarix.portal.k9ui.utils;

import android.content.Context;

import com.melletix.k9.MailApplication;

/**
 * Whether the user switched the messenger on by hand (in the about screen), independent of the
 * server configuration.
 */
public final class MessengerHelper {

    private static final String PREFS_NAME = "messenger_helper";
    private static final String KEY_ENABLED = "messenger_manually_enabled";

    private MessengerHelper() {
    }

    public static boolean isMessengerEnabled() {
        return MailApplication.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static void enableMessenger() {
        MailApplication.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, true).apply();
    }
}
