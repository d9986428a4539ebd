/*
 * Hands out one shared Tracker: the first getTrackerInstance call builds the holder, whose
 * constructor has the application component inject mailTracker, and later calls return that same
 * field.
 */
package com.meltarix.portal.tracking;

import com.meltarix.portal.injection.ComponentProvider;

import javax.inject.Inject;

public class TrackerSingleton {

    static TrackerSingleton mailTrackerSingleton = null;

    @Inject
    Tracker mailTracker;


    public static Tracker getTrackerInstance() {
        if (mailTrackerSingleton == null) {
            mailTrackerSingleton = new TrackerSingleton();
        }
        return mailTrackerSingleton.mailTracker;
    }

    private TrackerSingleton() {
        ComponentProvider.getApplicationComponent().inject(this);
    }
}
