/*
 * Maps XFile entities to rows of the FILES table for greenDAO's AbstractDao, using eighteen
 * columns ordered by the Properties ordinals 0 to 17. createTable builds the table and an index on
 * MESSAGE_ID, bindValues writes an entity into a statement at ordinal plus one, and both
 * readEntity methods read a cursor row at offset plus ordinal. Strings, longs, byte arrays and the
 * FileType enum each use their own bind and read calls, and FileType is stored as its integer
 * value. The schema, bindValues and both readers must change together whenever a column is added
 * or moved.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.XFile;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FILES".
*/
public class XFileDao extends AbstractDao<XFile, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable and the name used in the index
     * statement.
     */
    public static final String TABLENAME = "FILES";

    /**
     * Properties of entity XFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals set the cursor column positions read in readEntity; each statement index in
         * bindValues is the ordinal plus one, so DateStored at ordinal 17 binds at 18.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The only column besides the key that is declared NOT NULL, which is why it is bound and
         * read without a null check.
         */
        public final static Property MessageId = new Property(1, Long.class, "messageId", false, "MESSAGE_ID");
        public final static Property FileId = new Property(2, String.class, "fileId", false, "FILE_ID");
        public final static Property UploadUrl = new Property(3, String.class, "uploadUrl", false, "UPLOAD_URL");
        public final static Property LocalFile = new Property(4, String.class, "localFile", false, "LOCAL_FILE");
        public final static Property EncryptedUploadFile = new Property(5, String.class, "encryptedUploadFile", false, "ENCRYPTED_UPLOAD_FILE");
        /**
         * IV, MAC and KeyblockId are byte arrays stored as BLOB columns, bound with bindBlob and
         * read with getBlob.
         */
        public final static Property EncryptedUploadFileIv = new Property(6, byte[].class, "encryptedUploadFileIv", false, "ENCRYPTED_UPLOAD_FILE_IV");
        public final static Property EncryptedUploadFileMac = new Property(7, byte[].class, "encryptedUploadFileMac", false, "ENCRYPTED_UPLOAD_FILE_MAC");
        public final static Property TotalSizeEncrypted = new Property(8, Long.class, "totalSizeEncrypted", false, "TOTAL_SIZE_ENCRYPTED");
        public final static Property TotalSizeDecrypted = new Property(9, Long.class, "totalSizeDecrypted", false, "TOTAL_SIZE_DECRYPTED");
        public final static Property ReferenceId = new Property(10, String.class, "referenceId", false, "REFERENCE_ID");
        public final static Property StoreId = new Property(11, String.class, "storeId", false, "STORE_ID");
        /**
         * Declared Integer because the column holds FileType's integer value; bindValues and the
         * readers convert between that integer and the enum.
         */
        public final static Property Type = new Property(12, Integer.class, "type", false, "TYPE");
        public final static Property TypeEncryptedDataId = new Property(13, Long.class, "typeEncryptedDataId", false, "TYPE_ENCRYPTED_DATA_ID");
        public final static Property ChunkSize = new Property(14, Long.class, "chunkSize", false, "CHUNK_SIZE");
        public final static Property UploadedChunks = new Property(15, Integer.class, "uploadedChunks", false, "UPLOADED_CHUNKS");
        public final static Property KeyblockId = new Property(16, byte[].class, "keyblockId", false, "KEYBLOCK_ID");
        public final static Property DateStored = new Property(17, Long.class, "dateStored", false, "DATE_STORED");
    }

    public XFileDao(DaoConfig config) {
        super(config);
    }

    public XFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Reused for the index statement, so with ifNotExists both statements are skipped when
        // they already exist.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FILES\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" INTEGER NOT NULL," + // 1: messageId
                "\"FILE_ID\" TEXT," + // 2: fileId
                "\"UPLOAD_URL\" TEXT," + // 3: uploadUrl
                "\"LOCAL_FILE\" TEXT," + // 4: localFile
                "\"ENCRYPTED_UPLOAD_FILE\" TEXT," + // 5: encryptedUploadFile
                "\"ENCRYPTED_UPLOAD_FILE_IV\" BLOB," + // 6: encryptedUploadFileIv
                "\"ENCRYPTED_UPLOAD_FILE_MAC\" BLOB," + // 7: encryptedUploadFileMac
                "\"TOTAL_SIZE_ENCRYPTED\" INTEGER," + // 8: totalSizeEncrypted
                "\"TOTAL_SIZE_DECRYPTED\" INTEGER," + // 9: totalSizeDecrypted
                "\"REFERENCE_ID\" TEXT," + // 10: referenceId
                "\"STORE_ID\" TEXT," + // 11: storeId
                "\"TYPE\" INTEGER," + // 12: type
                "\"TYPE_ENCRYPTED_DATA_ID\" INTEGER," + // 13: typeEncryptedDataId
                "\"CHUNK_SIZE\" INTEGER," + // 14: chunkSize
                "\"UPLOADED_CHUNKS\" INTEGER," + // 15: uploadedChunks
                "\"KEYBLOCK_ID\" BLOB," + // 16: keyblockId
                "\"DATE_STORED\" INTEGER);"); // 17: dateStored
        // Indexes MESSAGE_ID so that the files belonging to a message can be found without
        // scanning the table. Without ifNotExists, a repeated call fails here.
        db.execSQL("CREATE INDEX " + constraint + "IDX_FILES_MESSAGE_ID ON FILES" +
                " (\"MESSAGE_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error. The table's index is
        // removed along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILES\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, XFile entity) {
        // Every nullable field below is skipped when it is null, so clearing first is what makes
        // such a parameter NULL instead of a value left over from an earlier entity bound to the
        // same statement.
        stmt.clearBindings();

        // A null id stays unbound, so the AUTOINCREMENT key assigns one on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound unconditionally to match the NOT NULL column.
        stmt.bindLong(2, entity.getMessageId());

        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(3, fileId);
        }

        String uploadUrl = entity.getUploadUrl();
        if (uploadUrl != null) {
            stmt.bindString(4, uploadUrl);
        }

        String localFile = entity.getLocalFile();
        if (localFile != null) {
            stmt.bindString(5, localFile);
        }

        String encryptedUploadFile = entity.getEncryptedUploadFile();
        if (encryptedUploadFile != null) {
            stmt.bindString(6, encryptedUploadFile);
        }

        byte[] encryptedUploadFileIv = entity.getEncryptedUploadFileIv();
        if (encryptedUploadFileIv != null) {
            stmt.bindBlob(7, encryptedUploadFileIv);
        }

        byte[] encryptedUploadFileMac = entity.getEncryptedUploadFileMac();
        if (encryptedUploadFileMac != null) {
            stmt.bindBlob(8, encryptedUploadFileMac);
        }

        Long totalSizeEncrypted = entity.getTotalSizeEncrypted();
        if (totalSizeEncrypted != null) {
            stmt.bindLong(9, totalSizeEncrypted);
        }

        Long totalSizeDecrypted = entity.getTotalSizeDecrypted();
        if (totalSizeDecrypted != null) {
            stmt.bindLong(10, totalSizeDecrypted);
        }

        String referenceId = entity.getReferenceId();
        if (referenceId != null) {
            stmt.bindString(11, referenceId);
        }

        String storeId = entity.getStoreId();
        if (storeId != null) {
            stmt.bindString(12, storeId);
        }

        // The enum is stored as its integer value from getValue(); a null type leaves column 13
        // NULL, which the readers turn back into null.
        XFile.FileType type = entity.getType();
        if (type != null) {
            stmt.bindLong(13, type.getValue());
        }

        Long typeEncryptedDataId = entity.getTypeEncryptedDataId();
        if (typeEncryptedDataId != null) {
            stmt.bindLong(14, typeEncryptedDataId);
        }

        Long chunkSize = entity.getChunkSize();
        if (chunkSize != null) {
            stmt.bindLong(15, chunkSize);
        }

        // The Integer is widened to long for bindLong; the readers restore it with getInt.
        Integer uploadedChunks = entity.getUploadedChunks();
        if (uploadedChunks != null) {
            stmt.bindLong(16, uploadedChunks);
        }

        byte[] keyblockId = entity.getKeyblockId();
        if (keyblockId != null) {
            stmt.bindBlob(17, keyblockId);
        }

        Long dateStored = entity.getDateStored();
        if (dateStored != null) {
            stmt.bindLong(18, dateStored);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this read from cursors whose entity columns start later, such as a join.
        // For example, offset 2 puts the id at column 2 and MESSAGE_ID at column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public XFile readEntity(Cursor cursor, int offset) {
        // Arguments follow the ordinals. Each nullable column is checked with isNull first,
        // because getLong or getInt on NULL would return 0 instead of null. Only messageId skips
        // the check, since its column is NOT NULL. A non-null TYPE goes through
        // FileType.fromInteger.
        XFile entity = new XFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fileId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uploadUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // localFile
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // encryptedUploadFile
            cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6), // encryptedUploadFileIv
            cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7), // encryptedUploadFileMac
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // totalSizeEncrypted
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // totalSizeDecrypted
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // referenceId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // storeId
            cursor.isNull(offset + 12) ? null : XFile.FileType.fromInteger(cursor.getInt(offset + 12)), // type
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // typeEncryptedDataId
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // chunkSize
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // uploadedChunks
            cursor.isNull(offset + 16) ? null : cursor.getBlob(offset + 16), // keyblockId
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // dateStored
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, XFile entity, int offset) {
        // Refills an existing entity in place, overwriting every field including the id, with the
        // same positions and null handling as the constructor-based reader.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.getLong(offset + 1));
        entity.setFileId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUploadUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLocalFile(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEncryptedUploadFile(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEncryptedUploadFileIv(cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6));
        entity.setEncryptedUploadFileMac(cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7));
        entity.setTotalSizeEncrypted(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setTotalSizeDecrypted(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setReferenceId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setStoreId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setType(cursor.isNull(offset + 12) ? null : XFile.FileType.fromInteger(cursor.getInt(offset + 12)));
        entity.setTypeEncryptedDataId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setChunkSize(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setUploadedChunks(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setKeyblockId(cursor.isNull(offset + 16) ? null : cursor.getBlob(offset + 16));
        entity.setDateStored(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }

    @Override
    protected Long updateKeyAfterInsert(XFile entity, long rowId) {
        // With an AUTOINCREMENT integer primary key, the row id returned by the insert is the new
        // key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(XFile entity) {
        // Null for a null entity and for an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets greenDAO write changes to a loaded entity back with an update.
        return true;
    }

}
