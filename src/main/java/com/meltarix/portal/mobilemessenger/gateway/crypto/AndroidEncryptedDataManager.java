/*
 * Implements EncryptedDataManager as thin greenDAO queries over one shared DaoSession; every
 * method reads or writes at once and keeps no state of its own. Single-row lookups go through
 * first, so a missing row yields null and extra matching rows are ignored. The decryption queries
 * chain records together: keyblocks are chosen by their own and the peer's public key ids,
 * encrypted data by keyblock id, and messages and files by the encrypted data rows they reference.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.util.Log;

import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.EncryptedDataDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.KeyblockDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.KeyblockKeyDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.PublicKeyDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsDao;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.WhereCondition;

/**
 * EncryptedDataManager on the messenger database. Current public keys and keyblock keys are the
 * ones the user's details point to, the current keyblock the one its chat points to. Byte array
 * ids are compared by their hex form.
 */
public class AndroidEncryptedDataManager implements EncryptedDataManager {

    private static final String LOGTAG = "EncryptedDataManager";
    /**
     * SQL fragment appended after an id column. It keeps rows whose id is one of the encrypted
     * data rows for a keyblock, with the keyblock id given as its one hex string parameter;
     * message and file queries both use it.
     */
    private static final String ENCRYPTED_DATA_FOR_KEYBLOCK = " IN (SELECT \"_id\" FROM \"" + EncryptedDataDao.TABLENAME
            + "\" WHERE hex(\"" + EncryptedDataDao.Properties.KeyblockId.columnName + "\")=?)";

    private final DaoSession daoSession;

    public AndroidEncryptedDataManager(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Builds a raw condition on the query's main table alias T. The value is passed as a bound
     * parameter, so only its hex text enters the query.
     */
    private static WhereCondition bytesEq(Property property, byte[] value) {
        return new WhereCondition.StringCondition("hex(T.\"" + property.columnName + "\")=?", StringUtils.toHex(value));
    }

    /**
     * Returns null for an empty list; when several rows match, the first one the query returns is
     * used, and no ordering is set.
     */
    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Matched on the JID column; with no user details row the result is null, which the
     * current-key lookups pass on as null.
     */
    private UserDetails loadUserDetails(String userId) {
        return first(daoSession.getUserDetailsDao().queryBuilder()
                .where(UserDetailsDao.Properties.Jid.eq(userId)).list());
    }

    @Override
    public void insert(EncryptedData encryptedData) {
        daoSession.getEncryptedDataDao().insert(encryptedData);
    }

    @Override
    public EncryptedData loadEncryptedData(long id) {
        return daoSession.getEncryptedDataDao().load(id);
    }

    @Override
    public void deleteEncryptedData(long encryptedDataId) {
        daoSession.getEncryptedDataDao().deleteByKey(encryptedDataId);
    }

    @Override
    public void deleteEncryptedData(List<Long> encryptedDataIds) {
        // One delete per id; an empty list does nothing.
        for (Long id : encryptedDataIds) {
            daoSession.getEncryptedDataDao().deleteByKey(id);
        }
    }

    @Override
    public PublicKey loadPublicKey(byte[] publicKeyId) {
        return first(daoSession.getPublicKeyDao().queryBuilder()
                .where(bytesEq(PublicKeyDao.Properties.PublicKeyId, publicKeyId)).list());
    }

    @Override
    public PublicKey loadCurrentPublicKey(String userId) {
        UserDetails userDetails = loadUserDetails(userId);
        return userDetails != null ? daoSession.getPublicKeyDao().load(userDetails.getCurrentPublicKeyId()) : null;
    }

    @Override
    public List<PublicKey> loadCurrentPublicKeys(List<String> userIds) {
        List<PublicKey> publicKeys = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            PublicKey publicKey = loadCurrentPublicKey(userId);
            // Users without a current key are skipped, so the result can be shorter than userIds
            // and its positions need not line up with them.
            if (publicKey != null) {
                publicKeys.add(publicKey);
            }
        }
        return publicKeys;
    }

    @Override
    public void insertOrReplace(PublicKey publicKey) {
        daoSession.getPublicKeyDao().insertOrReplace(publicKey);
    }

    @Override
    public void update(PublicKey publicKey) {
        daoSession.getPublicKeyDao().update(publicKey);
    }

    @Override
    public void insertOrReplace(Keyblock keyblock) {
        daoSession.getKeyblockDao().insertOrReplace(keyblock);
    }

    @Override
    public void update(Keyblock keyblock) {
        daoSession.getKeyblockDao().update(keyblock);
    }

    @Override
    public Keyblock loadKeyblock(byte[] keyblockId) {
        return first(daoSession.getKeyblockDao().queryBuilder()
                .where(bytesEq(KeyblockDao.Properties.KeyblockId, keyblockId)).list());
    }

    @Override
    public Keyblock loadCurrentKeyblock(String userId) {
        // Finds the chat whose name equals userId; with no such chat the result is null.
        Chat chat = first(daoSession.getChatDao().queryBuilder().where(ChatDao.Properties.Name.eq(userId)).list());
        return chat != null ? daoSession.getKeyblockDao().load(chat.getCurrentKeyblockId()) : null;
    }

