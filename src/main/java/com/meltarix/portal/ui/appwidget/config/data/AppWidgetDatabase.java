/*
 * SQLite store for widget settings, with one row per widget id in the appWidget table. Saves turn
 * an AppWidgetConfiguration into ContentValues with MicroOrm and replace any row that has the same
 * id. Loads map the first matching row back into an object, and deletes remove the row by id.
 * Failures to open the database are logged and the call does nothing; a failed load returns null.
 */
package com.meltarix.portal.ui.appwidget.config.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltarix.portal.android.lib.util.Io;

import org.chalup.microorm.MicroOrm;

import timber.log.Timber;

public class AppWidgetDatabase extends SQLiteOpenHelper {

    public static final class Contract {
        public static final String TABLE_NAME = "appWidget";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_ACCOUNT_ID = "accountId";
        public static final String COLUMN_FOLDER_ID = "folderId";
        public static final String COLUMN_IS_COMPACT = "compact";
        private Contract() {}
    }

    private static final String DB_NAME = "app_widget.db";
    private static final int DB_VERSION = 3;

    /**
     * Because "_id" is unique with ON CONFLICT REPLACE, a second row with the same widget id
     * replaces the first instead of failing. accountId must be non-null, while folderId and
     * compact may be null.
     */
    private static final String CREATE_APP_WIDGET_TABLE =
            "create table " + Contract.TABLE_NAME + " (" +
                    Contract.COLUMN_ID + " INTEGER, " +
                    Contract.COLUMN_ACCOUNT_ID + " INTEGER not null, " +
                    Contract.COLUMN_FOLDER_ID + " INTEGER, " +
                    Contract.COLUMN_IS_COMPACT + " INTEGER, " +
                    "unique(" + Contract.COLUMN_ID + ") ON CONFLICT REPLACE);";

    private MicroOrm microOrm = new MicroOrm();

    public AppWidgetDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void saveAppWidgetConfiguration(AppWidgetConfiguration appWidgetConfiguration) {
        SQLiteDatabase database = getWritableDatabase();
        if (database == null) {
            Timber.d("Could not open SQLiteDatabase for write operation");
        } else {
            ContentValues values = microOrm.toContentValues(appWidgetConfiguration);
            try {
                // CONFLICT_REPLACE gives upsert behaviour. For example, saving (id 5, account 2)
                // and then (id 5, account 3) leaves one row with account 3.
                database.insertWithOnConflict(Contract.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                // Insert errors are logged and swallowed, so the caller gets no signal that the
                // save failed.
                Timber.i(e, "Could not insert new row into " + Contract.TABLE_NAME + " database");
            }
        }
    }

    public void deleteAppWidgetConfiguration(int appWidgetId) {
        SQLiteDatabase database = getWritableDatabase();
        if (database == null) {
            Timber.d("Could not open SQliteDatabase for write operation");
        } else {
            String[] selectionArgs = {String.valueOf(appWidgetId)};
            // Deleting an id that has no row simply removes nothing.
            database.delete(Contract.TABLE_NAME, Contract.COLUMN_ID + " = ?", selectionArgs);
        }
    }

    public AppWidgetConfiguration getAppWidgetConfiguration(int appId) {
        AppWidgetConfiguration configuration = null;
        SQLiteDatabase database = getReadableDatabase();
        if (database == null) {
            Timber.d("Could not open SQLiteDatabase for read operation");
        } else {
            Cursor cursor = null;
            try {
                String[] selectionArgs = {String.valueOf(appId)};
                cursor = database.query(Contract.TABLE_NAME, null, Contract.COLUMN_ID + " = ?", selectionArgs,
                        null, null, null);
                // Only the first row is used. Since "_id" is unique there is at most one, and an
                // empty result leaves configuration null.
                if (cursor != null && cursor.moveToFirst()) {
                    configuration = microOrm.fromCursor(cursor, AppWidgetConfiguration.class);
                }
            } finally {
                // Runs even when the query throws, so the cursor is always closed; closeQuietly is
                // given null when the query never returned.
                Io.closeQuietly(cursor);
            }
        }
        return configuration;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_APP_WIDGET_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version bump drops the table and recreates it empty, so all saved widget settings
        // are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + Contract.TABLE_NAME);
        onCreate(db);
    }
}
