/*
 * Saves and loads TrustedUser objects in the TRUSTED_USER table, which has a row id, a text jid
 * and a BLOB key id. The AbstractDao base class calls bindValues to write these three fields and
 * readEntity to read them back at the same positions. It calls updateKeyAfterInsert to store the
 * row id SQLite generates.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.TrustedUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TRUSTED_USER".
*/
public class TrustedUserDao extends AbstractDao<TrustedUser, Long> {

    public static final String TABLENAME = "TRUSTED_USER";

    /**
     * Properties of entity TrustedUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        /**
         * TrustedKeyId is a BLOB column, read back as a byte array with getBlob.
         */
        public final static Property TrustedKeyId = new Property(2, byte[].class, "trustedKeyId", false, "TRUSTED_KEY_ID");
    }

    public TrustedUserDao(DaoConfig config) {
        super(config);
    }

    public TrustedUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No constraint is declared on JID, so several rows may carry the same jid.
        db.execSQL("CREATE TABLE " + constraint + "\"TRUSTED_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"TRUSTED_KEY_ID\" BLOB);"); // 2: trustedKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRUSTED_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, TrustedUser entity) {
        // Clearing first makes each null field below become NULL instead of a stale binding from a
        // previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }

        byte[] trustedKeyId = entity.getTrustedKeyId();
        if (trustedKeyId != null) {
            // Parameter 3 follows ordinal 2. An absent key id is stored as NULL.
            stmt.bindBlob(3, trustedKeyId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset points at this entity's first column in the cursor, which is the _id column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TrustedUser readEntity(Cursor cursor, int offset) {
        // The constructor takes id, jid and trustedKeyId in ordinal order. A NULL column becomes
        // null, not an empty string or array.
        TrustedUser entity = new TrustedUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2) // trustedKeyId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TrustedUser entity, int offset) {
        // Refreshes an existing object with the same offsets as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTrustedKeyId(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
     }

    @Override
    protected Long updateKeyAfterInsert(TrustedUser entity, long rowId) {
        // Assigns the row id SQLite generated on insert to the entity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TrustedUser entity) {
        // Returns null for a null entity or one without an id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets the base class update TrustedUser rows.
        return true;
    }

}
