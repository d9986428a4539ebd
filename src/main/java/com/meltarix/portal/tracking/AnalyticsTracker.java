package com.meltarix.portal.tracking;

import java.util.Map;

/**
 * A screen and event analytics service. Events are built as parameter maps and then sent.
 */
public interface AnalyticsTracker {

    void setScreenName(String screenName);

    void send(Map<String, String> parameters);

    Map<String, String> createScreenEvent();

    Map<String, String> createEvent(String category, String eventName);

    Map<String, String> createEvent(String category, String eventName, String brainEventName);

    /**
     * Whether events should be built and sent at all.
     */
    boolean isRequired();
}
