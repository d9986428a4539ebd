/*
 * Fans each analytics call out through static methods to every registered AnalyticsTracker. A
 * tracker is added directly or as a provider. Each tracking call first drains the provider queue
 * into the tracker list, and then forwards to every tracker in list order. When no tracker is
 * registered, the call is only logged at info level.
 */
package com.meltarix.portal.mobilemessenger.gateway;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Provider;

public class AnalyticsTrackerInstance {
    protected final static Logger LOG = Logger.getLogger("Analytics");

    /**
     * With a copy-on-write list, forwarding iterates over a snapshot and is not disturbed by a
     * concurrent addInstance.
     */
    static List<AnalyticsTracker> instanceList = new CopyOnWriteArrayList<>();
    static Queue<Provider<AnalyticsTracker>> lazyInstanceProviders = new ConcurrentLinkedQueue<>();

    public static void addInstance(AnalyticsTracker tracker) {
        instanceList.add(tracker);
    }

    public static void addLazyInstanceProvider(Provider<AnalyticsTracker> tracker) {
        lazyInstanceProviders.add(tracker);
    }

    /**
     * Sends with category "event"; trackPI below sends with category "pi" and the screen name as
     * the event.
     */
    public static void trackEvent(String event) {
        trackEvent("event", event);
    }

    public static void trackPI(String screenName) {
        trackEvent("pi", screenName);
    }

    public static void trackEvent(String category, String event) {
        checkLazyInstanceProviders();
        if (instanceList.size() == 0) {
            LOG.info("No tracker for event: " + category + "." + event);
        }
        for (AnalyticsTracker tracker : instanceList) {
            tracker.trackEvent(category, event);
        }
    }

    /**
     * Synchronized so only one thread drains at a time. Each provider's get is called once, when
     * its entry is polled, and the tracker it returns is kept for all later calls. If get throws,
     * that provider has already been removed and the exception reaches the tracking caller.
     */
    private static synchronized void checkLazyInstanceProviders() {
        while (!lazyInstanceProviders.isEmpty()) {
            Provider<AnalyticsTracker> trackerProvider = lazyInstanceProviders.poll();
            if (trackerProvider != null) {
                instanceList.add(trackerProvider.get());
            }
        }
    }

    public static void trackEvent(String category, String event, String label, String value, String... additionalLabels) {
        checkLazyInstanceProviders();
        if (instanceList.size() == 0) {
            LOG.info("No tracker for event: " + category + "." + event + " with " + label + "=" + value + ", additional: " + Arrays.toString(additionalLabels));
        }
        for (AnalyticsTracker tracker : instanceList) {
            tracker.trackEvent(category, event, label, value, additionalLabels);
        }
    }

    public static void trackException(Throwable e) {
        checkLazyInstanceProviders();
        if(instanceList.size() == 0) {
            LOG.log(Level.INFO, "No tracker for exception:", e);
        }
        for (AnalyticsTracker tracker : instanceList) {
            tracker.trackException(e);
        }
    }

}
