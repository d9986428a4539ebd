/*
 * Receives analytics: plain events, events with label, value and extra labels, and exceptions.
 */
package com.meltarix.portal.mobilemessenger.gateway;

public interface AnalyticsTracker {
    void trackEvent(String category, String action);
    void trackEvent(String category, String action, String label, String value, String... additionalLabels);
    void trackException(Throwable e);
}
