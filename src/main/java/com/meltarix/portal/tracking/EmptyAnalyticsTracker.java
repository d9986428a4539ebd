/*
 * AnalyticsTracker that does nothing: it ignores screen names, sends nothing and answers every
 * event factory with the same empty map.
 */
package com.meltarix.portal.tracking;

import java.util.Collections;
import java.util.Map;

public class EmptyAnalyticsTracker implements AnalyticsTracker {

    /**
     * Collections.emptyMap is immutable, so a caller that adds parameters to a returned event gets
     * UnsupportedOperationException.
     */
    private Map<String, String> emptyMap = Collections.emptyMap();

    @Override
    public void setScreenName(final String fragmentName) {

    }

    @Override
    public void send(final Map<String, String> parameters) {

    }

    @Override
    public Map<String, String> createScreenEvent() {
        return emptyMap;
    }

    @Override
    public Map<String, String> createEvent(final String category, final String eventName) {
        return emptyMap;
    }

    @Override
    public Map<String, String> createEvent(final String category, final String eventName, final String brainEventName) {
        return emptyMap;
    }

    /**
     * Returning false lets MailTracker.submitToAnalytics skip building events altogether.
     */
    @Override
    public boolean isRequired() {
        return false;
    }
}
