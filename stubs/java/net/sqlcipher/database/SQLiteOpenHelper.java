// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: SQLCipher's native library cannot load
// on this host, so this opens the file with the platform's android.database.sqlite.SQLiteOpenHelper, unencrypted. The
// file keeps a hash of the key it was made with (as its application_id), and another key is refused as SQLCipher does.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;
    private String password;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                final int keyId = password.hashCode();
                final long madeWith = android.database.DatabaseUtils.longForQuery(db, "PRAGMA application_id", null);
                if (madeWith == 0) {
                    db.execSQL("PRAGMA application_id = " + keyId);
                } else if (madeWith != keyId) {
                    throw new SQLiteException("file is encrypted or is not a database", null);
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    /** The password is checked against the one the file was made with; the platform database is not encrypted. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        this.password = password;
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        this.password = password;
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
        wrapped = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
