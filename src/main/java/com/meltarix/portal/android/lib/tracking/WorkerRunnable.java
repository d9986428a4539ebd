/*
 * Sends tracking URIs from a shared queue as HTTP GET requests on a background thread. run loops
 * while the queue holds entries: each pass asks calcSleepTimeDependingOnNetworkState whether the
 * network is usable, and either sleeps or builds a fresh client and drains the queue with
 * sendQueue, then pauses before the next batch. A URI whose request throws IOException goes back
 * into TrackerCommon's queue and ends the batch, so it is retried on a later pass. When the queue
 * is empty the worker deregisters itself through TrackerCommon.clearWorkerThread, which starts a
 * new worker if entries arrived in the meantime.
 */
package com.meltarix.portal.android.lib.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.meltarix.portal.android.lib.util.Io;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@SuppressWarnings("unused")
public class WorkerRunnable implements Runnable{

    /** Timeout (in ms) we specify for each http request */
    public static final int TIMEOUT_CONNECTION = 30000;
    /** Timeout (in ms) we specify for each socket read */
    public static final int TIMEOUT_SOCKET = 30000;

    /** Sleep time (in ms) between batch uploads */
    final static long SLEEP_BETWEEN_BATCHSEND = TimeUnit.MILLISECONDS.convert(120, TimeUnit.SECONDS);
    /** Sleep time (in ms) when offline */
    final static long SLEEP_ON_NO_CONNECTION = TimeUnit.MILLISECONDS.convert(600, TimeUnit.SECONDS);
    /** Sleep time (in ms) when on roaming */
    final static long SLEEP_ON_ROAMING = TimeUnit.MILLISECONDS.convert(1800, TimeUnit.SECONDS);
    /**
     * Sentinel meaning the network is usable; run sends only when the computed sleep equals it, so
     * a sleep value of 0 passed to the constructor makes that network state send instead of wait.
     */
    final static long NETWORKOK_NOSLEEP = 0;

    private final Context context;

    final BlockingQueue<URI> workQueue;

    private final ConnectivityManager connectivityManager;

    private final long sleepOnNoConnection;
    private final long sleepOnRoaming;
    private final long sleepBetweenBatchSend;

    /**
     * Uses the default sleep times with a caller-supplied queue instead of
     * TrackerCommon.WORK_QUEUE.
     */
    WorkerRunnable(Context context, ConnectivityManager connectivityManager,
                   BlockingQueue<URI> workQueue) {
        // The full constructor takes roaming first, then no-connection, then batch pause, so the
        // order here must match.
        this(context, connectivityManager, workQueue,
                SLEEP_ON_ROAMING, SLEEP_ON_NO_CONNECTION,
                SLEEP_BETWEEN_BATCHSEND);
    }

    public WorkerRunnable(Context context, ConnectivityManager connectivityManager) {
        this(context, connectivityManager, TrackerCommon.WORK_QUEUE,
                SLEEP_ON_ROAMING, SLEEP_ON_NO_CONNECTION,
                SLEEP_BETWEEN_BATCHSEND);
    }

    /** This constructor allows to set all values */
    WorkerRunnable(Context context, ConnectivityManager connectivityManager,
                   BlockingQueue<URI> workQueue,
                   long sleepOnRoaming, long sleepOnNoConnection, long sleepBetweenBatchSend) {
        this.connectivityManager = connectivityManager;
        this.workQueue = workQueue;
        this.sleepOnRoaming = sleepOnRoaming;
        this.sleepOnNoConnection = sleepOnNoConnection;
        this.sleepBetweenBatchSend = sleepBetweenBatchSend;
        this.context = context;
    }

