/*
 * Factory that builds a BrainTracker by pulling six dependencies from their providers and passing
 * them to LibModule.getBrainTracker. The context, background manager, settings, tracking info,
 * executor and clock are held as Providers and resolved only when get() runs, so creating the
 * factory triggers none of them. Each get() calls the module again and caches nothing, and a null
 * tracker from the module ends in a NullPointerException instead of being returned.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.analytics.BackgroundManager;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * The type of every field matches one parameter of getBrainTracker, so adding or reordering a
 * parameter there needs a matching field, constructor argument and create argument here.
 */
public final class LibModule_GetBrainTrackerFactory implements Factory<BrainTracker> {

    private final LibModule module;

    private final Provider<Context> contextProvider;

    private final Provider<BackgroundManager> backgroundManagerProvider;

    private final Provider<MessengerSettings> messengerSettingsProvider;

    private final Provider<TrackingInfo> trackingInfoProvider;

    private final Provider<ExecutorService> executorProvider;

    private final Provider<Clock> clockProvider;

    public LibModule_GetBrainTrackerFactory(
            final LibModule module,
            final Provider<Context> contextProvider,
            final Provider<BackgroundManager> backgroundManagerProvider,
            final Provider<MessengerSettings> messengerSettingsProvider,
            final Provider<TrackingInfo> trackingInfoProvider,
            final Provider<ExecutorService> executorProvider,
            final Provider<Clock> clockProvider) {
        // Each assert checks one argument for null only when assertions are enabled; with
        // assertions off, a null provider fails later with a NullPointerException in get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert backgroundManagerProvider != null;
        this.backgroundManagerProvider = backgroundManagerProvider;
        assert messengerSettingsProvider != null;
        this.messengerSettingsProvider = messengerSettingsProvider;
        assert trackingInfoProvider != null;
        this.trackingInfoProvider = trackingInfoProvider;
        assert executorProvider != null;
        this.executorProvider = executorProvider;
        assert clockProvider != null;
        this.clockProvider = clockProvider;
    }

    @Override
    public BrainTracker get() {
        // The providers are resolved in getBrainTracker's parameter order on every call, so two
        // get() calls ask each provider twice and build two trackers unless a caller caches the
        // result.
        BrainTracker provided =
                module.getBrainTracker(
                        contextProvider.get(),
                        backgroundManagerProvider.get(),
                        messengerSettingsProvider.get(),
                        trackingInfoProvider.get(),
                        executorProvider.get(),
                        clockProvider.get());
        // getBrainTracker is not marked @Nullable, so a null return is treated as a broken
        // contract and fails here rather than at the code that injected it.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Static entry point that takes the same seven arguments as the constructor and returns a new
     * factory each time it is called.
     */
    public static Factory<BrainTracker> create(
            final LibModule module,
            final Provider<Context> contextProvider,
            final Provider<BackgroundManager> backgroundManagerProvider,
            final Provider<MessengerSettings> messengerSettingsProvider,
            final Provider<TrackingInfo> trackingInfoProvider,
            final Provider<ExecutorService> executorProvider,
            final Provider<Clock> clockProvider) {
        return new LibModule_GetBrainTrackerFactory(module, contextProvider, backgroundManagerProvider, messengerSettingsProvider, trackingInfoProvider, executorProvider, clockProvider);
    }
}
