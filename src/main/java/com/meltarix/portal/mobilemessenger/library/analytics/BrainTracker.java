/*
 * Collects tracking events into batched URLs and delivers each one as an HTTP GET on a background
 * worker, keeping undelivered URLs in MessengerSettings while the app is offline or in the
 * background. Events go from trackEvent or trackException through trackEventInternally into a
 * lazily built BatchTrackingHelper. Any URL the helper returns goes into a bounded queue, which a
 * single BrainWorkerRunnable drains on the executor. The workerActive flag lets only one worker be
 * scheduled at a time. BackgroundManager callbacks either flush the current batch or save the
 * queue to settings, and stored URLs are queued again at construction and on returning to
 * foreground.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTracker;
import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.manager.AndroidRegistrationManager;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Batches tracking events and sends them to the Brain server.
 */
public class BrainTracker implements AnalyticsTracker, BackgroundManager.Listener {
    public static final String LOGTAG = "Brain";

    /**
     * Twenty minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
     */
    public static final long TRACK_INTERVAL = 20 * 60 * 1000;

    /**
     * Upper bound of the work queue; addToQueue evicts the oldest URL when full, so adding a 257th
     * URL drops the first one queued.
     */
    public static final int WORK_QUEUE_CAPACITY = 256;

    /**
     * Prefix of the section used by trackException, e.g. "error.IllegalStateException"; the
     * PARAM_ERROR_ names below are the parameter keys set by addErrorInfo.
     */
    public static final String SECTION_PREFIX_ERROR = "error.";
    public static final String PARAM_ERROR_NR = "errnum";
    public static final String PARAM_ERROR_MESSAGE = "errdesc";
    public static final String PARAM_ERROR_STACK = "errstack";
    public static final String PARAM_ERROR_SOURCE = "errsource";

    /**
     * Only error numbers 0 to 24 are reported; exceptionCount is never reset, so every later
     * exception of this instance is only logged.
     */
    public static final int EXCEPTION_COUNT_LIMIT = 25;

    private final BrainHttp brainHttp;
    private final BackgroundManager backgroundManager;
    private final MessengerSettings messengerSettings;
    /**
     * Holds complete batched URIs waiting to be sent; it is shared with the worker, which polls
     * it, re-adds failed URIs and may drain it into settings through saveUrls.
     */
    private final BlockingQueue<URI> workQueue;
    /**
     * True from the moment checkStartWorker schedules a worker until that worker's run method
     * leaves its loop.
     */
    private final AtomicBoolean workerActive = new AtomicBoolean();
    /**
     * Incremented on every trackException call, including calls over the limit.
     */
    private final AtomicInteger exceptionCount = new AtomicInteger();
    private final Context context;
    private final Clock clock;
    private final Executor executor;
    private final TrackingInfo trackingInfo;

    // Could be null in a call thread
    private volatile BatchTrackingHelper batchTrackingHelper;

    /**
     * The uris will be opened and read in a different thread.
     */

    public BrainTracker(Context context, BrainHttp brainHttp, BackgroundManager backgroundManager,
            MessengerSettings messengerSettings, TrackingInfo trackingInfo, Executor executor,
            Clock clock) {

        this.brainHttp = brainHttp;
        this.messengerSettings = messengerSettings;
        this.backgroundManager = backgroundManager;
        this.context = context;
        this.trackingInfo = trackingInfo;
        this.executor = executor;
        this.clock = clock;
        this.workQueue = new ArrayBlockingQueue<>(WORK_QUEUE_CAPACITY);

        // Registers for foreground and background changes, then restores URLs saved earlier; the
        // restore can start the worker, so the executor must already accept tasks at construction
        // time.
        backgroundManager.addListener(this);
        retrieveUrlsOnStart();
    }