    @Override
    public void run() {
        // The loop ends only once the queue is empty; a batch cut short by an IOException leaves
        // the URI queued, so the thread sleeps and tries again.
        while (!workQueue.isEmpty()) {
            try {
                long sleepTime = calcSleepTimeDependingOnNetworkState();
                if (sleepTime != NETWORKOK_NOSLEEP) {
                    Thread.sleep(sleepTime);
                } else {
                    OkHttpClient client = createHttpClient();
                    // Each batch gets a new client whose CookieManager accepts all cookies and
                    // keeps them in a PersistentCookieStore built from the context.
                    client.setCookieHandler(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL));
                    sendQueue(client);
                    Thread.sleep(sleepBetweenBatchSend);
                }
            } catch (InterruptedException e) {
                Timber.d("Interrupted");
                // Thread.sleep clears the interrupt flag when it throws, so it is set again here.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                Timber.w(e, "1&1 Tracking failed ");
            } catch (OutOfMemoryError e) {
                Timber.w(e, "1&1 Tracking failed - out of memory. Cleaning " +
                        "queue to conserve memory. You " +
                        "should still stop the application asap. ");
                // Clearing the queue also ends the while loop, so the thread goes on to
                // clearWorkerThread.
                workQueue.clear();
            }
        }
        // When called from this worker with entries still queued, clearWorkerThread spawns a new
        // worker from the stored application context.
        TrackerCommon.clearWorkerThread();
    }


    boolean isDisconnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnectedOrConnecting();
    }

    boolean isRoaming() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo counts as roaming, so a network lost between the two checks still
        // leads to a sleep.
        return networkInfo == null || networkInfo.isRoaming();
    }


    /**
     * Disconnected wins over roaming: offline gives sleepOnNoConnection (600000 ms by default), a
     * roaming connection sleepOnRoaming (1800000 ms), anything else 0.
     */
    long calcSleepTimeDependingOnNetworkState() {
        long sleepTime = NETWORKOK_NOSLEEP;

        // if not connected
        if(isDisconnected()){
            Timber.d("Not connected");
            sleepTime = sleepOnNoConnection;
        } else if(isRoaming()){
            Timber.d("Roaming");
            sleepTime = sleepOnRoaming;
        }
        return sleepTime;
    }

    void sendQueue(OkHttpClient client) {
        boolean shouldProceedSending = true;

        do {
            URI url = workQueue.poll();
            if (url == null) {
                // In a do-while, continue jumps to the loop condition, so an empty poll ends the
                // batch once the queue is empty.
                continue;
            }

            ResponseBody body = null;
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url.toURL());
                // Uses the platform's http.agent system property, falling back to "Android" when
                // it is unset.
                String userAgent = System.getProperty("http.agent", "Android");
                builder.addHeader("User-Agent", userAgent);
                String lang = Locale.getDefault().toString();
                // For example the default locale en_US becomes "en_us" and then "en-us".
                lang = lang.toLowerCase().replace("_", "-");
                builder.addHeader("Accept-Language", lang);

                // Only the body is kept for closing; the status code is not read, so any HTTP
                // response, error codes included, counts as sent and the URI is not queued again.
                body = client.newCall(builder.build()).execute().body();

            } catch (IOException e) {
                // put the url back into the queue for a later attempt
                Timber.w(e, "1&1 Tracking failed, could not send url=" + url);
                // Re-adding goes through TrackerCommon.addToWorkQueue, which drops the oldest
                // entry when all 256 slots are taken.
                TrackerCommon.addToWorkQueue(url);
                shouldProceedSending = false;
            } catch (Exception e) {
                // skip this entry
                Timber.e(e, "1&1 Tracking failed, skipping url=" + url);
            } catch (OutOfMemoryError e) {
                // Emptying the queue also makes the loop condition false, ending the batch.
                workQueue.clear();
                Timber.e(e, "1&1 Tracking failed, OutOfMemoryError");
            } finally {
                if (body != null) {
                    Io.closeQuietly(body);
                }
            }

        } while (!workQueue.isEmpty() && shouldProceedSending);
    }

    /**
     * Creates an http client with fixed timeouts that does not follow redirects.
     *
     * @return the new {@link OkHttpClient}
     */
    OkHttpClient createHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
        client.setReadTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
        // With redirects off, a 3xx response is treated like any other response and the URI counts
        // as delivered.
        client.setFollowRedirects(false);
        return client;
    }
}
