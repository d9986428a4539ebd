package com.meltarix.portal.android.lib.tracking;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import timber.log.Timber;

/**
 * Various tracker constants, static fields and methods
 */
@SuppressWarnings("unused")
public class TrackerCommon {


    /**
     * Add a single URI to the work queue
     * @param uri	The URI to send to the tracker
     */
    public static synchronized void addToWorkQueue(URI uri) {
        // if the work queue is full, remove the oldest item
        if (WORK_QUEUE.remainingCapacity() < 1) {
            // The queue holds at most 256 URIs. When it is full, the oldest is dropped so the
            // newest is kept, and being synchronized keeps this check and the add together.
            Timber.w("1&1 Tracking: queue full, removing oldest element");
            WORK_QUEUE.poll();
        }
        WORK_QUEUE.add(uri);
    }

    /** The tracker's worker thread */
    private static Thread WORKER_THREAD = null;

    /** Application context of the last spawn, used to restart the worker for late arrivals */
    private static Context WORKER_CONTEXT = null;

    /** The tracker's work queue */
    final static BlockingQueue<URI> WORK_QUEUE = new ArrayBlockingQueue<URI>(256);

    private TrackerCommon() {}

    /**
     * Called by the worker once the queue is empty, so the next spawn starts a fresh thread.
     */
    public static synchronized void clearWorkerThread() {
    	final boolean calledByWorker = Thread.currentThread() == WORKER_THREAD;
    	WORKER_THREAD = null;
    	if (calledByWorker && !WORK_QUEUE.isEmpty() && WORKER_CONTEXT != null) {
    		spawnWorkerThead(WORKER_CONTEXT);
    	}
    }
    public static synchronized void spawnWorkerThead(Context context) {

        if (context.getApplicationContext() != null) {
            WORKER_CONTEXT = context.getApplicationContext();
        }

        // check if the old worker thread is still working on the queue
        if ( WORKER_THREAD == null || !WORKER_THREAD.isAlive() ) {

            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A new worker starts only when none exists or the last one has ended. As a
            // low-priority daemon it never keeps the process alive.
            WORKER_THREAD = new Thread(new WorkerRunnable(context, connectivityManager), "tracker-thread");
            WORKER_THREAD.setPriority(Thread.MIN_PRIORITY);
            WORKER_THREAD.setDaemon(true);
            WORKER_THREAD.start();
        }
    }
}