    /**
     * Drains the whole queue into a set and stores it in settings, so duplicate URLs collapse to
     * one and the worker afterwards finds the queue empty.
     */
    public void saveUrls() {
        Set<String> urls = new HashSet<>();
        while (workQueue.size() > 0) {
            try {
                // A zero timeout makes this a non-blocking poll; it returns null when another
                // thread emptied the queue after the size check, which ends the loop.
                URI uri = workQueue.poll(0, TimeUnit.MILLISECONDS);
                if (uri == null) {
                    break;
                }
                urls.add(uri.toString());
            } catch (InterruptedException e) {
                LogUtils.e(LOGTAG, "Got interrupted when trying to save urls", e.getCause());
            }
        }
        // Called even when nothing was drained, in which case an empty set is stored.
        messengerSettings.setTrackedUrls(urls);
    }

    private BatchTrackingHelper initBatchTrackingHelper() {
        return new BatchTrackingHelper(context, messengerSettings, trackingInfo, clock);
    }

    private void retrieveUrlsOnStart() {
        // The stored set is read and then cleared, so its URLs are queued only once.
        Set<String> urls = messengerSettings.getTrackedUrls();

        if (urls != null && !urls.isEmpty()) {
            for (String stringUrl : urls) {
                try {
                    URI url = new URI(stringUrl);
                    addToQueue(workQueue, url);
                } catch (URISyntaxException e) {
                    LogUtils.e(LOGTAG,"Malformed url", e);
                }
            }
            messengerSettings.setTrackedUrls(new HashSet<String>());
            // The worker is started here only when the stored set held at least one URL.
            checkStartWorker();
        }
    }


    /**
     * Queues a caller-built URL unchanged, bypassing batching; null is ignored and a malformed URL
     * is logged and dropped.
     */
    public synchronized void trackCustomUrl(String url) {
        if(url != null) {
            try {
                addToQueue(workQueue, new URI(url));
                checkStartWorker();
            } catch (URISyntaxException e) {
                LogUtils.e(LOGTAG, "1&1 Tracking-preparations failed ", e);
            }
        }
    }

    /**
     * Should be called when the application went back to foreground
     */
    @Override
    public void onBecameForeground() {
        // Moves the URLs saved while in background back into the queue and clears the stored set
        // so they are not queued a second time.
        Set<String> urls = messengerSettings.getTrackedUrls();

        if (urls != null) {
            for (String stringUrl : urls) {
                try {
                    URI url = new URI(stringUrl);
                    addToQueue(workQueue, url);
                } catch (URISyntaxException e) {
                    LogUtils.e(LOGTAG,"Malformed url", e);
                }
            }
            messengerSettings.setTrackedUrls(new HashSet<String>());
        }
    }

    /**
     * Should be called when the application went back to background
     */
    @Override
    public void onBecameBackground() {
        // When online the current batch is queued for sending; when offline the batch and
        // everything already queued is written to settings instead.
        if (Utils.isOnline(context)) {
            forceSend();
        } else {
            queueCurrentUrlAndSaveUrls();
        }
    }

    /**
     * Queues the partial batch first so that saveUrls, which drains the queue, persists it
     * together with the URLs already waiting.
     */
    private void queueCurrentUrlAndSaveUrls() {
        if (batchTrackingHelper == null) {
            batchTrackingHelper = initBatchTrackingHelper();
        }
        final String stringUrl = batchTrackingHelper.getCurrentBatchedUrl();
        // Every serialized TrackingEvent starts with EVENT_START, so a URL lacking that marker
        // carries no event and is not queued.
        if (!TextUtils.isEmpty(stringUrl) && stringUrl.contains(TrackingEvent.EVENT_START)) {
            try {
                addToQueue(workQueue, new URI(stringUrl));
            } catch (URISyntaxException e) {
                LogUtils.e(LOGTAG,"Malformed url", e);
            }
        }

        saveUrls();
    }

    /**
     * Queues the currently batched events for sending, if any are available.
     */
    public synchronized void forceSend() {
        LogUtils.v(LOGTAG, "Forced to send batched events if any available.");
        if (batchTrackingHelper == null) {
            batchTrackingHelper = initBatchTrackingHelper();
        }
        // Only a URL that contains at least one event is queued; the worker is started only after
        // a successful enqueue.
        String batchedUrl = batchTrackingHelper.getCurrentBatchedUrl();

        if (!TextUtils.isEmpty(batchedUrl) && batchedUrl.contains(TrackingEvent.EVENT_START)) {
            LogUtils.v(LOGTAG, "Batched url: " + batchedUrl);
            try {
                addToQueue(workQueue, new URI(batchedUrl));
                checkStartWorker();
            } catch (Exception ex) {
                LogUtils.e(LOGTAG, "Tracking-preparations failed ", ex);
            }
        }
    }

