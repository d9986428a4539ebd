/*
 * Maps KeyblockKey objects to rows of the KEYBLOCK_KEY table, which holds an INTEGER row id and
 * six BLOB columns, for the greenDAO AbstractDao base class. createTable and dropTable issue the
 * table's DDL. The base class then calls bindValues to fill insert and update statements, and
 * readEntity and readKey to turn cursor rows back into objects. After an insert it calls
 * updateKeyAfterInsert to store the new row id on the entity. Four things must line up: the column
 * order in the DDL, the Property ordinals, the bind indices and the cursor offsets, so adding or
 * moving a column means changing all four.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.KeyblockKey;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "KEYBLOCK_KEY".
*/
public class KeyblockKeyDao extends AbstractDao<KeyblockKey, Long> {

    public static final String TABLENAME = "KEYBLOCK_KEY";

    /**
     * Properties of entity KeyblockKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is its ordinal. The ordinal equals the column's cursor
         * offset from the start of this entity's columns and is one less than its bind index. Id
         * is the only property flagged as primary key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MyPublicKeyId = new Property(1, byte[].class, "myPublicKeyId", false, "MY_PUBLIC_KEY_ID");
        public final static Property PeerPublicKeyId = new Property(2, byte[].class, "peerPublicKeyId", false, "PEER_PUBLIC_KEY_ID");
        public final static Property KeySend = new Property(3, byte[].class, "keySend", false, "KEY_SEND");
        public final static Property KeyReceive = new Property(4, byte[].class, "keyReceive", false, "KEY_RECEIVE");
        public final static Property MacSend = new Property(5, byte[].class, "macSend", false, "MAC_SEND");
        public final static Property MacReceive = new Property(6, byte[].class, "macReceive", false, "MAC_RECEIVE");
    }

    public KeyblockKeyDao(DaoConfig config) {
        super(config);
    }

    public KeyblockKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "KEYBLOCK_KEY", so
        // running it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"KEYBLOCK_KEY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MY_PUBLIC_KEY_ID\" BLOB," + // 1: myPublicKeyId
                "\"PEER_PUBLIC_KEY_ID\" BLOB," + // 2: peerPublicKeyId
                "\"KEY_SEND\" BLOB," + // 3: keySend
                "\"KEY_RECEIVE\" BLOB," + // 4: keyReceive
                "\"MAC_SEND\" BLOB," + // 5: macSend
                "\"MAC_RECEIVE\" BLOB);"); // 6: macReceive
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KEYBLOCK_KEY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, KeyblockKey entity) {
        // A statement may be reused for several entities, so bindings are cleared first. A field
        // skipped below because it is null then reaches the database as NULL rather than keeping
        // the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so on insert SQLite assigns the next AUTOINCREMENT
        // value, which updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        byte[] myPublicKeyId = entity.getMyPublicKeyId();
        if (myPublicKeyId != null) {
            stmt.bindBlob(2, myPublicKeyId);
        }

        byte[] peerPublicKeyId = entity.getPeerPublicKeyId();
        if (peerPublicKeyId != null) {
            stmt.bindBlob(3, peerPublicKeyId);
        }

        byte[] keySend = entity.getKeySend();
        if (keySend != null) {
            stmt.bindBlob(4, keySend);
        }

        byte[] keyReceive = entity.getKeyReceive();
        if (keyReceive != null) {
            stmt.bindBlob(5, keyReceive);
        }

        byte[] macSend = entity.getMacSend();
        if (macSend != null) {
            stmt.bindBlob(6, macSend);
        }

        byte[] macReceive = entity.getMacReceive();
        if (macReceive != null) {
            // Bind indices are 1-based, so macReceive has ordinal 6 and cursor offset 6 but bind
            // index 7.
            stmt.bindBlob(7, macReceive);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which is not zero when they
        // follow another table's columns in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public KeyblockKey readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before reading, so a NULL BLOB becomes a null array
        // rather than an empty one.
        KeyblockKey entity = new KeyblockKey( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // myPublicKeyId
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // peerPublicKeyId
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // keySend
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // keyReceive
            cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5), // macSend
            cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6) // macReceive
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, KeyblockKey entity, int offset) {
        // Refreshes an existing object in place, using the same offsets as the constructor form
        // above, so the two methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMyPublicKeyId(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setPeerPublicKeyId(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setKeySend(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setKeyReceive(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setMacSend(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
        entity.setMacReceive(cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6));
     }

    @Override
    protected Long updateKeyAfterInsert(KeyblockKey entity, long rowId) {
        // rowId is the SQLite row id of the inserted row. It becomes the entity's id so that later
        // updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(KeyblockKey entity) {
        // A null entity yields a null key, and so does an entity that has never been inserted and
        // has no id yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on these rows instead of treating them as
        // insert-only.
        return true;
    }

}
