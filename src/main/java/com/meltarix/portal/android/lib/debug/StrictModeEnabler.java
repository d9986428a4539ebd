/*
 * Turns on Android StrictMode for debug builds. A VM policy logs leaked SQLite objects and then
 * kills the process, and a thread policy logs and flashes the screen for every violation it
 * detects. Any exception thrown during setup is caught and logged at verbose level, so the call
 * never fails its caller.
 */
package com.meltarix.portal.android.lib.debug;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

/**
 * Class to enable StrictMode.
 */
public class StrictModeEnabler {

    public static final String TAG = "STRICTMODE";

    private StrictModeEnabler() {

    }

    /**
     * Enables StrictMode in debug builds.
     *
     * @param isDebug build type.
     */
    @SuppressLint("NewApi")
    public static void activateStrictModeForDebugBuilds(final boolean isDebug) {
        try {
            // Release builds and devices at API level 10 or below skip both policies, and nothing
            // is logged for them.
            if (isDebug && Build.VERSION.SDK_INT > 10) {
                StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .penaltyDeath()
                        .build();
                StrictMode.setVmPolicy(vmPolicy);
                Log.i(TAG, "Activating StrictMode with penaltyDeath for ActivityLeaks, LeakedSqlLiteObjects.");

                StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .penaltyFlashScreen()
                        .build();
                StrictMode.setThreadPolicy(threadPolicy);
                Log.i(TAG, "Activating StrictMode with penaltyLog for all disk and network read/write requests.");

            }
        } catch (Exception e) {
            Log.v(TAG, "Failed to turn on strict mode " + e);
        }
    }
}