    /**
     * Checks if the worker is available and activates it if not already. Called after an event has
     * been added to the workQueue.
     */
    private void checkStartWorker() {
        // compareAndSet checks and sets the flag in one step, so two concurrent callers cannot
        // both schedule a worker.
        if (workerActive.compareAndSet(false, true)) {
            executor.execute(new BrainWorkerRunnable(context, backgroundManager, workQueue, brainHttp));
        }
    }

    /**
     * Static and synchronized, so the capacity check, eviction and add run under the class lock
     * and cannot interleave between addToQueue callers. With 256 entries the oldest is polled
     * first, so add never fails for lack of room while only these calls add.
     */
    private synchronized static void addToQueue(BlockingQueue<URI> workQueue, URI uri) {
        if (workQueue.remainingCapacity() < 1) {
            LogUtils.w(LOGTAG, "1&1 Tracking: queue full, removing oldest element");
            workQueue.poll();
        }

        workQueue.add(uri);
    }

    /**
     * Utility method to concat an optional label parameter to a base URL.
     *
     * @param labels
     *            label parameter or null, optional - e.g. "t=10"
     * @return URI catenation of base and optional labels
     * @throws URISyntaxException
     */
    private URI addLabels(String bURL, String labels) throws URISyntaxException {
        // Joins base and labels with '&', e.g. "u?n=a" plus "t=10" gives "u?n=a&t=10"; null or
        // empty labels leave the base URL as it is.
        final String callURL;
        if (labels != null && labels.length() > 0) {
            callURL = bURL + "&" + labels;
        } else {
            callURL = bURL;
        }

        return new URI(callURL);
    }

    @Override
    public void trackEvent(String category, String action) {
        // A null category or action drops the event without tracking anything.
        if (category != null && action != null) {
            trackEventInternally(category + "." + action, null);
        }
    }

