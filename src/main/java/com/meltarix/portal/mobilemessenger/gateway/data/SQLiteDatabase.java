package com.meltarix.portal.mobilemessenger.gateway.data;

import android.database.Cursor;

import de.greenrobot.dao.database.EncryptedDatabase;

/**
 * The messenger database as the DAOs, the loaders and DataManager use it: a greenDAO Database that
 * also answers table queries.
 */
public interface SQLiteDatabase extends de.greenrobot.dao.database.Database {

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                 String having, String orderBy);

    /**
     * The SQLCipher database opened with the local storage key.
     */
    class Encrypted extends EncryptedDatabase implements SQLiteDatabase {

        public Encrypted(net.sqlcipher.database.SQLiteDatabase db) {
            super(db);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy) {
            return getSQLiteDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
    }
}
