/*
 * Holds one account's notification choices in fields with built-in defaults. load overwrites them
 * from SharedPreferences and save writes them back, both under keys formed as the given prefix
 * plus a fixed name.
 */
package com.melletix.k9;

import android.content.SharedPreferences;

/**
 * How a new-mail notification of an account is signalled: ringtone, vibration and LED. Stored
 * with the account under its uuid.
 */
public class NotificationSetting {
    /** Vibration pattern: wait, vibrate, pause, vibrate (ms). */
    private static final long[] VIBRATION = {0, 300, 200, 300};
    private static final String DEFAULT_RINGTONE = "content://settings/system/notification_sound";

    private boolean ring = true;
    private String ringtone = DEFAULT_RINGTONE;
    private boolean vibrate = false;
    private boolean led = true;
    private int ledColor = 0xff0000ff;

    public boolean shouldRing() {
        return ring;
    }

    public void setRing(boolean ring) {
        this.ring = ring;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public boolean shouldVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public long[] getVibration() {
        // Hands out a copy, so a caller changing the array cannot alter the pattern shared by all
        // instances.
        return VIBRATION.clone();
    }

    public boolean isLed() {
        return led;
    }

    public int getLedColor() {
        return ledColor;
    }

    public void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }

    /**
     * Must get the same prefix as save. With prefix P the keys read are P plus ring, ringtone,
     * vibrate, led and ledColor.
     */
    void load(SharedPreferences prefs, String prefix) {
        // The current field value is the fallback, so a key missing from the file keeps the
        // default or an earlier loaded value.
        ring = prefs.getBoolean(prefix + "ring", ring);
        ringtone = prefs.getString(prefix + "ringtone", ringtone);
        vibrate = prefs.getBoolean(prefix + "vibrate", vibrate);
        led = prefs.getBoolean(prefix + "led", led);
        ledColor = prefs.getInt(prefix + "ledColor", ledColor);
    }

    void save(SharedPreferences.Editor editor, String prefix) {
        // Only queues the values on the editor; they reach storage when the caller commits or
        // applies it.
        editor.putBoolean(prefix + "ring", ring);
        editor.putString(prefix + "ringtone", ringtone);
        editor.putBoolean(prefix + "vibrate", vibrate);
        editor.putBoolean(prefix + "led", led);
        editor.putInt(prefix + "ledColor", ledColor);
    }
}
