// Stand-in for greenDAO 2's encryption flavour (de.greenrobot.dao.database), which no registry serves: a compiled
// statement of a Database.
package de.greenrobot.dao.database;

public interface DatabaseStatement {

    void execute();

    long executeInsert();

    long simpleQueryForLong();

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    void clearBindings();

    void close();
}
