/*
 * Maps HistoryLogEntry objects to the HISTORY_LOG_ENTRY table, whose columns split into nullable
 * ones (the id, lastArchiveId, serverTimestamp) and NOT NULL integers (syncNumber,
 * clientTimestamp, duration, messagesStored). The base AbstractDao fills insert and update
 * statements through bindValues, rebuilds objects through readKey and readEntity, and writes the
 * new row id back through updateKeyAfterInsert. Nullable columns are bound and read with null
 * checks and NOT NULL ones without, so a column's nullability must agree across the CREATE
 * statement, bindValues and both readEntity overloads.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.HistoryLogEntry;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "HISTORY_LOG_ENTRY".
*/
public class HistoryLogEntryDao extends AbstractDao<HistoryLogEntry, Long> {

    public static final String TABLENAME = "HISTORY_LOG_ENTRY";

    /**
     * Properties of entity HistoryLogEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals match the zero-based cursor columns; statement parameters in bindValues are the
         * ordinal plus one, e.g. ClientTimestamp with ordinal 3 binds at index 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SyncNumber = new Property(1, Long.class, "syncNumber", false, "SYNC_NUMBER");
        public final static Property LastArchiveId = new Property(2, String.class, "lastArchiveId", false, "LAST_ARCHIVE_ID");
        public final static Property ClientTimestamp = new Property(3, Long.class, "clientTimestamp", false, "CLIENT_TIMESTAMP");
        public final static Property ServerTimestamp = new Property(4, Long.class, "serverTimestamp", false, "SERVER_TIMESTAMP");
        public final static Property Duration = new Property(5, Long.class, "duration", false, "DURATION");
        public final static Property MessagesStored = new Property(6, Long.class, "messagesStored", false, "MESSAGES_STORED");
    }

    public HistoryLogEntryDao(DaoConfig config) {
        super(config);
    }

    public HistoryLogEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Four columns are NOT NULL, so SQLite rejects an insert that leaves any of them unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"HISTORY_LOG_ENTRY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SYNC_NUMBER\" INTEGER NOT NULL," + // 1: syncNumber
                "\"LAST_ARCHIVE_ID\" TEXT," + // 2: lastArchiveId
                "\"CLIENT_TIMESTAMP\" INTEGER NOT NULL," + // 3: clientTimestamp
                "\"SERVER_TIMESTAMP\" INTEGER," + // 4: serverTimestamp
                "\"DURATION\" INTEGER NOT NULL," + // 5: duration
                "\"MESSAGES_STORED\" INTEGER NOT NULL);"); // 6: messagesStored
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HISTORY_LOG_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, HistoryLogEntry entity) {
        // Clearing first keeps skipped nullable parameters NULL instead of reusing values from an
        // earlier entity bound to this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound with no null check because SYNC_NUMBER is NOT NULL; the same holds at indices 4, 6
        // and 7.
        stmt.bindLong(2, entity.getSyncNumber());

        String lastArchiveId = entity.getLastArchiveId();
        // A null lastArchiveId or serverTimestamp stays NULL in the row and reads back as null.
        if (lastArchiveId != null) {
            stmt.bindString(3, lastArchiveId);
        }
        stmt.bindLong(4, entity.getClientTimestamp());

        Long serverTimestamp = entity.getServerTimestamp();
        if (serverTimestamp != null) {
            stmt.bindLong(5, serverTimestamp);
        }
        stmt.bindLong(6, entity.getDuration());
        stmt.bindLong(7, entity.getMessagesStored());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id column yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public HistoryLogEntry readEntity(Cursor cursor, int offset) {
        // Columns 1, 3, 5 and 6 are read without isNull since the schema forbids NULL there; e.g.
        // with offset 0, duration comes from column 5 and messagesStored from column 6.
        HistoryLogEntry entity = new HistoryLogEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // syncNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastArchiveId
            cursor.getLong(offset + 3), // clientTimestamp
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // serverTimestamp
            cursor.getLong(offset + 5), // duration
            cursor.getLong(offset + 6) // messagesStored
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HistoryLogEntry entity, int offset) {
        // Refreshes an existing entity in place with the same column mapping as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSyncNumber(cursor.getLong(offset + 1));
        entity.setLastArchiveId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClientTimestamp(cursor.getLong(offset + 3));
        entity.setServerTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDuration(cursor.getLong(offset + 5));
        entity.setMessagesStored(cursor.getLong(offset + 6));
     }

    @Override
    protected Long updateKeyAfterInsert(HistoryLogEntry entity, long rowId) {
        // Copies the SQLite row id from the insert into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryLogEntry entity) {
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
