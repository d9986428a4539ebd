/*
 * Base for network-manager tasks that need a logged-in server session. Each run binds a
 * ServiceBinder and blocks until the loggedIn callback releases a latch. It then hands over to the
 * subclass's doRunTask and unbinds. Any subclass that overrides loggedIn must call super, or the
 * run waits out the timeout and is rescheduled.
 */
package com.meltarix.portal.mobilemessenger.library.messaging;

import android.support.annotation.CallSuper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public abstract class BoundGcmTaskService extends GcmTaskService implements ServerCommunication.ServerListener {

    private static final long CONNECTION_TIMEOUT_MILLIS = 5000L;

    /**
     * Replaced at the start of every run, and volatile so that loggedIn, arriving on another
     * thread, counts down the current latch.
     */
    private volatile CountDownLatch connectionCountDownLatch = new CountDownLatch(1);

    @Override
    public int onRunTask(final TaskParams taskParams) {

        // Default result: a run whose login misses the 5000 ms wait, or that is interrupted, ends
        // as a reschedule.
        int taskResult = GcmNetworkManager.RESULT_RESCHEDULE;
        connectionCountDownLatch = new CountDownLatch(1);
        final ServiceBinder binder = new ServiceBinder(this, this);
        try {
            // Wait for the login, but give up after the timeout
            final boolean finishedInTime = connectionCountDownLatch.await(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

            if (finishedInTime) {
                taskResult = doRunTask(taskParams);
            }
        }
        catch (final InterruptedException e) {
            // Interrupted while waiting for the connection, the task is rescheduled.
        }
        finally {

            // Unbinding in finally releases the service whether doRunTask returns or throws.
            binder.unbind(this);
        }

        return taskResult;
    }

    @CallSuper
    @Override
    public void serviceBound() {

    }

    @CallSuper
    @Override
    public void startedLogin() {

    }

    @CallSuper
    @Override
    public void loggedIn() {

        connectionCountDownLatch.countDown();
    }

    @CallSuper
    @Override
    public void loggedOut() {

    }

    @CallSuper
    @Override
    public void serviceUnBound() {

    }

    @CallSuper
    @Override
    public void permanentlyLoggedOut() {

    }

    protected abstract int doRunTask(final TaskParams taskParams);
}
