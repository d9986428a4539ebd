/*
 * Stores PendingMessageInfo records in the PENDING_MESSAGE_INFO table as a row id, a text message
 * id and an integer state. The AbstractDao base class uses bindValues when writing and readEntity
 * when reading. Both pass the ChatMessage.State field through the same MessageStateConverter,
 * turning the enum into an integer on the way in and back into an enum on the way out. Row ids
 * come from SQLite and are written back to the entity by updateKeyAfterInsert.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageStateConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PENDING_MESSAGE_INFO".
*/
public class PendingMessageInfoDao extends AbstractDao<PendingMessageInfo, Long> {

    public static final String TABLENAME = "PENDING_MESSAGE_INFO";

    /**
     * Properties of entity PendingMessageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        /**
         * State is declared as Integer because that is its stored form. The entity itself holds a
         * ChatMessage.State, which stateConverter converts.
         */
        public final static Property State = new Property(2, Integer.class, "state", false, "STATE");
    }

    /**
     * One converter instance serves both directions, so the number it writes for a state must be
     * the number it maps back to that same state when read.
     */
    private final MessageStateConverter stateConverter = new MessageStateConverter();

    public PendingMessageInfoDao(DaoConfig config) {
        super(config);
    }

    public PendingMessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PENDING_MESSAGE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT," + // 1: messageId
                "\"STATE\" INTEGER);"); // 2: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PENDING_MESSAGE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, PendingMessageInfo entity) {
        // Bindings are cleared so that a null field left unbound below is stored as NULL and not
        // as a value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }

        ChatMessage.State state = entity.getState();
        if (state != null) {
            // Only a non-null state reaches the converter. A null state leaves parameter 3 unbound
            // and is stored as NULL.
            stmt.bindLong(3, stateConverter.convertToDatabaseValue(state));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PendingMessageInfo readEntity(Cursor cursor, int offset) {
        // Builds the entity in ordinal order: id at offset 0, messageId at offset 1 and state at
        // offset 2.
        PendingMessageInfo entity = new PendingMessageInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : stateConverter.convertToEntityProperty(cursor.getInt(offset + 2)) // state
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PendingMessageInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // A NULL STATE column yields a null state without calling the converter. Otherwise the
        // stored integer is read with getInt and mapped back to an enum value.
        entity.setState(cursor.isNull(offset + 2) ? null : stateConverter.convertToEntityProperty(cursor.getInt(offset + 2)));
     }

    @Override
    protected Long updateKeyAfterInsert(PendingMessageInfo entity, long rowId) {
        // Copies the SQLite row id of the new row into the entity, so a later update of the same
        // object targets that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PendingMessageInfo entity) {
        // A null entity, or one not yet inserted, gives a null key.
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
