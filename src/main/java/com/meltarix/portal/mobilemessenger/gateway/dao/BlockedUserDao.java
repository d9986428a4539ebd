/*
 * Maps BlockedUser objects to rows of the BLOCKED_USERS table, one row per blocked JID, for
 * greenDAO's AbstractDao, which calls the methods below when it inserts, loads, updates and
 * refreshes entities. Column order is the contract they share: property ordinal n is read from
 * cursor column offset + n and written to statement index n + 1.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.BlockedUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "BLOCKED_USERS".
*/
public class BlockedUserDao extends AbstractDao<BlockedUser, Long> {

    public static final String TABLENAME = "BLOCKED_USERS";

    /**
     * Properties of entity BlockedUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
    }

    public BlockedUserDao(DaoConfig config) {
        super(config);
    }

    public BlockedUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The JID column is UNIQUE, so SQLite rejects an insert whose JID is already stored, while
        // rows whose JID is null do not clash with each other.
        db.execSQL("CREATE TABLE " + constraint + "\"BLOCKED_USERS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT UNIQUE);"); // 1: jid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLOCKED_USERS\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, BlockedUser entity) {
        // The statement is reused between entities, so bindings are cleared first; a field that is
        // null is then left unbound and written as NULL rather than as the previous entity's
        // value. A null id lets SQLite pick the next rowid on insert.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin: with offset 3 the id
        // comes from column 3 and the JID from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BlockedUser readEntity(Cursor cursor, int offset) {
        BlockedUser entity = new BlockedUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // jid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BlockedUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    @Override
    protected Long updateKeyAfterInsert(BlockedUser entity, long rowId) {
        // Stores the rowid SQLite assigned, so an entity inserted with a null id has its key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BlockedUser entity) {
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
