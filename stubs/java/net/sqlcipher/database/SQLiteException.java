// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (SQLCipher's native library cannot load on
// this host; see SQLiteDatabase here).
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
