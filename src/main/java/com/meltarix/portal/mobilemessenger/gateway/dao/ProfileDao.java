/*
 * Persists Profile objects in the PROFILE table: a row id, five TEXT columns, a Boolean stored as
 * INTEGER, and three Long values. The AbstractDao base class drives the flow. bindValues writes an
 * entity's fields into statement parameters 1 to 10, and the two readEntity forms rebuild or
 * refresh an entity from cursor columns offset+0 to offset+9. updateKeyAfterInsert attaches the
 * generated id. Every nullable field round-trips as SQL NULL.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.Profile;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PROFILE".
*/
public class ProfileDao extends AbstractDao<Profile, Long> {

    public static final String TABLENAME = "PROFILE";

    /**
     * Properties of entity Profile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public final static Property Phone = new Property(3, String.class, "phone", false, "PHONE");
        public final static Property PictureLocalFile = new Property(4, String.class, "pictureLocalFile", false, "PICTURE_LOCAL_FILE");
        public final static Property Status = new Property(5, String.class, "status", false, "STATUS");
        /**
         * Enabled is a Boolean but its column is INTEGER, so it is stored as 1 or 0 and read back
         * by comparing with zero.
         */
        public final static Property Enabled = new Property(6, Boolean.class, "enabled", false, "ENABLED");
        public final static Property TimestampLastOnline = new Property(7, Long.class, "timestampLastOnline", false, "TIMESTAMP_LAST_ONLINE");
        public final static Property Version = new Property(8, Long.class, "version", false, "VERSION");
        /**
         * Ordinals run from 0 to 9 and match both the CREATE TABLE column order and bind indices 1
         * to 10.
         */
        public final static Property TimestampLastSynchronization = new Property(9, Long.class, "timestampLastSynchronization", false, "TIMESTAMP_LAST_SYNCHRONIZATION");
    }

    public ProfileDao(DaoConfig config) {
        super(config);
    }

    public ProfileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS "PROFILE" (...), which
        // makes a repeated call harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PROFILE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"NICKNAME\" TEXT," + // 2: nickname
                "\"PHONE\" TEXT," + // 3: phone
                "\"PICTURE_LOCAL_FILE\" TEXT," + // 4: pictureLocalFile
                "\"STATUS\" TEXT," + // 5: status
                "\"ENABLED\" INTEGER," + // 6: enabled
                "\"TIMESTAMP_LAST_ONLINE\" INTEGER," + // 7: timestampLastOnline
                "\"VERSION\" INTEGER," + // 8: version
                "\"TIMESTAMP_LAST_SYNCHRONIZATION\" INTEGER);"); // 9: timestampLastSynchronization
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROFILE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Profile entity) {
        // Clearing first keeps a previous entity's bound values from leaking into fields that are
        // null on this one.
        stmt.clearBindings();

        Long id = entity.getId();
        // When id is null the _id parameter stays unbound and SQLite picks the next AUTOINCREMENT
        // value on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(4, phone);
        }

        String pictureLocalFile = entity.getPictureLocalFile();
        if (pictureLocalFile != null) {
            stmt.bindString(5, pictureLocalFile);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(6, status);
        }

        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // Writes true as 1 and false as 0. A null Boolean leaves parameter 7 unbound, so the
            // column is NULL, a third state distinct from false.
            stmt.bindLong(7, enabled ? 1L : 0L);
        }

        Long timestampLastOnline = entity.getTimestampLastOnline();
        if (timestampLastOnline != null) {
            stmt.bindLong(8, timestampLastOnline);
        }

        Long version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(9, version);
        }

        Long timestampLastSynchronization = entity.getTimestampLastSynchronization();
        if (timestampLastSynchronization != null) {
            // Index 10 is the last parameter, equal to timestampLastSynchronization's ordinal 9
            // plus one.
            stmt.bindLong(10, timestampLastSynchronization);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column at the start of this entity's columns. A NULL there gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Profile readEntity(Cursor cursor, int offset) {
        // Calls the ten-argument constructor in ordinal order. enabled is decoded as getShort(...)
        // != 0, so a stored 1 gives true, 0 gives false, and any other nonzero value also gives
        // true.
        Profile entity = new Profile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // phone
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pictureLocalFile
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // enabled
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // timestampLastOnline
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // version
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // timestampLastSynchronization
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Profile entity, int offset) {
        // Overwrites every field of an existing Profile from the cursor, including setting fields
        // to null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPictureLocalFile(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEnabled(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setTimestampLastOnline(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setVersion(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setTimestampLastSynchronization(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }

    @Override
    protected Long updateKeyAfterInsert(Profile entity, long rowId) {
        // rowId is the id SQLite gave the new row. Storing it on the entity links the object to
        // that row for later updates.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Profile entity) {
        if(entity != null) {
            // A null entity, or one with no id yet, returns null.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets the base class issue UPDATE statements for Profile rows.
        return true;
    }

}
