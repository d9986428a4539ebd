/*
 * SQLite store for native message ads, with one row per ad and account. Each row keeps the ad's
 * server JSON next to the HTML, read, deleted and last-tracked state in their own columns, because
 * those fields are left out of the JSON; fromCursor merges both parts back into one object. The
 * single process-wide helper comes from getInstance, and all writes are inserts, deletes or
 * single-column updates.
 */
package com.meltarix.portal.ads.nma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltarix.portal.android.lib.util.Io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps the native message ads of each account with their local state: read, deleted and when the
 * display was last tracked.
 */
public class NativeMessageAdsDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "native_message_ads.db";
    /**
     * Raising the version runs onUpgrade, which drops the table and so loses every stored ad
     * together with its local state.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "nma";

    private static NativeMessageAdsDatabase instance;

    /**
     * Ignores unknown properties, so stored JSON holding fields the class lacks still deserialises
     * instead of failing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private NativeMessageAdsDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized NativeMessageAdsDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the shared helper does not hold on to the caller's
            // context.
            instance = new NativeMessageAdsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint on uuid, so adding the same ad twice creates two rows.
        db.execSQL("CREATE TABLE nma (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uuid TEXT, uuid TEXT, "
                + "json TEXT, html TEXT, read INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
                + "last_tracked INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS nma");
        onCreate(db);
    }

    public void addNMA(NativeMessageAdResponse nma, String accountUuid) {
        ContentValues values = new ContentValues();
        values.put("account_uuid", accountUuid);
        values.put("uuid", nma.getUuid());
        try {
            // If serialisation fails, the ad is logged and not inserted at all.
            values.put("json", objectMapper.writeValueAsString(nma));
        } catch (IOException e) {
            Timber.e(e, "Could not store NMA %s", nma.getUuid());
            return;
        }
        values.put("html", nma.getHtmlContent());
        // Booleans are bound as 1 and 0, which matches the == 1 checks in fromCursor.
        values.put("read", nma.isRead());
        values.put("deleted", nma.isDeleted());
        values.put("last_tracked", nma.getLastTracked());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Without includeInvalid, deleted and expired ads are left out.
     */
    public List<NativeMessageAdResponse> getMessagesByAccountUuid(String accountUuid, boolean includeInvalid) {
        List<NativeMessageAdResponse> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, "account_uuid=?", new String[] { accountUuid },
                null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                NativeMessageAdResponse nma = fromCursor(cursor);
                // Rows whose JSON can't be parsed come back as null and are skipped.
                if (nma == null) {
                    continue;
                }
                // Example: validUntil -1 never expires, while 0 is above -1 and before now, so it
                // counts as expired.
                boolean expired = nma.getValidUntil() > -1 && nma.getValidUntil() < System.currentTimeMillis();
                if (includeInvalid || (!nma.isDeleted() && !expired)) {
                    result.add(nma);
                }
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns null when no ad has this uuid.
     */
    public NativeMessageAdResponse getNMAMessageByUuid(String uuid) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, "uuid=?", new String[] { uuid }, null, null, "_id");
        try {
            // Returns only the first row by _id, whichever account it belongs to; a row with
            // unreadable JSON also yields null.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    public void markAsRead(String uuid) {
        // Matches on uuid alone, so every account's row for that ad is updated; markAsTracked
        // works the same way, while markAsDeleted is limited to one account.
        update("uuid=?", new String[] { uuid }, "read", 1);
    }

    public void markAsDeleted(String accountUuid, String uuid) {
        update("account_uuid=? AND uuid=?", new String[] { accountUuid, uuid }, "deleted", 1);
    }

    public void markAsTracked(String uuid, long lastTracked) {
        update("uuid=?", new String[] { uuid }, "last_tracked", lastTracked);
    }

    public void deleteAllMessages() {
        // Removes the rows of every account, unlike deleteAllMessagesForAccount.
        getWritableDatabase().delete(TABLE, null, null);
    }

    public void deleteAllMessagesForAccount(String accountUuid) {
        getWritableDatabase().delete(TABLE, "account_uuid=?", new String[] { accountUuid });
    }

    private void update(String selection, String[] args, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, selection, args);
    }

    private NativeMessageAdResponse fromCursor(Cursor cursor) {
        try {
            // The JSON holds only the server fields; the four lines after it restore the local
            // state from its own columns.
            NativeMessageAdResponse nma = objectMapper.readValue(cursor.getString(cursor.getColumnIndex("json")),
                    NativeMessageAdResponse.class);
            nma.setHtmlContent(cursor.getString(cursor.getColumnIndex("html")));
            nma.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
            nma.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
            nma.setLastTracked(cursor.getLong(cursor.getColumnIndex("last_tracked")));
            return nma;
        } catch (IOException e) {
            Timber.e(e, "Could not read stored NMA");
            return null;
        }
    }
}
