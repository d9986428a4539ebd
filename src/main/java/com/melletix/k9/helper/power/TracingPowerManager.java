/*
 * Hands out wake locks from the system power service, each wrapped so that taking and giving it
 * back is logged at verbose level with its tag. A single shared instance holds the power service,
 * and each wrapper remembers when it was last acquired so that release can log how long it was
 * held.
 */
package com.melletix.k9.helper.power;

import android.content.Context;
import android.os.PowerManager;

import timber.log.Timber;

/**
 * Wake locks that log when they are taken and given back, so a lock held too long shows up in the
 * log with its tag and holding time.
 */
public class TracingPowerManager {
    private static TracingPowerManager instance;

    private final PowerManager powerManager;

    private TracingPowerManager(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static synchronized TracingPowerManager getPowerManager(Context context) {
        // Later calls return the first instance, whatever context they pass.
        if (instance == null) {
            instance = new TracingPowerManager(context.getApplicationContext());
        }
        return instance;
    }

    public TracingWakeLock newWakeLock(int flags, String tag) {
        return new TracingWakeLock(powerManager.newWakeLock(flags, tag), tag);
    }

    public static class TracingWakeLock {
        private final PowerManager.WakeLock wakeLock;
        private final String tag;
        /**
         * Set on each acquire; release measures from the latest one, so a lock released without
         * ever being acquired logs time counted from 0.
         */
        private long acquiredAt;

        TracingWakeLock(PowerManager.WakeLock wakeLock, String tag) {
            this.wakeLock = wakeLock;
            this.tag = tag;
        }

        public void setReferenceCounted(boolean counted) {
            wakeLock.setReferenceCounted(counted);
        }

        /**
         * Held at most the given milliseconds.
         */
        public void acquire(long timeout) {
            acquiredAt = System.currentTimeMillis();
            wakeLock.acquire(timeout);
            Timber.v("Wake lock '%s' acquired for at most %d ms", tag, timeout);
        }

        public void release() {
            // A reference-counted lock that is no longer held, because it was released already or
            // its timeout ran out, throws on release; the check avoids that, and the log line is
            // written in either case.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            Timber.v("Wake lock '%s' released after %d ms", tag, System.currentTimeMillis() - acquiredAt);
        }
    }
}
