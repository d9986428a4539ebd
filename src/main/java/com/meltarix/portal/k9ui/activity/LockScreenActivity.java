package com.meltarix.portal.k9ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.fingerprint.FingerPrintAuthenticator;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;

import javax.inject.Inject;

/**
 * Covers the app until the user enters the PIN (or a fingerprint, if allowed). The app locks when
 * the user locks it from the drawer, or when it was in the background longer than the chosen
 * timeout. The static methods keep the lock state for every activity of the app.
 */
public class LockScreenActivity extends BaseActivity implements FingerPrintAuthenticator.Callback {

    private static final String PREFS_NAME = "lock_screen";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PIN = "pin";
    private static final String KEY_TIMEOUT = "timeout_seconds";
    private static final String KEY_LOCKED = "locked";
    private static final String KEY_LEFT_AT = "left_at";
    private static final String PREFERENCE_FINGERPRINT = "use_fingerprint";
    private static final int DEFAULT_TIMEOUT_SECONDS = 300;

    @Inject
    Tracker trackerHelper;

    private EditText pinField;
    private TextView errorText;
    private FingerPrintAuthenticator fingerPrintAuthenticator;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLockingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setLockingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).putBoolean(KEY_LOCKED, false).remove(KEY_LEFT_AT).apply();
    }

    /**
     * "" while no PIN was set.
     */
    public static String getPin(Context context) {
        return prefs(context).getString(KEY_PIN, "");
    }

    public static void setPin(Context context, String pin) {
        prefs(context).edit().putString(KEY_PIN, pin).apply();
    }

    public static int getTimeoutValue(Context context) {
        return prefs(context).getInt(KEY_TIMEOUT, DEFAULT_TIMEOUT_SECONDS);
    }

    public static void setTimeoutValue(Context context, int timeoutSeconds) {
        prefs(context).edit().putInt(KEY_TIMEOUT, timeoutSeconds).apply();
    }

    /**
     * Locks the app at once; the next checkIslocked shows the lock screen.
     */
    public static void setLocked(Activity activity) {
        if (isLockingEnabled(activity)) {
            prefs(activity).edit().putBoolean(KEY_LOCKED, true).apply();
        }
    }

    /**
     * Called when an activity of the app goes to the background: the timeout starts.
     */
    public static void enableTimeout(Activity activity) {
        if (!(activity instanceof LockScreenActivity)) {
            prefs(activity).edit().putLong(KEY_LEFT_AT, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Called when an activity of the app comes back, after checkIslocked: the timeout stops.
     */
    public static void disableTimeout(Activity activity) {
        if (!(activity instanceof LockScreenActivity)) {
            prefs(activity).edit().remove(KEY_LEFT_AT).apply();
        }
    }

    /**
     * Shows the lock screen over the activity when the app is locked or its timeout ran out.
     */
    public static void checkIslocked(Activity activity) {
        if (activity instanceof LockScreenActivity || !isLockingEnabled(activity)) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        long leftAt = prefs.getLong(KEY_LEFT_AT, 0);
        boolean timedOut = leftAt > 0 && System.currentTimeMillis() - leftAt >= getTimeoutValue(activity) * 1000L;
        if (prefs.getBoolean(KEY_LOCKED, false) || timedOut) {
            prefs.edit().putBoolean(KEY_LOCKED, true).remove(KEY_LEFT_AT).apply();
            activity.startActivity(new Intent(activity, LockScreenActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.lock_screen_activity);
        pinField = (EditText) findViewById(R.id.lock_screen_pin);
        errorText = (TextView) findViewById(R.id.lock_screen_error);
        findViewById(R.id.lock_screen_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin();
            }
        });
        fingerPrintAuthenticator = new FingerPrintAuthenticator(this);
    }

    @Override
    protected void setupToolbar() {
        // the lock screen has no toolbar
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackerHelper.callTracker(TrackerSection.LOCKED);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_FINGERPRINT, false)
                && fingerPrintAuthenticator.fingerPrintAvailable()) {
            fingerPrintAuthenticator.startListening(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        fingerPrintAuthenticator.stopListening();
    }

    private void checkPin() {
        if (getPin(this).equals(pinField.getText().toString())) {
            unlock();
        } else {
            pinField.setText("");
            errorText.setText(R.string.account_settings_lock_pin_wrong);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void unlock() {
        prefs(this).edit().putBoolean(KEY_LOCKED, false).remove(KEY_LEFT_AT).apply();
        finish();
    }

    @Override
    public void onFingerPrintAuthenticated() {
        unlock();
    }

    @Override
    public void onFingerPrintFailed() {
        errorText.setText(R.string.lock_screen_fingerprint_not_recognized);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Back leaves the app instead of revealing it.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
