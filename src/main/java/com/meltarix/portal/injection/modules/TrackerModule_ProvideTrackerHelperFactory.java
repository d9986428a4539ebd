/*
 * Supplies the Tracker that TrackerModule's provideTrackerHelper returns, on every get, and fails
 * with NullPointerException if that method returns null.
 */
package com.meltarix.portal.injection.modules;

import com.meltarix.portal.tracking.Tracker;

import dagger.internal.Factory;

public final class TrackerModule_ProvideTrackerHelperFactory implements Factory<Tracker> {

    private final TrackerModule module;

    public TrackerModule_ProvideTrackerHelperFactory(final TrackerModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Tracker get() {
        // Whether one Tracker is shared depends on provideTrackerHelper, since this factory stores
        // nothing between calls.
        Tracker provided = module.provideTrackerHelper();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Tracker> create(final TrackerModule module) {
        return new TrackerModule_ProvideTrackerHelperFactory(module);
    }
}
