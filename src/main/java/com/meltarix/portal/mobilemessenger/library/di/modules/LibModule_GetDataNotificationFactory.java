/*
 * Factory that builds a DataNotification by passing a Context and an EventBus, both taken from
 * providers, to LibModule.getDataNotification. Each get() resolves both providers and calls the
 * module again, and a null result ends in a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class LibModule_GetDataNotificationFactory implements Factory<DataNotification> {

    private final LibModule module;

    private final Provider<Context> contextProvider;

    private final Provider<EventBus> eventBusProvider;

    /**
     * None of the arguments may be null; the asserts catch a null only when assertions are
     * enabled.
     */
    public LibModule_GetDataNotificationFactory(final LibModule module, final Provider<Context> contextProvider, final Provider<EventBus> eventBusProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    @Override
    public DataNotification get() {
        // The EventBus instance passed here decides which bus the notification object is tied to.
        DataNotification provided = module.getDataNotification(contextProvider.get(), eventBusProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<DataNotification> create(final LibModule module, final Provider<Context> contextProvider, final Provider<EventBus> eventBusProvider) {
        return new LibModule_GetDataNotificationFactory(module, contextProvider, eventBusProvider);
    }
}