    @Override
    public List<Keyblock> loadKeyblocksToDecrypt(byte[] myPublicKeyId, byte[] peerPublicKeyId) {
        // The encrypted data id not-null condition keeps only keyblocks that still carry encrypted
        // content. A null peerPublicKeyId drops the peer condition, so every such keyblock for my
        // key is returned whatever the peer. Example: with my id A and a null peer, keyblocks
        // stored for (A, B) and (A, C) are both returned.
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(bytesEq(KeyblockDao.Properties.MyPublicKeyId, myPublicKeyId));
        if (peerPublicKeyId != null) {
            conditions.add(bytesEq(KeyblockDao.Properties.PeerPublicKeyId, peerPublicKeyId));
        }
        return daoSession.getKeyblockDao().queryBuilder()
                .where(KeyblockDao.Properties.EncryptedDataId.isNotNull(), conditions.toArray(new WhereCondition[0]))
                .list();
    }

    /** Keyblocks with their key whose id encrypted data waits for. */
    @Override
    public List<Keyblock> loadKeyblocksWithPendingEncryptedData() {
        // Unlike bytesEq, this subquery compares the raw keyblock id columns directly, blob to
        // blob. A keyblock is returned once even if several encrypted data rows refer to it,
        // because IN only tests membership.
        return daoSession.getKeyblockDao().queryBuilder()
                .where(KeyblockDao.Properties.Key.isNotNull(), new WhereCondition.StringCondition(
                        "T.\"" + KeyblockDao.Properties.KeyblockId.columnName + "\" IN (SELECT \""
                                + EncryptedDataDao.Properties.KeyblockId.columnName + "\" FROM \""
                                + EncryptedDataDao.TABLENAME + "\")"))
                .list();
    }

    @Override
    public KeyblockKey loadCurrentKeyblockKey(String userId) {
        UserDetails userDetails = loadUserDetails(userId);
        return userDetails != null ? daoSession.getKeyblockKeyDao().load(userDetails.getCurrentKeyblockKeyId()) : null;
    }

    @Override
    public List<UserDetails> loadUserDetailsWithoutValidPublicKey() {
        // Selects users with a JID but no current public key id; rows with a null JID are left
        // out.
        return daoSession.getUserDetailsDao().queryBuilder()
                .where(UserDetailsDao.Properties.Jid.isNotNull(), UserDetailsDao.Properties.CurrentPublicKeyId.isNull())
                .list();
    }

    /** The keyblock key between my public key (first id) and the peer's (second id). */
    @Override
    public KeyblockKey loadKeyblockKey(byte[] myPublicKeyId, byte[] peerPublicKeyId) {
        // Both ids must match in this order; swapping them looks up the row stored with the roles
        // reversed.
        return first(daoSession.getKeyblockKeyDao().queryBuilder()
                .where(bytesEq(KeyblockKeyDao.Properties.MyPublicKeyId, myPublicKeyId),
                        bytesEq(KeyblockKeyDao.Properties.PeerPublicKeyId, peerPublicKeyId))
                .list());
    }

    @Override
    public KeyblockKey loadKeyblockKey(long id) {
        return daoSession.getKeyblockKeyDao().load(id);
    }

    @Override
    public void insertOrReplace(KeyblockKey keyblockKey) {
        daoSession.getKeyblockKeyDao().insertOrReplace(keyblockKey);
    }

    @Override
    public List<ChatMessage> loadMessagesToDecryptForKeyblock(byte[] keyblockId) {
        // The hex is computed once but bound twice, once for each OR branch, because each
        // StringCondition carries its own parameter. A message is returned if either its encrypted
        // data or its file media type encrypted data belongs to the keyblock.
        String hex = StringUtils.toHex(keyblockId);
        return daoSession.getChatMessageDao().queryBuilder()
                .whereOr(new WhereCondition.StringCondition("T.\"ENCRYPTED_DATA_ID\"" + ENCRYPTED_DATA_FOR_KEYBLOCK, hex),
                        new WhereCondition.StringCondition("T.\"FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID\""
                                + ENCRYPTED_DATA_FOR_KEYBLOCK, hex))
                .list();
    }

    @Override
    public List<XFile> loadFilesToDecryptForKeyblock(byte[] keyblockId) {
        // Uses the same subquery as for messages, applied only to the files' type encrypted data
        // column.
        return daoSession.getXFileDao().queryBuilder()
                .where(new WhereCondition.StringCondition("T.\"TYPE_ENCRYPTED_DATA_ID\"" + ENCRYPTED_DATA_FOR_KEYBLOCK,
                        StringUtils.toHex(keyblockId)))
                .list();
    }

    @Override
    public void debugDump() {
        // Four COUNT queries logged at debug level; only the totals appear in the log.
        Log.d(LOGTAG, "Public keys: " + daoSession.getPublicKeyDao().queryBuilder().count()
                + ", keyblock keys: " + daoSession.getKeyblockKeyDao().queryBuilder().count()
                + ", keyblocks: " + daoSession.getKeyblockDao().queryBuilder().count()
                + ", encrypted data: " + daoSession.getEncryptedDataDao().queryBuilder().count());
    }
}
