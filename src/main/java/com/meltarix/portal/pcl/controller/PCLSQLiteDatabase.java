/*
 * Stores product communication messages in a local SQLite table and implements PCLDatabase on top
 * of it. MicroOrm turns a message into column values when saving and turns a row back into a
 * message when reading. Update and delete calls find a row by its id column. getMessageToDisplay
 * picks the single message that is valid at a given time and has not been shown yet. Changing the
 * schema version drops and rebuilds the table, so every stored message is lost.
 */
package com.meltarix.portal.pcl.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

import org.chalup.microorm.MicroOrm;

import java.util.Locale;

import timber.log.Timber;

public class PCLSQLiteDatabase extends SQLiteOpenHelper implements PCLDatabase {

    private static final String DB_NAME = "product_communication_layer";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table with all
     * its rows.
     */
    private static final int DB_VERSION = 2;

    /**
     * Maps between ProductCommunicationMessage objects and ContentValues or Cursor rows, both for
     * saving and for reading.
     */
    private final MicroOrm microOrm;

    public PCLSQLiteDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        this.microOrm = new MicroOrm();
    }

    @Override
    public void saveMessage(ProductCommunicationMessage message) {
        final SQLiteDatabase db = getWritableDatabase();
        // Each write method logs and returns without doing anything when no writable database is
        // available.
        if (db == null) {
            Timber.d("Could not open SQliteDatabase for write operation");
            return;
        }

        ContentValues contentValues = microOrm.toContentValues(message);

        // Insert new row into database
        try {
            // The table declares unique(_id) ON CONFLICT REPLACE, so inserting an id that already
            // exists replaces the whole old row with the new values instead of throwing.
            db.insertOrThrow(Contract.TABLE_NAME, null, contentValues);
        } catch (Exception ex) {
            // Insert failures are logged and swallowed, so callers cannot tell whether the row was
            // stored.
            Timber.i(ex, "Could not insert new row into pcl database");
        }
    }

    @Override
    public void deleteMessage(ProductCommunicationMessage message) {
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            Timber.d("Could not open SQliteDatabase for write operation");
            return;
        }

        String whereClause = Contract.COLUMN_ID + " = ?";

        // Deletes by id only; when no row has that id, nothing changes.
        db.delete(Contract.TABLE_NAME, whereClause, new String[]{message.getId()});
    }

    @Override
    public void updateUserAction(ProductCommunicationMessage message, String action) {
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            Timber.d("Could not open SQliteDatabase for write operation");
            return;
        }

        ContentValues values = new ContentValues();
        // Only the userAction column is written, and the other columns of the row keep their
        // values.
        values.put(Contract.COLUMN_USERACTION, action);

        String whereClause = Contract.COLUMN_ID + " = ?";

        db.update(Contract.TABLE_NAME, values, whereClause, new String[]{message.getId()});
    }

    @Override
    public void updateShownAt(ProductCommunicationMessage message, long timestamp) {
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            Timber.d("Could not open SQliteDatabase for write operation");
            return;
        }

        ContentValues values = new ContentValues();
        // A value above zero marks the message as shown, which takes it out of getMessageToDisplay
        // results because they require shownAt <= 0.
        values.put(Contract.COLUMN_SHOWNAT, timestamp);

        String whereClause = Contract.COLUMN_ID + " = ?";

        db.update(Contract.TABLE_NAME, values, whereClause, new String[]{message.getId()});
    }

    @Override
    public ProductCommunicationMessage getMessageToDisplay(long timestamp) {
        final SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            Timber.d("Could not open SQliteDatabase for read operation");
            return null;
        }
        // BETWEEN includes both ends. For example, timestamp 150 matches a row with validFrom 100,
        // validUntil 150 and shownAt 0. A row with a NULL shownAt does not match, because a
        // comparison with NULL is not true.
        String selection = "? BETWEEN %1$s AND %2$s AND %3$s <= 0";
        String selectionFinal = String.format(Locale.US, selection,
                Contract.COLUMN_VALIDFROM, Contract.COLUMN_VALIDUNTIL, Contract.COLUMN_SHOWNAT);

        String[] selectionArgs = {String.valueOf(timestamp)};

        // Sorting by validFrom ascending with a limit of "1" returns the earliest-starting message
        // that is currently valid and not yet shown.
        Cursor cursor = db.query(Contract.TABLE_NAME, null,
                selectionFinal, selectionArgs, null, null, "validFrom ASC", "1");
        if (cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    return microOrm.fromCursor(cursor, ProductCommunicationMessage.class);
                }

            } finally {
                // Runs even when the row is returned from inside the try, so the cursor is always
                // closed.
                Io.closeQuietly(cursor);
            }
        }

        return null;

    }

    @Override
    public ProductCommunicationMessage getMessage(String id) {
        final SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            Timber.d("Could not open SQliteDatabase for read operation");
            return null;
        }

        String selection = Contract.COLUMN_ID + " = ?";
        String[] selectionArgs = {id};

        // Ids are unique in the table, so this returns at most one row, and the ordering has no
        // effect.
        Cursor cursor = db.query(Contract.TABLE_NAME, null,
                selection, selectionArgs, null, null, "validFrom ASC");
        if (cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    return microOrm.fromCursor(cursor, ProductCommunicationMessage.class);
                }

            } finally {
                Io.closeQuietly(cursor);
            }
        }

        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PCL_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers and simply rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + Contract.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Holds the table and column names used by the schema and by the queries above.
     */
    public static final class Contract {

        public static final String TABLE_NAME = "pcl";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_VALIDFROM = "validFrom";
        public static final String COLUMN_VALIDUNTIL = "validUntil";
        public static final String COLUMN_ACTION = "action";
        public static final String COLUMN_ACTIONTEXT = "actionText";
        public static final String COLUMN_HEADLINETEXT = "headline";
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_SHOWNAT = "shownAt";
        public static final String COLUMN_USERACTION = "userAction";

        private Contract() {
        }

    }

    /**
     * The _id column is text and must not be null. Its unique constraint with ON CONFLICT REPLACE
     * is what makes saveMessage behave as an insert-or-replace.
     */
    private static final String CREATE_PCL_TABLE = "create table " + Contract.TABLE_NAME
            + " (" + Contract.COLUMN_ID + " text not null, "
            + Contract.COLUMN_TYPE + " integer, "
            + Contract.COLUMN_VALIDFROM + " INTEGER, "
            + Contract.COLUMN_VALIDUNTIL + " INTEGER, "
            + Contract.COLUMN_ACTION + " text, "
            + Contract.COLUMN_ACTIONTEXT + " text, "
            + Contract.COLUMN_HEADLINETEXT + " text, "
            + Contract.COLUMN_TEXT + " text, "
            + Contract.COLUMN_IMAGE + " text, "
            + Contract.COLUMN_SHOWNAT + " INTEGER, "
            + Contract.COLUMN_USERACTION + " text,"
            + "unique(" + Contract.COLUMN_ID + ") ON CONFLICT REPLACE);";
}
