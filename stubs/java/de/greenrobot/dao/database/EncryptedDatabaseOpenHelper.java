// Stand-in for greenDAO 2's encryption flavour (de.greenrobot.dao.database), which no registry serves: an SQLCipher
// open helper (here the net.sqlcipher stand-in) whose callbacks receive greenDAO Databases.
package de.greenrobot.dao.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class EncryptedDatabaseOpenHelper extends SQLiteOpenHelper {

    public EncryptedDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                       boolean loadSQLCipherNativeLibs) {
        super(context, name, factory, version);
        if (loadSQLCipherNativeLibs) {
            SQLiteDatabase.loadLibs(context, new SQLiteDatabase.LibraryLoader() {
                @Override
                public void loadLibraries(String... libNames) {
                    for (String libName : libNames) {
                        System.loadLibrary(libName);
                    }
                }
            });
        }
    }

    public Database getEncryptedWritableDb(String password) {
        return new EncryptedDatabase(getWritableDatabase(password));
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        onCreate(new EncryptedDatabase(db));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(new EncryptedDatabase(db), oldVersion, newVersion);
    }

    public void onCreate(Database db) {
    }

    public void onUpgrade(Database db, int oldVersion, int newVersion) {
    }
}
