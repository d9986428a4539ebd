package com.meltarix.portal.k9ui.restmigration;

import timber.log.Timber;

/**
 * Watches the migration: each finished step calls notifyChanges. When no step finishes within the
 * allowed time, the migration is taken to hang and is stopped as failed.
 */
public class DeadLockChecker implements Runnable {

    static final long MAX_STEP_DURATION_MILLIS = 5 * 60 * 1000;
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    private final RestMigrationService service;
    private volatile boolean counting;
    private volatile long lastChange;

    public DeadLockChecker(RestMigrationService service) {
        this.service = service;
    }

    /**
     * Starts the watching thread and returns it.
     */
    public Thread startCounting() {
        counting = true;
        lastChange = System.currentTimeMillis();
        Thread thread = new Thread(this, "RestMigrationDeadLockChecker");
        thread.start();
        return thread;
    }

    public void notifyChanges() {
        lastChange = System.currentTimeMillis();
    }

    public void stopCounting() {
        counting = false;
    }

    @Override
    public void run() {
        while (counting) {
            if (System.currentTimeMillis() - lastChange > MAX_STEP_DURATION_MILLIS) {
                Timber.e("Rest migration did not advance for %d ms, stopping it", MAX_STEP_DURATION_MILLIS);
                counting = false;
                service.stopAsyncTaskInError();
                service.stopService();
                return;
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
