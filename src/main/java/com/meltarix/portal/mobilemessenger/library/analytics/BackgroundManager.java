/*
 * Counts started activities through the lifecycle callbacks it registers in its constructor, and
 * tells its listeners when the app switches between foreground and background. The start and stop
 * hooks update the count and a configuration-change flag under this object's lock, then call the
 * listeners after leaving it.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the background, i.e. none of its activities is started, and notifies
 * listeners when that changes. An activity recreated for a configuration change does not count as
 * leaving.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;
    /**
     * Set when an activity stops because it is being recreated; the next start clears it instead
     * of reporting a move to the foreground.
     */
    private boolean changingConfigurations;

    public BackgroundManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final boolean becameForeground;
        synchronized (this) {
            startedActivities++;
            // Example: a rotation stops the only activity with isChangingConfigurations true, so
            // the count goes from 1 to 0 with no background event, and the restart takes it from 0
            // to 1 with no foreground event.
            becameForeground = startedActivities == 1 && !changingConfigurations;
            changingConfigurations = false;
        }
        if (becameForeground) {
            // Iterates a snapshot of the copy-on-write list, so listeners added or removed during
            // a callback do not cause a ConcurrentModificationException.
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        final boolean becameBackground;
        synchronized (this) {
            // Clamped at zero so that a stop with no counted start, such as for an activity
            // started before this object registered, cannot make the count negative.
            startedActivities = Math.max(0, startedActivities - 1);
            changingConfigurations = activity.isChangingConfigurations();
            becameBackground = startedActivities == 0 && !changingConfigurations;
        }
        if (becameBackground) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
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
