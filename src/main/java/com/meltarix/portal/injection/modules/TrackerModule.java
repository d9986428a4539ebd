/*
 * Supplies a MailTracker as the Tracker implementation, marked for singleton scope.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.tracking.MailTracker;
import com.meltarix.portal.tracking.Tracker;

import javax.inject.Singleton;

public class TrackerModule {

    @Singleton
    Tracker provideTrackerHelper() {
        return new MailTracker();
    }
}
