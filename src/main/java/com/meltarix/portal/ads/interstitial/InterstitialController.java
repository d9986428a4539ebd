/*
 * Persists how often an interstitial ad was shown and when it was last shown, in a private
 * shared-preferences file opened through the application. All methods are static and read or write
 * two keys in that file. Both the count and the timestamp read as 0 until first written. Writes
 * use apply, so later reads see the new value at once while the disk write finishes in the
 * background.
 */
package com.meltarix.portal.ads.interstitial;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.MailApplication;

public class InterstitialController {

    private static final String INTERSTITIAL_PREF = "InterstitialPref";
    private static final String INTERSTITIAL_SHOWN_TIMESTAMP = "interstitial.timestamp";
    private static final String INTERSTITIAL_SHOWN_COUNT = "interstitial.count";

    /**
     * Private constructor; only the static methods are used.
     */
    private InterstitialController() {
    }

    public static long getInterstitialShownTimestamp() {
        SharedPreferences pref = MailApplication.app.getSharedPreferences(INTERSTITIAL_PREF, Context.MODE_PRIVATE);
        // 0 means no show has been recorded yet.
        return pref.getLong(INTERSTITIAL_SHOWN_TIMESTAMP, 0);
    }

    public static int getInterstitialShownCount() {
        SharedPreferences pref = MailApplication.app.getSharedPreferences(INTERSTITIAL_PREF, Context.MODE_PRIVATE);
        return pref.getInt(INTERSTITIAL_SHOWN_COUNT, 0);
    }

    /**
     * Resets through the private setter, since the count can only be set to 0 or increased by one.
     */
    public static void resetInterstitialShownCount() {
       setInterstitialShownCount(0);
    }

    public static void incrementInterstitialShownCount() {
        // Reads the stored count and writes it back plus one; for example, a stored 3 becomes 4.
        int count = getInterstitialShownCount();
        setInterstitialShownCount(++count);
    }

    public static void setInterstitialShownTimestamp(long timestamp) {
        SharedPreferences interceptionPref = MailApplication.app.getSharedPreferences(INTERSTITIAL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = interceptionPref.edit();
        editor.putLong(INTERSTITIAL_SHOWN_TIMESTAMP, timestamp);
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background.
        editor.apply();
    }

    /**
     * Private so that callers can change the count only through reset or increment.
     */
    private static void setInterstitialShownCount(int count) {
        SharedPreferences interceptionPref = MailApplication.app.getSharedPreferences(INTERSTITIAL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = interceptionPref.edit();
        editor.putInt(INTERSTITIAL_SHOWN_COUNT, count);
        editor.apply();
    }
}
