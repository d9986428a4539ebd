/*
 * Persists the messenger's account and feature settings as separate keys in one SharedPreferences
 * instance. Its typed getters and setters read from storage on every call instead of caching
 * values. Writes go through apply, except clearAll, which uses commit. Listeners for user changes
 * are called once with the current user id when registered, and again on each setUserId. The
 * client id is created on first read and then reused, and it is part of the installation string,
 * together with the package name and version from MessengerConfig.
 */
package com.meltarix.portal.mobilemessenger.library.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.gateway.OnCurrentUserChanged;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.protocol.UserIdSource;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessengerSettings implements UserIdSource {

    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_BRAND = "BRAND";
    public static final String KEY_TOKEN = "TOKEN";
    public static final String KEY_REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String KEY_CLIENT_ID = "CLIENT_ID";
    public static final String KEY_TRACKING_URLS = "TRACKED_URLS";
    public static final String KEY_SMS_REGISTERED = "REGISTRATION_SMS_REGISTERED";
    public static final String KEY_PHONE = "PHONE";
    public static final String KEY_CONTACTS_SYNC_REQUIRED = "CONTACTS_SYNC_REQUIRED";
    public static final String KEY_READ_ONLY_MODE = "READ_ONLY_MODE";
    public static final String KEY_EXPERT_MODE_ENABLED = "EXPERT_MODE_ENABLED";
    public static final String HASHED_UAS_ID = "HASHED_UAS_ID";
    public static final String OS_NAME = "Android";
    public static final int APP_ID = 3000;
    private final MessengerConfig config;
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Copy-on-write list, so setUserId can iterate over a snapshot while other threads add or
     * remove callbacks; a callback added twice is also called twice.
     */
    protected final List<OnCurrentUserChanged> onCurrentUserChangedCallbackList;

    public MessengerSettings(Context context, SharedPreferences preferences, MessengerConfig appConfig) {
        this.context = context;
        this.preferences = preferences;
        this.config = appConfig;
        this.onCurrentUserChangedCallbackList = new CopyOnWriteArrayList<>();
    }

    /**
     * The callback is called with the current id, possibly null, before it is added, so it starts
     * in step with the stored user without waiting for the next change.
     */
    public void addOnCurrentUserChangedCallback(OnCurrentUserChanged callback) {
        callback.onCurrentUserChanged(getUserId());
        onCurrentUserChangedCallbackList.add(callback);
    }

    /**
     * Returns false when the callback was never added; removes only one occurrence if it was added
     * more than once.
     */
    public boolean removeOnCurrentUserChangedCallback(OnCurrentUserChanged callback) {
        return onCurrentUserChangedCallbackList.remove(callback);
    }

    public void setHashedUasId(String helloNumber) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(HASHED_UAS_ID, helloNumber);
        editor.apply();
    }

    public String getHashedUasId() {
        return preferences.getString(HASHED_UAS_ID, null);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String s) {
        preferences.edit().putString(KEY_TOKEN, s).apply();
    }

    @Override
    public String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String s) {
        // Callbacks run before the new id is stored, so a callback that calls getUserId still
        // reads the previous value; the new one arrives only as the argument.
        for (OnCurrentUserChanged callback :
                onCurrentUserChangedCallbackList) {
            callback.onCurrentUserChanged(s);
        }

        preferences.edit().putString(KEY_USER_ID, s).apply();

        // Runs on every call, including when s is null.
        MessengerModule.INSTANCE.setModuleEnabled(context, true);
    }

    public String getRefreshToken() {
        return preferences.getString(KEY_REFRESH_TOKEN, null);
    }

    public void setRefreshToken(final String refreshToken) {
        preferences.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
    }

    public String getBrand() {
        return preferences.getString(KEY_BRAND, null);
    }

    public void setBrand(String s) {
        preferences.edit().putString(KEY_BRAND, s).apply();
    }

    public void setEmail(String s) {
        preferences.edit().putString(KEY_EMAIL, s).apply();
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    public void setPhoneNumber(String s) {
        preferences.edit().putString(KEY_PHONE, s).apply();
    }

    /**
     * Only an absent entry counts as missing; an empty string stored through setPhoneNumber("")
     * yields true.
     */
    public boolean hasPhoneNumber() {
        return preferences.getString(KEY_PHONE, null) != null;
    }

    public String getPhoneNumber() {
        return preferences.getString(KEY_PHONE, null);
    }

    public boolean isSmsRegistered() {
        return preferences.getBoolean(KEY_SMS_REGISTERED, false);
    }

    public void setSmsRegistered(boolean b) {
        preferences.edit().putBoolean(KEY_SMS_REGISTERED, b).apply();
    }

    /**
     * Both values only have to be present; empty strings still count as configured.
     */
    public boolean isConfigured() {
        return getUserId() != null && getToken() != null;
    }

    public String getClientId() {
        String clientId = preferences.getString(KEY_CLIENT_ID, null);
        // A missing or empty id is replaced with a new one and stored, so later calls return the
        // same value until clearAll removes it.
        if (TextUtils.isEmpty(clientId)) {
            clientId = generateClientId();
            preferences.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        return clientId;
    }

    /**
     * Draws 8 random bytes from SecureRandom and turns them into text with StringUtils.toHex.
     */
    protected String generateClientId() {
        SecureRandom random = new SecureRandom();
        byte[] clientIdBytes = new byte[8];
        random.nextBytes(clientIdBytes);
        return StringUtils.toHex(clientIdBytes);
    }

    public String getInstallationIdentification() {
        // For package "com.example.app", version "1.2" and client id "ab12" the result is
        // "3000:os=Android,package=com.example.app,version=1.2,clientId=ab12"; Locale.US keeps the
        // number in ASCII digits whatever the device locale, and the call may create and store a
        // client id.
        return String.format(Locale.US, "%d:os=%s,package=%s,version=%s,clientId=%s",
                APP_ID, OS_NAME, config.getPackageName(),
                config.getVersionName(), getClientId());
    }

    public void setTrackedUrls(Set<String> value) {
        preferences.edit().putStringSet(KEY_TRACKING_URLS, value).apply();
    }

    public Set<String> getTrackedUrls() {
        // Returns null when nothing is stored, including on a second call right after a successful
        // read.
        Set<String> set = preferences.getStringSet(KEY_TRACKING_URLS, null);
        // the stored set is removed once it has been read
        preferences.edit().remove(KEY_TRACKING_URLS).apply();
        return set;
    }

    public void setContactsSyncRequired(boolean flag) {
        preferences.edit().putBoolean(KEY_CONTACTS_SYNC_REQUIRED, flag).apply();
    }

    public boolean isContactsSyncRequired() {
        return preferences.getBoolean(KEY_CONTACTS_SYNC_REQUIRED, false);
    }

    public void setReadOnlyMode(boolean readOnlyMode) {
        preferences.edit().putBoolean(KEY_READ_ONLY_MODE, readOnlyMode).apply();
    }

    public boolean isReadOnlyMode() {
        return preferences.getBoolean(KEY_READ_ONLY_MODE, false);
    }

    public void setExpertModeEnabled(boolean b) {
        preferences.edit().putBoolean(KEY_EXPERT_MODE_ENABLED, b).apply();
    }

    public boolean isExpertModeEnabled() {
        // Unlike the other flags, this one defaults to true when never set.
        return preferences.getBoolean(KEY_EXPERT_MODE_ENABLED, true);
    }

    @SuppressLint("CommitPrefEdits")
    public void clearAll() {
        // commit writes synchronously before returning, unlike apply in the setters; clearing also
        // drops the client id, so the next getClientId generates a new one, and no user-change
        // callback is notified.
        preferences.edit().clear().commit();
    }
}
