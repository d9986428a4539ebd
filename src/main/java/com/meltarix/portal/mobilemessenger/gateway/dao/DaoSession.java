/*
 * Builds, for one database, a set of fourteen DAOs and registers each under its entity class, so
 * the session's generic methods can pick the DAO from an object's type. The constructor clones
 * each DAO's configuration from the supplied map and attaches an identity scope of the requested
 * kind to the clone. Only then does it create the DAO on that clone, because a greenDAO DAO takes
 * its identity scope from the config when constructed. clear empties those scopes, and the getters
 * return the same DAO instances for the session's lifetime.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import com.meltarix.portal.mobilemessenger.data.BlockedUser;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.HistoryLogEntry;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * These are the session's own config copies; clear reaches the identity scopes through these
     * fields.
     */
    private final DaoConfig chatMessageDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userDetailsDaoConfig;
    private final DaoConfig chatDaoConfig;
    private final DaoConfig blockedUserDaoConfig;
    private final DaoConfig historyLogEntryDaoConfig;
    private final DaoConfig xFileDaoConfig;
    private final DaoConfig publicKeyDaoConfig;
    private final DaoConfig keyblockKeyDaoConfig;
    private final DaoConfig keyblockDaoConfig;
    private final DaoConfig encryptedDataDaoConfig;
    private final DaoConfig pendingMessageInfoDaoConfig;
    private final DaoConfig profileDaoConfig;
    private final DaoConfig trustedUserDaoConfig;

    /**
     * Each DAO is created once in the constructor and never replaced, so every getter call returns
     * the same instance.
     */
    private final ChatMessageDao chatMessageDao;
    private final UserDao userDao;
    private final UserDetailsDao userDetailsDao;
    private final ChatDao chatDao;
    private final BlockedUserDao blockedUserDao;
    private final HistoryLogEntryDao historyLogEntryDao;
    private final XFileDao xFileDao;
    private final PublicKeyDao publicKeyDao;
    private final KeyblockKeyDao keyblockKeyDao;
    private final KeyblockDao keyblockDao;
    private final EncryptedDataDao encryptedDataDao;
    private final PendingMessageInfoDao pendingMessageInfoDao;
    private final ProfileDao profileDao;
    private final TrustedUserDao trustedUserDao;

    /**
     * daoConfigMap needs an entry for each of the fourteen DAO classes; a missing entry makes get
     * return null, and the following clone call throws NullPointerException. Each config is cloned
     * before initIdentityScope, so the scope is set on this session's copy rather than on the
     * map's entry.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        chatMessageDaoConfig = daoConfigMap.get(ChatMessageDao.class).clone();
        // The caller's scope type decides caching. For example, IdentityScopeType.Session keeps
        // loaded entities by key, so two loads of one key return the same object, while
        // IdentityScopeType.None loads a new object each time.
        chatMessageDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        userDetailsDaoConfig = daoConfigMap.get(UserDetailsDao.class).clone();
        userDetailsDaoConfig.initIdentityScope(type);

        chatDaoConfig = daoConfigMap.get(ChatDao.class).clone();
        chatDaoConfig.initIdentityScope(type);

        blockedUserDaoConfig = daoConfigMap.get(BlockedUserDao.class).clone();
        blockedUserDaoConfig.initIdentityScope(type);

        historyLogEntryDaoConfig = daoConfigMap.get(HistoryLogEntryDao.class).clone();
        historyLogEntryDaoConfig.initIdentityScope(type);

        xFileDaoConfig = daoConfigMap.get(XFileDao.class).clone();
        xFileDaoConfig.initIdentityScope(type);

        publicKeyDaoConfig = daoConfigMap.get(PublicKeyDao.class).clone();
        publicKeyDaoConfig.initIdentityScope(type);

        keyblockKeyDaoConfig = daoConfigMap.get(KeyblockKeyDao.class).clone();
        keyblockKeyDaoConfig.initIdentityScope(type);

        keyblockDaoConfig = daoConfigMap.get(KeyblockDao.class).clone();
        keyblockDaoConfig.initIdentityScope(type);

        encryptedDataDaoConfig = daoConfigMap.get(EncryptedDataDao.class).clone();
        encryptedDataDaoConfig.initIdentityScope(type);

        pendingMessageInfoDaoConfig = daoConfigMap.get(PendingMessageInfoDao.class).clone();
        pendingMessageInfoDaoConfig.initIdentityScope(type);

        profileDaoConfig = daoConfigMap.get(ProfileDao.class).clone();
        profileDaoConfig.initIdentityScope(type);

        trustedUserDaoConfig = daoConfigMap.get(TrustedUserDao.class).clone();
        trustedUserDaoConfig.initIdentityScope(type);

        // Each DAO receives the config cloned and scoped above plus this session, so its entity
        // cache belongs to this session.
        chatMessageDao = new ChatMessageDao(chatMessageDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        userDetailsDao = new UserDetailsDao(userDetailsDaoConfig, this);
        chatDao = new ChatDao(chatDaoConfig, this);
        blockedUserDao = new BlockedUserDao(blockedUserDaoConfig, this);
        historyLogEntryDao = new HistoryLogEntryDao(historyLogEntryDaoConfig, this);
        xFileDao = new XFileDao(xFileDaoConfig, this);
        publicKeyDao = new PublicKeyDao(publicKeyDaoConfig, this);
        keyblockKeyDao = new KeyblockKeyDao(keyblockKeyDaoConfig, this);
        keyblockDao = new KeyblockDao(keyblockDaoConfig, this);
        encryptedDataDao = new EncryptedDataDao(encryptedDataDaoConfig, this);
        pendingMessageInfoDao = new PendingMessageInfoDao(pendingMessageInfoDaoConfig, this);
        profileDao = new ProfileDao(profileDaoConfig, this);
        trustedUserDao = new TrustedUserDao(trustedUserDaoConfig, this);

        // registerDao maps the entity class to its DAO, which lets AbstractDaoSession methods such
        // as insert(entity) or load(Class, key) find the DAO from the entity type. For example, a
        // ChatMessage passed to insert is handled by chatMessageDao.
        registerDao(ChatMessage.class, chatMessageDao);
        registerDao(User.class, userDao);
        registerDao(UserDetails.class, userDetailsDao);
        registerDao(Chat.class, chatDao);
        registerDao(BlockedUser.class, blockedUserDao);
        registerDao(HistoryLogEntry.class, historyLogEntryDao);
        registerDao(XFile.class, xFileDao);
        registerDao(PublicKey.class, publicKeyDao);
        registerDao(KeyblockKey.class, keyblockKeyDao);
        registerDao(Keyblock.class, keyblockDao);
        registerDao(EncryptedData.class, encryptedDataDao);
        registerDao(PendingMessageInfo.class, pendingMessageInfoDao);
        registerDao(Profile.class, profileDao);
        registerDao(TrustedUser.class, trustedUserDao);
    }
    
    /**
     * Empties every DAO's identity scope so later queries build fresh objects from the database.
     * Entity objects callers already hold are not changed, and no database rows are touched.
     */
    public void clear() {
        chatMessageDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        userDetailsDaoConfig.getIdentityScope().clear();
        chatDaoConfig.getIdentityScope().clear();
        blockedUserDaoConfig.getIdentityScope().clear();
        historyLogEntryDaoConfig.getIdentityScope().clear();
        xFileDaoConfig.getIdentityScope().clear();
        publicKeyDaoConfig.getIdentityScope().clear();
        keyblockKeyDaoConfig.getIdentityScope().clear();
        keyblockDaoConfig.getIdentityScope().clear();
        encryptedDataDaoConfig.getIdentityScope().clear();
        pendingMessageInfoDaoConfig.getIdentityScope().clear();
        profileDaoConfig.getIdentityScope().clear();
        trustedUserDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO built in the constructor, whose entity cache is shared with every other
     * caller of this session.
     */
    public ChatMessageDao getChatMessageDao() {
        return chatMessageDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public UserDetailsDao getUserDetailsDao() {
        return userDetailsDao;
    }

    public ChatDao getChatDao() {
        return chatDao;
    }

    public BlockedUserDao getBlockedUserDao() {
        return blockedUserDao;
    }

    public HistoryLogEntryDao getHistoryLogEntryDao() {
        return historyLogEntryDao;
    }

    public XFileDao getXFileDao() {
        return xFileDao;
    }

    public PublicKeyDao getPublicKeyDao() {
        return publicKeyDao;
    }

    public KeyblockKeyDao getKeyblockKeyDao() {
        return keyblockKeyDao;
    }

    public KeyblockDao getKeyblockDao() {
        return keyblockDao;
    }

    public EncryptedDataDao getEncryptedDataDao() {
        return encryptedDataDao;
    }

    public PendingMessageInfoDao getPendingMessageInfoDao() {
        return pendingMessageInfoDao;
    }

    public ProfileDao getProfileDao() {
        return profileDao;
    }

    public TrustedUserDao getTrustedUserDao() {
        return trustedUserDao;
    }

}
