package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Keeps track of which notifications have been dismissed and which have not to show only the last notification a given room that
 * has not been dismissed yet
 */
public class DismissedNotificationsKeeper {
    /**
     * Shared preferences file name
     */
    static final String PREFS_DISMISSED_NOTIFICATIONS = "dismissed_notifications";

    private final SharedPreferences prefs;

    @Inject
    public DismissedNotificationsKeeper(Context context) {
        prefs = context.getSharedPreferences(PREFS_DISMISSED_NOTIFICATIONS, Context.MODE_PRIVATE);
    }

    /**
     * Adds a new notification to the list to mark the notification as visible
     *
     * @param primaryMessageId Identifier to mark the notification
     * @return Notification identifier
     */
    public String addNotification(String primaryMessageId) {
        // Two message ids with the same hashCode map to one entry and share visibility state. A
        // null id throws NullPointerException.
        String key = generateNotificationKey(primaryMessageId);
        prefs.edit().putInt(key, 0).apply(); // we only need the key
        return key;
    }

    private String generateNotificationKey(String primaryMessageId) {
        return String.valueOf(primaryMessageId.hashCode());
    }

    /**
     * Returns true if the notification for the message is still visible, or false if it should not be visible (it has been
     * dismissed, and no new messages have followed)
     *
     * @param primaryMessageId Identifier to mark the notification
     * @return True when contains notification, False otherwise
     */
    public boolean containsNotification(String primaryMessageId) {
        // Only presence is checked and the stored 0 is never read. apply() updates the in-memory
        // map at once, so a call right after addNotification already sees the key.
        return prefs.contains(generateNotificationKey(primaryMessageId));
    }
}
