/*
 * Maps ChatMessage objects to rows of the MESSAGES table for greenDAO. createTable and dropTable
 * manage the schema, bindValues copies an entity's fields into a statement for insert or update,
 * and the two readEntity overloads build or refresh an entity from a cursor row. Column positions
 * must agree across Properties, the CREATE TABLE column list, bindValues and readEntity, because
 * binding uses ordinal plus one and reading uses offset plus ordinal. Enum fields pass through
 * four converter instances held by the DAO, and a null field is stored as SQL NULL and read back
 * as null.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageFailureReasonConverter;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageFileMediaTypeConverter;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageStateConverter;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageTypeConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MESSAGES".
*/
public class ChatMessageDao extends AbstractDao<ChatMessage, Long> {

    /**
     * createTable, dropTable and every CREATE INDEX statement spell this name literally, so
     * renaming the table means changing those strings too.
     */
    public static final String TABLENAME = "MESSAGES";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property carries ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal is the cursor offset used in readEntity and one less than the bind index
         * used in bindValues; only Id is flagged as primary key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, Long.class, "time", false, "TIME");
        public final static Property ServerTime = new Property(2, Long.class, "serverTime", false, "SERVER_TIME");
        public final static Property ProperTime = new Property(3, Long.class, "properTime", false, "PROPER_TIME");
        /**
         * The field from is stored in the SENDER column, so queries built from this Property
         * filter on SENDER, not FROM.
         */
        public final static Property From = new Property(4, String.class, "from", false, "SENDER");
        public final static Property Message = new Property(5, String.class, "message", false, "MESSAGE");
        /**
         * State, Type, FailureReason and FileMediaType are declared Integer because their columns
         * hold the converters' integers, not the enums themselves.
         */
        public final static Property State = new Property(6, Integer.class, "state", false, "STATE");
        public final static Property Type = new Property(7, Integer.class, "type", false, "TYPE");
        public final static Property FailureReason = new Property(8, Integer.class, "failureReason", false, "FAILURE_REASON");
        /**
         * ArchiveId is the only column declared UNIQUE in createTable.
         */
        public final static Property ArchiveId = new Property(9, String.class, "archiveId", false, "ARCHIVE_ID");
        public final static Property ChatId = new Property(10, Long.class, "chatId", false, "CHAT_ID");
        public final static Property MessageId = new Property(11, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property EncryptedDataId = new Property(12, Long.class, "encryptedDataId", false, "ENCRYPTED_DATA_ID");
        public final static Property FileMediaType = new Property(13, Integer.class, "fileMediaType", false, "FILE_MEDIA_TYPE");
        public final static Property FileMediaTypeEncryptedDataId = new Property(14, Long.class, "fileMediaTypeEncryptedDataId", false, "FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID");
    }

    /**
     * There is one converter per enum column, shared by bindValues and both readEntity overloads,
     * so writing and reading use the same mapping.
     */
    private final MessageStateConverter stateConverter = new MessageStateConverter();
    private final MessageTypeConverter typeConverter = new MessageTypeConverter();
    private final MessageFailureReasonConverter failureReasonConverter = new MessageFailureReasonConverter();
    private final MessageFileMediaTypeConverter fileMediaTypeConverter = new MessageFileMediaTypeConverter();

    public ChatMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession calls this constructor, passing itself so the base class can reach the owning
     * session.
     */
    public ChatMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is reused in every CREATE INDEX below. With ifNotExists true, a repeat
        // call on an existing schema changes nothing; with false, the call fails if the table or
        // any index already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns a row id when none is
        // bound. ARCHIVE_ID UNIQUE rejects a second row with the same non-null archive id, while
        // SQLite still allows many NULLs.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGES\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TIME\" INTEGER," + // 1: time
                "\"SERVER_TIME\" INTEGER," + // 2: serverTime
                "\"PROPER_TIME\" INTEGER," + // 3: properTime
                "\"SENDER\" TEXT," + // 4: from
                "\"MESSAGE\" TEXT," + // 5: message
                "\"STATE\" INTEGER," + // 6: state
                "\"TYPE\" INTEGER," + // 7: type
                "\"FAILURE_REASON\" INTEGER," + // 8: failureReason
                "\"ARCHIVE_ID\" TEXT UNIQUE ," + // 9: archiveId
                "\"CHAT_ID\" INTEGER," + // 10: chatId
                "\"MESSAGE_ID\" TEXT," + // 11: messageId
                "\"ENCRYPTED_DATA_ID\" INTEGER," + // 12: encryptedDataId
                "\"FILE_MEDIA_TYPE\" INTEGER," + // 13: fileMediaType
                "\"FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID\" INTEGER);"); // 14: fileMediaTypeEncryptedDataId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_PROPER_TIME ON MESSAGES" +
                " (\"PROPER_TIME\");");
        // There are six single-column indexes in all, covering PROPER_TIME through
        // FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID, so filters and sorts on those columns avoid full
        // table scans.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_CHAT_ID ON MESSAGES" +
                " (\"CHAT_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_MESSAGE_ID ON MESSAGES" +
                " (\"MESSAGE_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_ENCRYPTED_DATA_ID ON MESSAGES" +
                " (\"ENCRYPTED_DATA_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_FILE_MEDIA_TYPE ON MESSAGES" +
                " (\"FILE_MEDIA_TYPE\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID ON MESSAGES" +
                " (\"FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Only the table is named; SQLite removes the table's indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGES\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // The statement may be reused across entities, so clearing first makes every field skipped
        // below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        // Bind indexes are one-based: Id, ordinal 0, binds at 1, and FileMediaTypeEncryptedDataId,
        // ordinal 14, binds at 15. A null id stays unbound, so on insert SQLite assigns the next
        // row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(2, time);
        }

        Long serverTime = entity.getServerTime();
        if (serverTime != null) {
            stmt.bindLong(3, serverTime);
        }

        Long properTime = entity.getProperTime();
        if (properTime != null) {
            stmt.bindLong(4, properTime);
        }

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(6, message);
        }
 
        ChatMessage.State state = entity.getState();
        if (state != null) {
            // The converter turns the enum into the integer stored in STATE, and readEntity
            // reverses it with convertToEntityProperty.
            stmt.bindLong(7, stateConverter.convertToDatabaseValue(state));
        }
 
        ChatMessage.Type type = entity.getType();
        if (type != null) {
            stmt.bindLong(8, typeConverter.convertToDatabaseValue(type));
        }
 
        ChatMessage.FailureReason failureReason = entity.getFailureReason();
        if (failureReason != null) {
            stmt.bindLong(9, failureReasonConverter.convertToDatabaseValue(failureReason));
        }

        String archiveId = entity.getArchiveId();
        if (archiveId != null) {
            // A non-null archiveId already present in another row makes the insert fail on the
            // UNIQUE constraint.
            stmt.bindString(10, archiveId);
        }
 
        Long chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindLong(11, chatId);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(12, messageId);
        }
 
        Long encryptedDataId = entity.getEncryptedDataId();
        if (encryptedDataId != null) {
            stmt.bindLong(13, encryptedDataId);
        }
 
        ChatMessage.FileMediaType fileMediaType = entity.getFileMediaType();
        if (fileMediaType != null) {
            stmt.bindLong(14, fileMediaTypeConverter.convertToDatabaseValue(fileMediaType));
        }
 
        Long fileMediaTypeEncryptedDataId = entity.getFileMediaTypeEncryptedDataId();
        if (fileMediaTypeEncryptedDataId != null) {
            stmt.bindLong(15, fileMediaTypeEncryptedDataId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the _id column at offset is read, so the key is available without building the
        // whole entity; a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // Offset is the cursor index of the first MESSAGES column, so this table's columns can be
        // read out of a wider row. For example, with offset 15 the id comes from column 15 and
        // fileMediaTypeEncryptedDataId from column 29. Each column is tested with isNull first
        // because getLong and getInt return 0 for NULL, which would turn absent values into zeros
        // or hand 0 to an enum converter.
        ChatMessage entity = new ChatMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // time
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // serverTime
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // properTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // message
            cursor.isNull(offset + 6) ? null : stateConverter.convertToEntityProperty(cursor.getInt(offset + 6)), // state
            cursor.isNull(offset + 7) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 7)), // type
            cursor.isNull(offset + 8) ? null : failureReasonConverter.convertToEntityProperty(cursor.getInt(offset + 8)), // failureReason
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // archiveId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // chatId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // messageId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // encryptedDataId
            cursor.isNull(offset + 13) ? null : fileMediaTypeConverter.convertToEntityProperty(cursor.getInt(offset + 13)), // fileMediaType
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // fileMediaTypeEncryptedDataId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        // Every field of an existing instance, including id, is overwritten from the same column
        // layout, so the caller's object mirrors the row without allocating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setServerTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setProperTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setState(cursor.isNull(offset + 6) ? null : stateConverter.convertToEntityProperty(cursor.getInt(offset + 6)));
        entity.setType(cursor.isNull(offset + 7) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 7)));
        entity.setFailureReason(cursor.isNull(offset + 8) ? null : failureReasonConverter.convertToEntityProperty(cursor.getInt(offset + 8)));
        entity.setArchiveId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setChatId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setMessageId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setEncryptedDataId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setFileMediaType(cursor.isNull(offset + 13) ? null : fileMediaTypeConverter.convertToEntityProperty(cursor.getInt(offset + 13)));
        entity.setFileMediaTypeEncryptedDataId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }
    
    @Override
    protected Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // The row id SQLite assigned is copied into the entity so later updates and deletes
        // address the same row. For example, inserting with a null id that receives row 42 leaves
        // getId() returning 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ChatMessage entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks ChatMessage as mutable, which matches the in-place readEntity
        // overload and the setId call in updateKeyAfterInsert.
        return true;
    }
    
}
