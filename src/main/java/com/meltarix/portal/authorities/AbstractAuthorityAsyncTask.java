/*
 * Runs a sync-setup operation on a worker thread for the strings passed to execute. Those strings
 * become service intents, a job queue built from them receives the operation, and the thread
 * blocks until the queue completes before closing it. Subclasses supply only the operation,
 * because doInBackground is final.
 */
package com.meltarix.portal.authorities;

import android.content.Context;
import android.os.AsyncTask;

import com.meltarix.davsync.syncservice.SyncSetup;
import com.meltarix.davsync.syncservice.utils.BasicServiceOperationJobQueueFactory;
import com.meltarix.davsync.syncservice.utils.ServiceOperation;
import com.meltarix.davsync.syncservice.utils.ServiceOperationJobQueue;
import com.meltarix.davsync.syncservice.utils.SetupServiceIntents;

import java.util.Arrays;

public abstract class AbstractAuthorityAsyncTask extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final ServiceOperation<SyncSetup> serviceOperation;

    public AbstractAuthorityAsyncTask(Context context, ServiceOperation<SyncSetup> serviceOperation) {
        // Keeps the application context, so a task that outlives an activity does not hold that
        // activity.
        this.context = context.getApplicationContext();
        this.serviceOperation = serviceOperation;
    }

    @Override
    protected final Void doInBackground(String... params) {
        ServiceOperationJobQueue<SyncSetup> syncServiceJobQueue = new BasicServiceOperationJobQueueFactory(context).jobQueue(new SetupServiceIntents(context, Arrays.asList(params)));
        try {
            syncServiceJobQueue.job(serviceOperation);
            syncServiceJobQueue.waitForCompletion();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so code further up the thread
            // can still see it. The finally block still closes the queue.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            syncServiceJobQueue.close(context);
        }
        return null;
    }
}
