/*
 * Stores the push registration id, the app version it was obtained under, and a flag telling
 * whether it reached the server, all in SharedPreferences under "PUSH."-prefixed keys.
 * getRegistrationId compares the stored version with MessengerConfig.getAppVersion and hides a
 * stale id, so an app update looks to callers like a missing registration.
 */
package com.meltarix.portal.mobilemessenger.library.configuration;

import android.content.SharedPreferences;

import javax.inject.Inject;

public class PushRegistrationInfoHolder {

    public static final String KEY_REG_ID = "PUSH.REGISTRATION_ID";
    public static final String KEY_REG_ID_APP_VERSION = "PUSH.REGISTRATION_ID_APP_VERSION";
    public static final String KEY_SENT_TO_SERVER = "PUSH.SENT_TO_SERVER";
    private static final String KEY_PREFIX_PUSH = "PUSH.";
    private final SharedPreferences prefs;
    private final MessengerConfig messengerConfig;

    @Inject
    public PushRegistrationInfoHolder(final SharedPreferences prefs, final MessengerConfig messengerConfig) {
        this.prefs = prefs;
        this.messengerConfig = messengerConfig;
    }

    public String getRegistrationId() {
        // "" is both the default for a missing key and the marker that clearRegistrationId writes,
        // so either case returns "".
        String registrationId = prefs.getString(KEY_REG_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // A registration ID stored for another app version is reported as empty
            int registeredVersion = getRegisteredVersion();
            int currentVersion = messengerConfig.getAppVersion();
            // Example: id saved with version 5, app now at 6, so the method returns "" although
            // the id stays stored.
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    public int getRegisteredVersion() {
        // 0 when no id was ever saved, or after clearRegistrationId.
        return prefs.getInt(KEY_REG_ID_APP_VERSION, 0);
    }

    public void setRegistrationId(String registrationId, int appVersion) {
        prefs.edit()
                .putString(KEY_REG_ID, registrationId)
                .putInt(KEY_REG_ID_APP_VERSION, appVersion).apply();
    }

    public void clearRegistrationId() {
        prefs.edit()
                .putString(KEY_REG_ID, "")
                .putInt(KEY_REG_ID_APP_VERSION, 0).apply();

    }

    /**
     * Saves to shared preferences whether the registration ID has been successfully sent to our server.
     */
    public void setKeySentToServer(boolean flag) {
        prefs.edit().putBoolean(KEY_SENT_TO_SERVER, flag).apply();
    }

    public boolean getKeySentToServer() {
        // Defaults to false, so a fresh install counts as not sent.
        return prefs.getBoolean(KEY_SENT_TO_SERVER, false);
    }

}
