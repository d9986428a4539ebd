// Stand-in for greenDAO 2's encryption flavour (de.greenrobot.dao.database), which no registry serves: the database
// abstraction the DAOs run on.
package de.greenrobot.dao.database;

import android.database.Cursor;

public interface Database {

    Cursor rawQuery(String sql, String[] selectionArgs);

    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    DatabaseStatement compileStatement(String sql);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    boolean inTransaction();
}