    @Override
    public void trackEvent(String category, String action, String key1, String value1, String... keyValuePairs) {
        TrackingEvent trackingEvent = new TrackingEvent(category + "." + action);
        trackingEvent.putParam(key1, value1);

        if (keyValuePairs != null && keyValuePairs.length > 0) {
            // Extra arguments must come in key/value pairs; three extra strings throw
            // IllegalArgumentException before the event is tracked. A repeated key makes putParam
            // throw.
            if (keyValuePairs.length % 2 == 1)
                throw new IllegalArgumentException("Even param count expected but was " + keyValuePairs.length);
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                trackingEvent.putParam(keyValuePairs[i], keyValuePairs[i + 1]);
            }
        }
        trackEventInternally(trackingEvent);
    }

    /**
     * Tracks an event for the given section with optional labels.
     */
    void trackEventInternally(String section, String labels) {
        // Checked before the try blocks of the event overload, so a null section reaches the
        // caller as an exception.
        if (section == null)
            throw new NullPointerException("section may not be null");

        TrackingEvent trackingEvent = new TrackingEvent(section, labels);
        trackEventInternally(trackingEvent);
    }

    @Override
    public void trackException(Throwable throwable) {
        // getAndIncrement yields a zero-based number: the first 25 calls get 0 to 24 and are
        // reported, and from the 26th call on errorNr is 25 or more.
        int errorNr = exceptionCount.getAndIncrement();

        if (errorNr < EXCEPTION_COUNT_LIMIT) {
            TrackingEvent trackingEvent = new TrackingEvent(SECTION_PREFIX_ERROR + throwable.getClass().getSimpleName(), null);addErrorInfo(trackingEvent, throwable, errorNr);
            trackEventInternally(trackingEvent);
        } else {
            LogUtils.w(LOGTAG, "Exception limit reached +(" + errorNr + "/" + EXCEPTION_COUNT_LIMIT + "), won't report: " + throwable);
        }
    }

    /**
     * Adds the event to the batch helper, which returns a non-empty URL when a batch is ready to
     * be sent; that URL is queued and the worker started. Exceptions are caught and logged, so
     * tracking failures do not reach the caller, while Errors still propagate.
     */
    void trackEventInternally(TrackingEvent trackingEvent) {
        try {
            // Each event tracked while no hashed id is stored starts another fetch thread, until
            // one of them stores the id.
            if (messengerSettings.getHashedUasId() == null) {
                threadRequestHashedUserId();
            }
            // Double-checked creation: the field is volatile, and the second check inside the lock
            // stops two threads from each building a helper.
            if (batchTrackingHelper == null) {
                synchronized (this) {
                    if (batchTrackingHelper == null) {
                        batchTrackingHelper = new BatchTrackingHelper(context, messengerSettings, trackingInfo, clock);
                    }
                }
            }
            try {
                String batchedUrl = batchTrackingHelper.addEvent(trackingEvent);
                if (!TextUtils.isEmpty(batchedUrl)) {
                    LogUtils.v(LOGTAG, "Batched url: " + batchedUrl);
                    addToQueue(workQueue, new URI(batchedUrl));
                    checkStartWorker();
                }
            } catch (Exception exception) {
                LogUtils.w(LOGTAG, "Tracking event could not be batched or queued", exception);
                // A failing helper is replaced so that later events go to a new instance.
                batchTrackingHelper = new BatchTrackingHelper(context, messengerSettings, trackingInfo, clock);
            }
        } catch (Exception ex) {
            LogUtils.w(LOGTAG, "Tracking-preparations failed -> catched", ex);
        }
    }

    /**
     * Sets errnum, errdesc (the message cut to 100 characters) and errsource (the condensed top
     * frame), then builds errstack from the innermost cause's frames, cut to 500 characters.
     */
    private void addErrorInfo(TrackingEvent trackingEvent, Throwable throwable, int errorNr) {
        trackingEvent.putParam(PARAM_ERROR_NR, Integer.toString(errorNr));
        trackingEvent.putParam(PARAM_ERROR_MESSAGE, StringUtils.ellipsize(throwable.getMessage(), 100));

        trackingEvent.putParam(PARAM_ERROR_SOURCE, getCondensedString(throwable.getStackTrace()[0]));

        Throwable innerMostThrowable = throwable;
        // Follows the cause chain to its end; the self check stops at a throwable that names
        // itself as cause.
        while (innerMostThrowable.getCause() != null && innerMostThrowable.getCause() != innerMostThrowable) {
            innerMostThrowable = innerMostThrowable.getCause();
        }
        StackTraceElement[] stackTrace = innerMostThrowable.getStackTrace();

        StringBuilder stringBuilder = new StringBuilder();

        // With a distinct cause, the text starts with the outer throwable's second frame when the
        // cause's trace lacks it, followed by a "caused by: Name: message" line.
        if (throwable != innerMostThrowable) {
            // 1 != innermost => we start at index 0 of innermost
            checkAppendSecondStackTraceElement(stringBuilder, throwable, stackTrace);

            stringBuilder.append("caused by: ").append(innerMostThrowable.getClass().getName()).append(": ");

            stringBuilder.append(innerMostThrowable.getMessage()).append('\n');
        }

        // Without a cause, frame 0 is skipped because it was already sent as errsource.
        int start = throwable == innerMostThrowable ? 1 : 0;

        for (int i = start; i < stackTrace.length; i++) {
            stringBuilder.append(getCondensedString(stackTrace[i])).append('\n');
        }

        trackingEvent.putParam(PARAM_ERROR_STACK, StringUtils.ellipsize(stringBuilder.toString(), 500));
    }

    /**
     * Adds the <b>second</b> stacktrace element, if it is <b>not</b> inside the causes stack trace.
     */
    private void checkAppendSecondStackTraceElement(StringBuilder stringBuilder, Throwable throwable, StackTraceElement[] causeStackTrace) {
        // Needs at least two frames; equals compares class, method, file and line, and a match
        // found anywhere in the cause's trace suppresses the append.
        if (throwable.getStackTrace().length >= 2) {
            StackTraceElement uncommonElement = throwable.getStackTrace()[1];

            boolean contains = false;
            for (StackTraceElement element : causeStackTrace) {
                if (element.equals(uncommonElement)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // Appended in StackTraceElement's own toString form, not the condensed form.
                stringBuilder.append(uncommonElement).append("\n");
            }
        }
    }

    /**
     * Produces "Class.method", then "(native)" for native frames and ":line" when the line is
     * known, e.g. "com.x.Foo.bar:42".
     */
    private String getCondensedString(StackTraceElement stackTraceElement) {
        StringBuilder builder = new StringBuilder(stackTraceElement.getClassName());
        builder.append('.').append(stackTraceElement.getMethodName());

        if (stackTraceElement.isNativeMethod()) {
            builder.append("(native)");
        }

        // only append known line numbers
        if (stackTraceElement.getLineNumber() > 0) {
            builder.append(':').append(stackTraceElement.getLineNumber());
        }
        return builder.toString();
    }

    public void threadRequestHashedUserId() {
        // Starts a new plain thread on every call, outside the tracker's executor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkRequestHashedUserId();
            }
        }).start();
    }

    /**
     * Needs a stored refresh token; maps the stored brand to a service id resource, logs in with
     * the mobile token credentials and, on LOGGED_IN, reads details.hashedUasAccountId from the
     * JSON at the returned base URI and stores it. Every exception, the brand check included, is
     * only logged at debug level.
     */
    private void checkRequestHashedUserId() {
        try {
            String ltsToken = messengerSettings.getRefreshToken();

            if (ltsToken == null) {
                LogUtils.d(LOGTAG, "No token available yet, won't try to get hid for Brain now");
            } else {
                Brand brandStored = Brand.fromBackendValue(messengerSettings.getBrand());

                String uasURL = context.getString(R.string.uas_server_url);
                if (uasURL == null) {
                    throw new RuntimeException("UAS server config missing");
                }

                // Zero marks "no resource", so a brand matching none of the three branches fails
                // the check below.
                int resService = 0;
                if (brandStored == Brand.GMX) {
                    resService = R.string.uas_service_id_gmx;
                } else if (brandStored == Brand.WEB_DE) {
                    resService = R.string.uas_service_id_webde;
                } else if (brandStored == Brand.MAIL_COM) {
                    resService = R.string.uas_service_id_mailcom;
                }
                if (resService == 0) {
                    throw new IllegalArgumentException("Illegal brand: " + brandStored);
                }

                String serviceID = context.getString(resService);
                String credentials = AndroidRegistrationManager.URN_PASSWORD_MOBILE_TOKEN + ltsToken;

                LoginLogic loginLogic = new LoginLogic(context, uasURL, serviceID, credentials);

                LoginLogic.LoginResponseResult loginResponseResult = loginLogic.doLogin();

                if (loginResponseResult.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_IN) {
                    PersonalAgentContext pac = loginLogic.getPacs();
                    String mobsiBaseURI = pac.getMobsiBaseURI();

                    JSONObject jObject = Utils.readJsonObject(mobsiBaseURI);
                    JSONObject jObjectDetails = jObject.getJSONObject("details");
                    String hashedUasAccountId = jObjectDetails.getString("hashedUasAccountId");
                    messengerSettings.setHashedUasId(hashedUasAccountId);

                } else {
                    LogUtils.w(LOGTAG, "Could not get hid info");
                }
            }
        } catch (Exception ex) {
            LogUtils.d(LOGTAG, "Could not request hid", ex);
        }
    }

    /**
     * Worker that takes URIs from the queue and tries to send them to the brain server.
     */
    protected class BrainWorkerRunnable implements Runnable {
        /**
         * Zero means the network allows sending now; offline waits 60,000 ms and roaming waits
         * 1,800,000 ms before the next check.
         */
        private final long NETWORK_OK_NOSLEEP = 0;

        private final long SLEEP_ON_NO_CONNECTION = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
        private final long SLEEP_ON_ROAMING = TimeUnit.MILLISECONDS.convert(30 * 60, TimeUnit.SECONDS);

        private BackgroundManager backgroundManager;
        private Context context;
        final BlockingQueue<URI> workQueue;
        private final BrainHttp brainHttp;

        /**
         * Keeps its own references but shares the tracker's queue and calls the tracker's
         * saveUrls, addToQueue and checkStartWorker.
         */
        BrainWorkerRunnable(Context context, BackgroundManager backgroundManager,
                BlockingQueue<URI> workQueue, BrainHttp brainHttp) {
            this.backgroundManager = backgroundManager;
            this.context = context;
            this.workQueue = workQueue;
            this.brainHttp = brainHttp;
        }

        /**
         * Sends the HTTP GET requests to the server.
         */
        public void run() {
            try {
                // Loops until the queue is empty; when the network does not allow sending it
                // sleeps and checks again. In background the queue is first saved to settings,
                // which empties it, so the loop ends after that sleep.
                while (!workQueue.isEmpty()) {
                    try {
                        long sleep = calcSleepTimeDependingOnNetworkState();

                        if (sleep != NETWORK_OK_NOSLEEP) {
                            if (backgroundManager.isBackground()) {
                                // cannot send now, save tracking urls
                                saveUrls();
                            }

                            Thread.sleep(sleep);
                        } else {
                            sendQueue();
                        }
                    } catch (InterruptedException e) {
                        LogUtils.d(LOGTAG, "Interrupted");
                        // Restores the interrupt flag and leaves; the finally block still clears
                        // workerActive, but the restart check after it is skipped.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (RuntimeException e) {
                        LogUtils.w(LOGTAG, "1&1 Tracking failed ", e);
                        // A runtime failure drops every queued URL, not only the one being sent.
                        workQueue.clear();
                    } catch (OutOfMemoryError e) {
                        // drop the queued urls to free memory
                        LogUtils.w(LOGTAG, "1&1 Tracking failed - out of memory. Cleaning queue to conserve memory. You should still stop the application asap. ", e);
                        workQueue.clear();
                    }
                }
            } finally {
                // Cleared on every exit; if it stayed true, checkStartWorker could never schedule
                // another worker.
                workerActive.set(false);
            }
            // An enqueue after the last empty check may have seen the flag still set.
            if (!workQueue.isEmpty()) {
                checkStartWorker();
            }
        }

        /**
         * Offline is checked first, so a device that is offline and roaming waits the shorter 60
         * seconds.
         */
        long calcSleepTimeDependingOnNetworkState() {
            long ret = NETWORK_OK_NOSLEEP;

            if (!Utils.isOnline(context)) {
                ret = SLEEP_ON_NO_CONNECTION;
            } else if (Utils.isRoaming(context)) {
                ret = SLEEP_ON_ROAMING;
            }

            return ret;
        }

        /**
         * Sends URLs one at a time in queue order. An IOException puts the URL back at the tail
         * and ends this pass, so run checks the network again before retrying. A RuntimeException
         * skips only that URL.
         */
        void sendQueue() {
            boolean success = true;
            do {
                URI callUri = workQueue.poll();
                if (callUri == null) {
                    // In a do-while, continue jumps to the loop condition, so a null poll on an
                    // empty queue ends the pass.
                    continue;
                }
                try {
                    // Uses the platform's http.agent system property, or "Android" when it is not
                    // set.
                    String userAgent = System.getProperty("http.agent", "Android");
                    brainHttp.callGet(callUri.toString(), userAgent);
                } catch (IOException e) {
                    LogUtils.w(LOGTAG, "1&1 Tracking failed, could not send url=" + callUri + " - " + e.getMessage());
                    // re-add failed call
                    addToQueue(workQueue, callUri);
                    success = false;
                    if (!Utils.isOnline(context) && backgroundManager.isBackground()) {
                        // no online connection, save for later send
                        saveUrls();
                    }
                } catch (RuntimeException e) {
                    LogUtils.e(LOGTAG, "1&1 Tracking failed, skipping url=" + callUri + " - " + e.getMessage());
                } catch (OutOfMemoryError e) {
                    workQueue.clear();
                    LogUtils.e(LOGTAG, "1&1 Tracking failed, OutOfMemoryError", e.getCause());
                }
            } while (!workQueue.isEmpty() && success);
        }
    }
}
