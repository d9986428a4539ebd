/*
 * Counts started activities to report app state changes to the injected Tracker under the app
 * states section. The counter is raised in onActivityStarted and lowered in onActivityStopped; the
 * foreground label is sent on the step from zero to one and the background label on the step back
 * to zero. The other lifecycle callbacks are empty.
 */
package com.meltarix.portal.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.meltarix.portal.injection.ComponentProvider;

import javax.inject.Inject;

/**
 * Registered with the application, it reports when the app comes to the foreground (its first
 * activity starts) and when it goes to the background (its last activity stops).
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Labels sent with the app states section for the two transitions.
     */
    static final String LABEL_FOREGROUND = "state=spring.FOREGROUND";
    static final String LABEL_BACKGROUND = "state=spring.BACKGROUND";

    @Inject
    Tracker trackerHelper;

    /**
     * Activities started but not yet stopped; shared by the two callbacks, which run on the main
     * thread.
     */
    private int startedActivities;

    /**
     * Injection in the constructor makes the tracker available before the first callback arrives.
     */
    public ActivityLifecycleTracker() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value: 0 becomes 1 and reports foreground. When activity
        // A opens B, B starts before A stops, so the count goes 1, 2, 1 and nothing is reported.
        if (startedActivities++ == 0) {
            trackerHelper.callTracker(TrackerSection.APP_STATES, LABEL_FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero if a stop arrives without a matching
        // counted start.
        if (startedActivities > 0 && --startedActivities == 0) {
            trackerHelper.callTracker(TrackerSection.APP_STATES, LABEL_BACKGROUND);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
