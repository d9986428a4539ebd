/*
 * Resolves display text for users and chats from the database. When the database has no value, it
 * falls back to a value given by the caller, or else to the localized R.string.unknown text. Each
 * public lookup has a one-argument form that passes no fallback.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;

import javax.inject.Inject;

public class DynamicDataProvider {

    private final Context context;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Inject
    public DynamicDataProvider(Context context, DatabaseConnection<CursorLoader, Cursor> databaseConnection) {
        this.context = context;
        this.databaseConnection = databaseConnection;
    }

    public String getUserName(String userId) {
        return getUserName(userId, null);
    }

    /**
     * A name from the database always wins. Only when it returns null is forcedValue used, e.g.
     * "+123" yields "+123", while null yields the unknown string.
     */
    public String getUserName(String userId, String forcedValue) {
        String name = databaseConnection.getUserName(userId);
        if (name == null) {
            name = getDefaultUserName(forcedValue);
        }
        return name;
    }

    private String getDefaultUserName(String forcedValue) {
        return forcedValue == null ? context.getString(R.string.unknown) : forcedValue;
    }

    public String getChatTitle(String peerId) {
        return getChatTitle(peerId, null);
    }

    /**
     * Same order as getUserName: the stored title for peerId, then forcedValue, then the unknown
     * string.
     */
    public String getChatTitle(String peerId, String forcedValue) {
        String title = databaseConnection.getChatTitle(peerId);
        if (title == null) {
            title = getDefaultChatTitle(forcedValue);
        }
        return title;
    }

    private String getDefaultChatTitle(String forcedValue) {
        return forcedValue == null ? context.getString(R.string.unknown) : forcedValue;
    }
}
