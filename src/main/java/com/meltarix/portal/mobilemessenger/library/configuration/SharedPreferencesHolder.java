/*
 * Opens the "free_messenger" preferences file and wraps it in CryptoPreferences, so reads and
 * writes go through the CryptoHelper. Before handing the wrapper out, it checks a stored schema
 * version on each call. A stored version below SHARED_PREF_VERSION wipes all entries, while a
 * higher one keeps them.
 */
package com.meltarix.portal.mobilemessenger.library.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoPreferences;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

public final class SharedPreferencesHolder {
    public static final int SHARED_PREF_VERSION = 1;

    public static final String KEY_VERSION = "VERSION";
    public static final String SHARED_PREF_NAME = "free_messenger";

    // avoid instantiation
    private SharedPreferencesHolder() {
    }

    /**
     * @deprecated use {@link SharedPreferencesHolder#getSharedPreferences(Context, CryptoHelper)} instead (Dagger).
     */
    @Deprecated
    public static SharedPreferences loadSharedPreferences(final Context context) {
        // The crypto helper gets the plain preferences, without the encryption wrapper.
        SharedPreferences prefs4Helper = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Both this and getSharedPreferences open the same file name, so the helper and the
        // wrapper work on the same stored data.
        CryptoHelper cryptoHelper = new CryptoHelper(prefs4Helper);
        return getSharedPreferences(context, cryptoHelper);
    }

    public static SharedPreferences getSharedPreferences(final Context context, CryptoHelper cryptoHelper) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefs = new CryptoPreferences(cryptoHelper, prefs);
        runMigrationsIfNecessary(prefs);
        return prefs;
    }

    private static void runMigrationsIfNecessary(SharedPreferences prefs) {
        // A file that never held VERSION reads as 0, so a fresh or unversioned file is cleared and
        // then stamped with 1.
        int version = prefs.getInt(KEY_VERSION, 0);
        if (SHARED_PREF_VERSION != version) {
            // stored version differs from the current one
            SharedPreferences.Editor edit = prefs.edit();
            if (version < SHARED_PREF_VERSION) {
                Log.i("Prefs", "Clearing all preferences settings! Upgrade from " + version + " to " + SHARED_PREF_VERSION);
                edit.clear();
            } else {
                // A higher stored version, for example 2, keeps all data and is only logged, then
                // overwritten with 1 below.
                LogUtils.d("Prefs", "Version " + version + " vs. " + SHARED_PREF_VERSION);
            }
            // The Android editor applies clear before any puts in the same edit, so the new
            // version survives the wipe.
            edit.putInt(KEY_VERSION, SHARED_PREF_VERSION);
            edit.apply();
        }
    }
}
