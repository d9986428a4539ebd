/*
 * Ties the local SQLite schema together: the static helpers create or drop every table by
 * delegating to each DAO's own createTable or dropTable, and the constructor registers the same
 * DAO classes with the base master so it keeps one configuration per table. Sessions from
 * newSession share that configuration map and the database handle, each with its own identity
 * scope, so a DaoMaster must be built before any session is opened.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 60): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the base master in the constructor as the schema version recorded for this
     * database.
     */
    public static final int SCHEMA_VERSION = 60;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // The same fourteen DAO classes appear here, in dropAllTables and in the constructor, so a
        // new table needs an entry in all three.
        ChatMessageDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        UserDetailsDao.createTable(db, ifNotExists);
        ChatDao.createTable(db, ifNotExists);
        BlockedUserDao.createTable(db, ifNotExists);
        HistoryLogEntryDao.createTable(db, ifNotExists);
        XFileDao.createTable(db, ifNotExists);
        PublicKeyDao.createTable(db, ifNotExists);
        KeyblockKeyDao.createTable(db, ifNotExists);
        KeyblockDao.createTable(db, ifNotExists);
        EncryptedDataDao.createTable(db, ifNotExists);
        PendingMessageInfoDao.createTable(db, ifNotExists);
        ProfileDao.createTable(db, ifNotExists);
        TrustedUserDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // SQLite rejects DROP TABLE on a table that does not exist unless ifExists is true, so
        // pass true when some tables may be missing.
        ChatMessageDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        UserDetailsDao.dropTable(db, ifExists);
        ChatDao.dropTable(db, ifExists);
        BlockedUserDao.dropTable(db, ifExists);
        HistoryLogEntryDao.dropTable(db, ifExists);
        XFileDao.dropTable(db, ifExists);
        PublicKeyDao.dropTable(db, ifExists);
        KeyblockKeyDao.dropTable(db, ifExists);
        KeyblockDao.dropTable(db, ifExists);
        EncryptedDataDao.dropTable(db, ifExists);
        PendingMessageInfoDao.dropTable(db, ifExists);
        ProfileDao.dropTable(db, ifExists);
        TrustedUserDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatMessageDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserDetailsDao.class);
        registerDaoClass(ChatDao.class);
        registerDaoClass(BlockedUserDao.class);
        registerDaoClass(HistoryLogEntryDao.class);
        registerDaoClass(XFileDao.class);
        registerDaoClass(PublicKeyDao.class);
        registerDaoClass(KeyblockKeyDao.class);
        registerDaoClass(KeyblockDao.class);
        registerDaoClass(EncryptedDataDao.class);
        registerDaoClass(PendingMessageInfoDao.class);
        registerDaoClass(ProfileDao.class);
        registerDaoClass(TrustedUserDao.class);
    }

    public DaoSession newSession() {
        // Defaults to a Session identity scope; the overload below takes any other scope type with
        // the same configuration map.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
