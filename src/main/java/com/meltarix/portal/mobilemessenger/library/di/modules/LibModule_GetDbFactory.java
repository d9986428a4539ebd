/*
 * Factory that builds a DatabaseConnection typed on CursorLoader and Cursor by passing a Context,
 * a DaoSession and a DataNotification to LibModule.getDb. The DataNotification is the same type
 * LibModule_GetDataNotificationFactory produces, and the resulting
 * DatabaseConnection<CursorLoader, Cursor> is the type the file exchange provider and use case
 * factories take as input. All three providers are resolved on every get(), and a null connection
 * is rejected.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetDbFactory implements Factory<DatabaseConnection<CursorLoader, Cursor>> {

    private final LibModule module;

    private final Provider<Context> contextProvider;

    private final Provider<DaoSession> daoSessionProvider;

    private final Provider<DataNotification> dataNotificationProvider;

    /**
     * Each provider is stored and only asked for its value in get(), so building this factory does
     * not open a DAO session or create a notification.
     */
    public LibModule_GetDbFactory(final LibModule module, final Provider<Context> contextProvider, final Provider<DaoSession> daoSessionProvider, Provider<DataNotification> dataNotificationProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
        assert dataNotificationProvider != null;
        this.dataNotificationProvider = dataNotificationProvider;
    }

    @Override
    public DatabaseConnection<CursorLoader, Cursor> get() {
        // The order of arguments must match getDb's parameters: context first, then DAO session,
        // then data notification.
        DatabaseConnection<CursorLoader, Cursor> provided = module.getDb(contextProvider.get(), daoSessionProvider.get(), dataNotificationProvider.get());
        // getDb is not marked @Nullable, so a null connection stops here with a
        // NullPointerException.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<DatabaseConnection<CursorLoader, Cursor>> create(final LibModule module, final Provider<Context> contextProvider, final Provider<DaoSession> daoSessionProvider, Provider<DataNotification> dataNotificationProvider) {
        return new LibModule_GetDbFactory(module, contextProvider, daoSessionProvider, dataNotificationProvider);
    }
}
