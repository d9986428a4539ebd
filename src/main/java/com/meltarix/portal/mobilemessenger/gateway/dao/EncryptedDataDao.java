/*
 * Maps EncryptedData objects to rows of the ENCRYPTED_DATA table, which has an autoincrement long
 * key and four nullable BLOB columns. The base AbstractDao calls bindValues to fill insert and
 * update statements, readKey and the readEntity overloads to turn cursor rows back into objects,
 * and updateKeyAfterInsert to copy the new row id into the entity. Column positions are shared by
 * Properties, the CREATE statement, the binding indices and the cursor offsets, so they must
 * change together.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.EncryptedData;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ENCRYPTED_DATA".
*/
public class EncryptedDataDao extends AbstractDao<EncryptedData, Long> {

    public static final String TABLENAME = "ENCRYPTED_DATA";

    /**
     * Properties of entity EncryptedData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the zero-based cursor column; the matching statement parameter in
         * bindValues is the ordinal plus one, e.g. Mac with ordinal 4 binds at index 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property KeyblockId = new Property(1, byte[].class, "keyblockId", false, "KEYBLOCK_ID");
        public final static Property Iv = new Property(2, byte[].class, "iv", false, "IV");
        public final static Property Ciphertext = new Property(3, byte[].class, "ciphertext", false, "CIPHERTEXT");
        public final static Property Mac = new Property(4, byte[].class, "mac", false, "MAC");
    }

    public EncryptedDataDao(DaoConfig config) {
        super(config);
    }

    public EncryptedDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true, an existing ENCRYPTED_DATA table is left untouched instead of the
        // statement failing.
        db.execSQL("CREATE TABLE " + constraint + "\"ENCRYPTED_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEYBLOCK_ID\" BLOB," + // 1: keyblockId
                "\"IV\" BLOB," + // 2: iv
                "\"CIPHERTEXT\" BLOB," + // 3: ciphertext
                "\"MAC\" BLOB);"); // 4: mac
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ENCRYPTED_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, EncryptedData entity) {
        // Clearing first makes any parameter skipped below for a null field go in as NULL, instead
        // of a value bound earlier to the same statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the key NULL, so SQLite assigns the next AUTOINCREMENT value, which
        // updateKeyAfterInsert then stores back in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        byte[] keyblockId = entity.getKeyblockId();
        if (keyblockId != null) {
            stmt.bindBlob(2, keyblockId);
        }

        byte[] iv = entity.getIv();
        if (iv != null) {
            stmt.bindBlob(3, iv);
        }

        byte[] ciphertext = entity.getCiphertext();
        if (ciphertext != null) {
            stmt.bindBlob(4, ciphertext);
        }

        byte[] mac = entity.getMac();
        if (mac != null) {
            stmt.bindBlob(5, mac);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public EncryptedData readEntity(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor; with offset 0 the iv comes from
        // column 2, and with offset 3 from column 5. NULL columns become null fields.
        EncryptedData entity = new EncryptedData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // keyblockId
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // iv
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // ciphertext
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4) // mac
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EncryptedData entity, int offset) {
        // Overwrites every field of the given entity, id included, from the cursor row, using the
        // same column mapping as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKeyblockId(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setIv(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setCiphertext(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setMac(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
     }

    @Override
    protected Long updateKeyAfterInsert(EncryptedData entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(EncryptedData entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
