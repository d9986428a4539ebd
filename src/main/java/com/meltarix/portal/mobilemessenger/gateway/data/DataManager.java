/*
 * Keeps the messenger's local data in a greenDAO session and its SQLite database: chats, messages
 * and their files, address-book users with one contact-detail row per email or phone, blocked and
 * trusted users, history sync log entries and profiles. Entity reads and writes go through the
 * session's DAOs, while list screens get CursorLoaders over database views narrowed by selection
 * strings and bound arguments. Many writes end with a DataNotification call so that loaders on the
 * matching URIs reload. Chats by name, user names and user image URIs sit in short-lived
 * ObjectCaches and profiles sit in a map keyed by JID; writes that change chats or users clear or
 * refill those caches. Multi-step writes run inside session transactions, so a thrown exception
 * rolls back every step.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.data.BlockedUser;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.HistoryLogEntry;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookContact;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.dao.BlockedUserDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.HistoryLogEntryDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.PendingMessageInfoDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ProfileDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.TrustedUserDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.XFileDao;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.query.CloseableListIterator;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.essentials.ObjectCache;

/**
 * Implements DatabaseConnection with CursorLoader as the loader type handed to list screens and
 * Cursor as the raw result of lookups such as loadUserByJidOrPhoneNumber.
 */
public class DataManager implements DatabaseConnection<CursorLoader, Cursor> {
    /**
     * Written as the last archive id by storeInvalidationHistoryLogEntry;
     * loadLatestHistoryLogEntry returns null whenever the newest matching log entry carries this
     * value.
     */
    private static final String ARCHIVE_ID_INVALIDATED = "INVALIDATED";
    private static final String LOGTAG = "DataManager";

    /**
     * Display names keyed by JID or phone, holding up to 500 entries that expire 20 seconds (20 ×
     * 1000 ms) after insertion; an empty string records a row that was found but has no name.
     */
    private final ObjectCache<String, String> cacheUserNames = new ObjectCache<>(ObjectCache.ReferenceType.STRONG, 500, 20L * 1000);
    /**
     * Contact image URIs keyed by JID or phone, with the same size, expiry and empty-string
     * convention as the name cache.
     */
    private final ObjectCache<String, String> cacheUserImageUris = new ObjectCache<>(ObjectCache.ReferenceType.STRONG, 500, 20L * 1000);
    /**
     * Chats keyed by chat name, up to 100 entries for 20 seconds; every path that inserts, updates
     * or deletes a chat clears or refills it so lookups by name see current rows.
     */
    private final ObjectCache<String, Chat> cacheChatByName = new ObjectCache<>(ObjectCache.ReferenceType.STRONG, 100, 20L * 1000);
    /**
     * Reusable queries built once in the constructor; before each run a caller takes a
     * thread-local copy through forCurrentThread and sets parameter 0 (and 1 for the two-condition
     * message query) to the value it looks for.
     */
    private final Query<ChatMessage> queryMessageByArchiveId;
    private final Query<ChatMessage> queryMessageByFromAndMessageId;
    private final Query<XFile> queryFilesByMessageId;
    private final Query<Chat> queryChatByName;
    private final Query<Chat> queryChatNewestSync;
    private final Query<UserDetails> queryUserDetailsByEmail;
    private final Query<UserDetails> queryUserDetailsByPhone;
    private final Query<UserDetails> queryUserDetailsByJid;
    private final Query<Profile> queryProfileByPhoneAndEnabled;
    private final Query<Profile> queryProfileByJid;
    private final Query<TrustedUser> queryTrustedUserByJid;

    private final Context context;
    private final DaoSession daoSession;
    private final boolean debug;
    /**
     * The session's database cast to the app's SQLiteDatabase type; raw queries, compiled
     * statements, manual transactions and every DatabaseCursorLoader use it directly.
     */
    private final SQLiteDatabase database;
    private final ChatDao chatDao;
    private final ChatMessageDao chatMessageDao;
    private final XFileDao fileDao;
    private final UserDao userDao;
    private final UserDetailsDao userDetailsDao;
    private final HistoryLogEntryDao historyLogEntryDao;
    private final BlockedUserDao blockedUserDao;
    private final PendingMessageInfoDao pendingMessageInfoDao;
    private final ProfileDao profileDao;
    private final TrustedUserDao trustedUserDao;
    private final DataNotification dataNotification;
    /**
     * Profiles by JID, filled by loadProfileByJid hits, loadAllProfiles and
     * insertOrReplaceProfile; entries are never evicted, only overwritten.
     */
    private final Map<String, Profile> profilesByJid;

    /**
     * All DAOs come from the one session passed in, so they share its identity scope and its
     * transactions.
     */
    public DataManager(Context context, DaoSession daoSession, DataNotification dataNotification, boolean debug) {
        this.context = context;
        this.daoSession = daoSession;
        this.debug = debug;
        this.database = (SQLiteDatabase) daoSession.getDatabase();
        this.dataNotification = dataNotification;
        this.chatDao = daoSession.getChatDao();
        this.chatMessageDao = daoSession.getChatMessageDao();
        this.fileDao = daoSession.getXFileDao();
        this.userDao = daoSession.getUserDao();
        this.userDetailsDao = daoSession.getUserDetailsDao();
        this.historyLogEntryDao = daoSession.getHistoryLogEntryDao();
        this.blockedUserDao = daoSession.getBlockedUserDao();
        this.pendingMessageInfoDao = daoSession.getPendingMessageInfoDao();
        this.profileDao = daoSession.getProfileDao();
        this.trustedUserDao = daoSession.getTrustedUserDao();
        // Parameter indexes follow the order of the where conditions;
        // queryMessageByFromAndMessageId takes the sender at index 0 and the message id at index
        // 1.
        this.queryFilesByMessageId = fileDao.queryBuilder().where(XFileDao.Properties.MessageId.eq(0)).build();
        this.queryChatByName = chatDao.queryBuilder().where(ChatDao.Properties.Name.eq(null)).build();
        // Chats ordered by SyncNewestTime, newest first; loadChatsNewestSync replaces the limit on
        // each call.
        this.queryChatNewestSync = chatDao.queryBuilder().orderDesc(ChatDao.Properties.SyncNewestTime).limit(0).build();
        this.queryUserDetailsByJid = userDetailsDao.queryBuilder().where(UserDetailsDao.Properties.Jid.eq(null)).build();
        this.queryMessageByArchiveId = chatMessageDao.queryBuilder().where(ChatMessageDao.Properties.ArchiveId.eq(null)).build();
        this.queryMessageByFromAndMessageId = chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.From.eq(null), ChatMessageDao.Properties.MessageId.eq(null))
                .build();
        this.queryUserDetailsByEmail = userDetailsDao.queryBuilder().where(UserDetailsDao.Properties.MailAddress.eq(null)).build();
        this.queryUserDetailsByPhone = userDetailsDao.queryBuilder().where(UserDetailsDao.Properties.PhoneNumber.eq(null)).build();
        this.queryProfileByJid = profileDao.queryBuilder().where(ProfileDao.Properties.Jid.eq(null)).build();
        // Only the phone at index 0 is set per call, so the Enabled = TRUE condition always
        // applies.
        this.queryProfileByPhoneAndEnabled = profileDao.queryBuilder()
                .where(ProfileDao.Properties.Phone.eq(null), ProfileDao.Properties.Enabled.eq(Boolean.TRUE))
                .build();
        this.queryTrustedUserByJid = trustedUserDao.queryBuilder().where(TrustedUserDao.Properties.Jid.eq(null)).build();
        // ConcurrentHashMap lets threads read and write profiles without outside locking; it
        // rejects null keys and null values.
        profilesByJid = new ConcurrentHashMap<>();
    }

    /**
     * Runs the callable in a session transaction and passes its result and any exception through
     * to the caller.
     */
    public <V> V callInTx(Callable<V> callable) throws Exception {
        return daoSession.callInTx(callable);
    }

    public <V> V callInTxNoException(Callable<V> callable) {
        return daoSession.callInTxNoException(callable);
    }

    @Override
    public void runInTx(Runnable runnable) {
        daoSession.runInTx(runnable);
    }

    /**
     * Reloads the entity's columns from the database into the same instance and returns it so the
     * call can be chained.
     */
    @Override
    public <E> E refresh(E entity) {
        daoSession.refresh(entity);
        return entity;
    }

    /**
     * Resolves a chat name to its primary key through the name cache; a missing chat raises
     * NoSuchElementException instead of returning a sentinel.
     */
    protected long getChatId(String userName) {
        final Chat chat = loadChat(userName);
        if (chat == null) {
            throw new NoSuchElementException("Cannot find a chat with name: " + userName);
        }
        return chat.getId();
    }

    @Override
    public boolean storeMessage(final String chatName, final ChatMessage chatMessage) {
        return storeMessage(chatName, Chat.TYPE_USER, chatMessage);
    }

    @Override
    public boolean storeGroupMessage(String groupName, ChatMessage chatMessage) {
        return storeMessage(groupName, Chat.TYPE_GROUP, chatMessage);
    }

    /**
     * Loading with create set to true inserts the chat when it is missing, so chat is never null
     * here and the message always gets a valid chat id before the shared insert path runs.
     */
    protected boolean storeMessage(String chatName, String chatType, final ChatMessage chatMessage) {
        final Chat chat = loadChat(chatName, chatType, true);
        chatMessage.setChatId(chat.getId());

        return storeMessage(chatMessage);
    }

    @Override
    public boolean storeMessage(final ChatMessage chatMessage) {
        final Long chatId = chatMessage.getChatId();
        if (chatId == null) {
            throw new IllegalArgumentException("Chat not set on message");
        }
        final Chat chat = loadChat(chatId);
        if (chat == null) {
            throw new IllegalStateException("Chat unavailable: " + chatId);
        }

        updateProperMessageTime(chatMessage);

        // A one-element array carries the result out of the anonymous Runnable; it is read only
        // after runInTx returns normally, and both normal exits of the runnable set it.
        final Boolean[] successHolder = new Boolean[] {null};
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                try {
                    // greenDAO writes the generated primary key back into chatMessage, and
                    // storeFiles below uses that id as the files' foreign key.
                    chatMessageDao.insert(chatMessage);
                } catch(RuntimeException e) {
                    // The insert failure is swallowed so the runnable returns normally; the
                    // transaction then commits with nothing written and the caller gets false.
                    checkLogInsertException(Database.TABLE_MESSAGES, e);
                    successHolder[0] = false;
                    return;
                }

                if (chatMessage.getFiles() != null) {
                    // Files are accepted only for chats whose name is a valid JID; the exception
                    // propagates out of runInTx, which rolls back the message row inserted just
                    // above.
                    if (!StringUtils.isValidJid(chat.getName())) {
                        throw new IllegalStateException("This chat does not support storing files: "
                                + chatId + " (" + chat.getName() + ")");
                    }
                    storeFiles(chatMessage.getId(), chatMessage.getFiles());
                }

                dataNotification.notifyChange(DataNotification.URIS_TABLE_MESSAGES);
                successHolder[0] = true;
            }
        });

        return successHolder[0];
    }

    /**
     * Sorts a failed insert by the text of its exception message: a message containing one of the
     * three SQLite code markers counts as a constraint failure and is logged only in debug mode,
     * while anything else, including a null message, is logged as a warning and sent to analytics.
     */
    private void checkLogInsertException(String table, Exception e) {
        boolean constraintFailure = false;

        final String message = e.getMessage();
        if (message != null) {
            constraintFailure = message.contains("(code 2067)")
                    || message.contains("(code 19)")
                    || message.contains("error code 19:");
        }

        if (constraintFailure) {
            if (debug) {
                Log.d(LOGTAG, "Inserting into table " + table + " failed (non-UNIQUE): " + e);
            }
        } else {
            Log.w(LOGTAG, "Inserting into table " + table + " failed", e);
            AnalyticsTrackerInstance.trackException(e);
        }
    }

    @Override
    public void setMessageToState(ChatMessage message, ChatMessage.State state) {
        if (message.getId() == null) {
            throw new IllegalArgumentException("Non-existing message");
        }

        message.setState(state);
        updateMessage(message);
    }

    @Override
    public void setMessageToState(String from, String messageId, ChatMessage.State state) {
        ChatMessage message = loadMessageByMessageId(from, messageId);
        if (message != null) {
            message.setState(state);
            updateMessage(message);
        } else {
            Log.w(LOGTAG, "Could not find message " + messageId);
        }
    }

    @Override
    public CursorLoader loadMessages(String chatName, boolean create) {
        return loadMessagesOfType(chatName, Chat.TYPE_USER, create);
    }

    @Override
    public CursorLoader loadGroupMessages(String chatName, boolean create) {
        return loadMessagesOfType(chatName, Chat.TYPE_GROUP, create);
    }

    /**
     * When the chat is missing and create is false, the result is still a usable loader, built for
     * chat id -1, instead of null.
     */
    private CursorLoader loadMessagesOfType(String chatNameOrJid, String chatType, boolean create) {
        Chat chat = loadChat(chatNameOrJid, chatType, create);
        if (chat != null) {
            return loadMessages(chat.getId());
        } else {
            return loadMessages(-1);
        }
    }

    /**
     * Loads every column of the messages table for one chat, oldest first by proper time; the
     * loader is constructed with URI_MESSAGES, the same URI family notified after message writes.
     */
    protected CursorLoader loadMessages(long chatID) {
        DatabaseCursorLoader loader = new DatabaseCursorLoader(context, database,
                Database.TABLE_MESSAGES, DataNotification.URI_MESSAGES, debug);
        // Select all columns available
        loader.setProjection(new String[] { "*" });
        loader.setSelection("CHAT_ID = ?");
        loader.setSelectionArgs(new String[] { Long.toString(chatID) });
        loader.setSortOrder(Database.COLUMN_PROPER_TIME + " ASC");

        return loader;
    }

    @Override
    public CursorLoader loadOpenChats(String currentJid, String currentPhone) {
        CursorLoader chatLoader = new DatabaseCursorLoader(context, database, Database.VIEW_CHAT_LIST,
                DataNotification.URI_CHAT_LIST, debug);
        return withoutCurrentUser(chatLoader, Database.COLUMN_CHAT_NAME, currentJid,
                Database.COLUMN_CHAT_NAME, currentPhone);
    }

    /**
     * Filters current user out of given query.
     * @param loader the loader to filter
     * @param jidFieldName the JID field name in the current query
     * @param currentJid the current client's JID
     * @param phoneFieldName the user's phone field name
     * @param currentPhone the user's phone number
     * @return the given query filtering the current user out
     */
    private CursorLoader withoutCurrentUser(CursorLoader loader, String jidFieldName, String currentJid,
                                            String phoneFieldName, String currentPhone) {
        // A null JID is rejected outright; a null phone is allowed but reported to analytics
        // below.
        if (currentJid == null) {
            throw new IllegalArgumentException("No JID");
        }

        // The IS NULL branch keeps rows whose field is NULL, because in SQL "NULL != ?" yields
        // NULL and would drop them. With field F, JID j and phone p the result is "(F IS NULL OR F
        // != ?) AND (F IS NULL OR F != ?)" with arguments [j, p].
        String selection = "(" + jidFieldName + " IS NULL OR " + jidFieldName + " != ?)";
        String[] selectionArgs;
        if (currentPhone != null) {
            selection += " AND (" + phoneFieldName + " IS NULL OR " + phoneFieldName + " != ?)";
            selectionArgs = new String[] { currentJid, currentPhone };
        } else {
            selectionArgs = new String[] { currentJid };

            // Without a phone only the JID condition applies; the exception is created only to be
            // tracked and is never thrown.
            Exception e = new Exception("Query without phone number");
            AnalyticsTrackerInstance.trackException(e);
        }

        // Overwrites whatever selection and arguments the loader already had.
        loader.setSelection(selection);
        loader.setSelectionArgs(selectionArgs);

        return loader;
    }

    @Override
    public CursorLoader loadUsers(String currentJid, String currentPhone) {
        // User list view with the current user removed, matched by JID and by phone number.
        CursorLoader result = new DatabaseCursorLoader(context, database, Database.VIEW_USER_LIST,
                DataNotification.URI_USER_LIST, debug);

        return withoutCurrentUser(result, Database.COLUMN_JID, currentJid,
                Database.COLUMN_PHONE_NUMBER, currentPhone);
    }

    @Override
    public CursorLoader loadUsers(final String filter, String currentJid, String currentPhone) {
        CursorLoader result = loadUsers(currentJid, currentPhone);

        String selection = "NAME LIKE ? OR PHONE_NUMBER LIKE ?";
        result.setSelection(selection);

        // Wraps the filter in % wildcards, so "ann" matches any NAME or PHONE_NUMBER containing
        // "ann"; % or _ inside the filter also act as wildcards.
        String filterArgs = "%" + filter + "%";
        result.setSelectionArgs(new String[] { filterArgs, filterArgs });

        return result;
    }

    @Override
    public CursorLoader loadUsersWithout(List<String> contactIdsToFilter, String currentJid, String currentPhone) {
        CursorLoader result = loadUsers(currentJid, currentPhone);

        String filterInClause = createPlaceholderSequence(contactIdsToFilter.size());

        String selection = "JID IS NULL OR JID NOT IN (" + filterInClause + ")";
        result.setSelection(selection);
        result.setSelectionArgs(contactIdsToFilter.toArray(new String[contactIdsToFilter.size()]));

        return result;
    }

    @Override
    public CursorLoader loadUsersWithout(List<String> contactIdsToFilter, String filter, String currentJid, String currentPhone) {
        CursorLoader userWithFilter = loadUsers(filter, currentJid, currentPhone);
        CursorLoader usersWithJidsFilter = loadUsersWithout(contactIdsToFilter, currentJid, currentPhone);
        userWithFilter.setSelection("(" + userWithFilter.getSelection() + ")" + " AND " + "(" + usersWithJidsFilter.getSelection() + ")");
        userWithFilter.setSelectionArgs(concatSelectionArgs(userWithFilter.getSelectionArgs(),
                usersWithJidsFilter.getSelectionArgs()));
        return userWithFilter;
    }

    @Override
    public CursorLoader loadMessengerUsersWithout(List<String> contactIdsToFilter, String currentJid, String currentPhone) {
        CursorLoader result = loadUsers(currentJid, currentPhone);

        String filterInClause = createPlaceholderSequence(contactIdsToFilter.size());

        String selection = "JID IS NOT NULL AND JID NOT IN (" + filterInClause + ")";
        result.setSelection(selection);
        result.setSelectionArgs(contactIdsToFilter.toArray(new String[contactIdsToFilter.size()]));

        return result;
    }

    @Override
    public CursorLoader loadMessengerUsersWithout(List<String> contactIdsToFilter, String filter, String currentJid, String currentPhone) {
        CursorLoader userWithFilter = loadUsers(filter, currentJid, currentPhone);
        CursorLoader usersWithJidsFilter = loadMessengerUsersWithout(contactIdsToFilter, currentJid, currentPhone);
        userWithFilter.setSelection("(" + userWithFilter.getSelection() + ")" + " AND " + "(" + usersWithJidsFilter.getSelection() + ")");
        userWithFilter.setSelectionArgs(concatSelectionArgs(userWithFilter.getSelectionArgs(), usersWithJidsFilter.getSelectionArgs()));
        return userWithFilter;
    }

    /**
     * Builds comma-separated placeholders: count 3 appends "?,?,?," and then deletes the trailing
     * comma to give "?,?,?". Zero returns early because deleteCharAt on an empty builder would
     * throw.
     */
    private static String createPlaceholderSequence(int count) {
        if (count == 0) {
            return "";
        } else {
            StringBuilder sequence = new StringBuilder();

            for (int i = 0; i < count; ++i) {
                sequence.append("?,");
            }

            sequence.deleteCharAt(sequence.length() - 1);
            return sequence.toString();
        }
    }

    /**
     * The first array's values come first, matching the order in which the two selections are
     * joined.
     */
    private static String[] concatSelectionArgs(String[] firstArgs, String[] secondArgs){
        String[] result = new String[firstArgs.length + secondArgs.length];
        System.arraycopy(firstArgs, 0, result, 0, firstArgs.length);
        System.arraycopy(secondArgs, 0, result, firstArgs.length, secondArgs.length);
        return result;
    }

    @Override
    public CursorLoader loadContacts(String currentJid, String currentPhone) {
        CursorLoader contactLoader = new DatabaseCursorLoader(context, database, Database.VIEW_CONTACTS_LIST,
                DataNotification.URI_CONTACTS_LIST, debug);
        return withoutCurrentUser(contactLoader, Database.COLUMN_JID, currentJid,
                Database.COLUMN_PHONE_NUMBER, currentPhone);
    }

    @Override
    public CursorLoader loadBlockedUsersList() {
        return new DatabaseCursorLoader(context, database, Database.VIEW_BLOCKED_USER_LIST,
                DataNotification.URI_BLOCKED_USER_LIST, debug);
    }

    @Override
    public boolean hasUsers() {
        final Cursor cursor = database.query(Database.VIEW_USER_LIST, null, null, null, null, null, null);
        final int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }

    @Override
    public void dropAllData() {
        database.beginTransaction();
        try {
            for (String table : Database.ALL_TABLES) {
                database.execSQL("DELETE FROM " + table);
            }
            database.execSQL("DROP VIEW IF EXISTS CHAT_LIST");
            database.setTransactionSuccessful();

            daoSession.clear();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Cursor loadUserByJidOrPhoneNumber(String userJidOrPhoneNumber) {
        return database.query(Database.VIEW_USER_LIST, null, "JID = ? OR PHONE_NUMBER = ?",
                new String[]{userJidOrPhoneNumber, userJidOrPhoneNumber}, null, null, null);
    }

    @Override
    public void updateContactPhoneNumber(String oldPhoneNumber, String newPhoneNumber) {
        UserDetails userDetails = loadUserDetailsByPhoneNumber(oldPhoneNumber);
        if (userDetails != null) {
            userDetails.setPhoneNumber(newPhoneNumber);
            updateUserDetails(userDetails);
        }
    }

    @Override
    public void updateContactJid(String phoneNumber, String jid) {
        UserDetails userDetails = loadUserDetailsByPhoneNumber(phoneNumber);
        updateUserDetailsJid(userDetails, jid);
    }

    /**
     * unique() returns null when nothing matches and throws a DaoException when more than one
     * details row has this phone number.
     */
    private UserDetails loadUserDetailsByPhoneNumber(String phoneNumber) {
        return userDetailsDao.queryBuilder()
                .where(UserDetailsDao.Properties.PhoneNumber.eq(phoneNumber))
                .unique();
    }

    /**
     * A null details row is skipped, so callers can pass a failed lookup straight in.
     */
    private void updateUserDetailsJid(UserDetails userDetails, String jid) {
        if (userDetails != null) {
            userDetails.setJid(jid);
            updateUserDetails(userDetails);
        }
    }

    /**
     * Runs the public-key consistency check before the update so that a key pointing at another
     * JID is cleared in the same write.
     */
    private void updateUserDetails(UserDetails userDetails) {
        checkClearCurrentPk(userDetails);
        userDetailsDao.update(userDetails);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_USER_DETAILS);
    }

    @Override
    public List<ChatMessage> loadSortedByTimeChatMessages(long chatId, boolean ascending, int limit) {
        final QueryBuilder<ChatMessage> queryBuilder = chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.ChatId.eq(chatId));

        if (ascending) {
            queryBuilder.orderAsc(ChatMessageDao.Properties.ProperTime);
        } else {
            queryBuilder.orderDesc(ChatMessageDao.Properties.ProperTime);
        }

        if (limit > 0) {
            queryBuilder.limit(limit);
        }

        return queryBuilder.list();
    }

    @Override
    public List<ChatMessage> loadSendingOutgoingMessages(String userJid) {
        return chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.From.eq(userJid),
                        ChatMessageDao.Properties.State.eq(ChatMessage.State.SENDING.getValue()))
                .list();
    }

    /**
     * Sets every file's foreign key to the message's primary key and writes them all in one
     * transaction; insertOrReplace overwrites file rows whose key already exists.
     */
    private void storeFiles(long messagePKey, List<XFile> files) {
        for (XFile file : files) {
            file.setMessageId(messagePKey);
        }
        fileDao.insertOrReplaceInTx(files);

        dataNotification.notifyChange(DataNotification.URIS_TABLE_FILES);
    }

    @Override
    public void updateFiles(List<XFile> files) {
        fileDao.updateInTx(files);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_FILES);
    }

    @Override
    public void updateFile(XFile file) {
        fileDao.update(file);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_FILES);
    }

    @Override
    public List<XFile> loadFilesToUpload() {
        return fileDao.queryBuilder()
                .where(XFileDao.Properties.ReferenceId.isNull(), XFileDao.Properties.StoreId.isNull())
                .build()
                .list();
    }

    @Override
    public List<ChatMessage> loadMessagesToSend() {
        List<ChatMessage> messages = chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.State.eq(ChatMessage.State.SENDING.getValue()),
                        ChatMessageDao.Properties.Type.eq(ChatMessage.Type.FILE.getValue()))
                .list();

        for (ChatMessage message : messages) {
            checkLoadAdditionalData(message);
            initRecipientFromChat(message);
        }

        return messages;
    }

    @Override
    public void initRecipientFromChat(ChatMessage message) {
        final Chat chat = loadChat(message.getChatId());
        final String chatName = chat.getName();

        if (message.getTo() != null && !message.getTo().equals(chatName)) {
            throw new IllegalStateException("Inconsistent recipient: " + message.getTo()
                    + " vs. " + chatName);
        }
        if (!StringUtils.isValidJid(chatName)) {
            throw new IllegalStateException("Invalid JID: " + chatName);
        }
        message.setTo(chatName);
    }

    @Override
    public List<XFile> loadFiles(long messagePKey) {
        return queryFilesByMessageId.forCurrentThread().setParameter(0, messagePKey).list();
    }

    @Override
    public void deleteChat(String userName) {
        final long chatID = getChatId(userName);
        deleteChat(chatID);
    }

    @Override
    public void deleteGroupChat(String groupName) {
        deleteChat(groupName);
    }

    /**
     * Each message goes through deleteMessage, which also removes its files and can delete the
     * chat once its last message is gone. The final deleteByKey also covers a chat that had no
     * messages, and the name cache is cleared so no deleted Chat is served.
     */
    protected void deleteChat(long chatID) {
        final CloseableListIterator<ChatMessage> iterator = chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.ChatId.eq(chatID))
                .listIterator();
        while (iterator.hasNext()) {
            deleteMessage(iterator.next());
        }

        chatDao.deleteByKey(chatID);
        cacheChatByName.clear();
        dataNotification.notifyChangeChat();
    }

    @Override
    public boolean deleteMessage(long id) {
        final ChatMessage msg = loadMessageById(id);
        if (msg == null) {
            return false;
        } else {
            deleteMessage(msg);
            return true;
        }
    }

    @Override
    public void deleteMessage(ChatMessage message) {
        deleteMessagePlain(message);

        dataNotification.notifyChangeMessage();

        deleteChatIfNoMoreMessages(message.getChatId());
    }

    /**
     * Sends no notification and leaves the chat alone, so batch callers can do both once. For FILE
     * messages without a loaded file list the files are fetched first; the encrypted upload copy
     * and the local copy are removed from disk before the file rows are deleted.
     */
    private void deleteMessagePlain(ChatMessage message) {
        if (message.getFiles() == null) {
            checkLoadAdditionalData(message);
        }
        final List<XFile> files = message.getFiles();

        if (files != null && !files.isEmpty()) {
            for (XFile file : files) {
                deleteFile(file.getEncryptedUploadFile());
                deleteFile(file.getLocalFile());
            }
            fileDao.deleteInTx(files);
            if (debug) {
                Log.d(LOGTAG, "Deleted " + files.size() + " files for " + message.getId());
            }
        }
        chatMessageDao.delete(message);
    }

    @Override
    public void enforceLocalFileCountLimit(ChatMessage.FileMediaType fileMediaType, int fileCountLimit) {
        QueryBuilder<XFile> queryBuilder = fileDao.queryBuilder()
                .offset(fileCountLimit)
                .limit(1000);
        // Joins each file to the message it belongs to, so the media type is read from the message
        // row.
        queryBuilder.join(XFileDao.Properties.MessageId, ChatMessage.class)
                .where(ChatMessageDao.Properties.FileMediaType.eq(fileMediaType.getValue()));
        queryBuilder.where(XFileDao.Properties.LocalFile.isNotNull(), XFileDao.Properties.Type.eq(XFile.FileType.ORIGINAL.getValue()));
        queryBuilder.orderDesc(XFileDao.Properties.DateStored);
        List<XFile> filesToWipeLocally = queryBuilder.list();
        if (debug) {
            Log.d(LOGTAG, "Retrieved " + filesToWipeLocally.size() + " " + fileMediaType + " local files to wipe");
        }

        if (!filesToWipeLocally.isEmpty()) {
            for (XFile file : filesToWipeLocally) {
                deleteFile(file.getLocalFile());
                file.setLocalFile(null);
                file.setDownloadUrl(null);
                file.setDateStored(null);
            }

            fileDao.updateInTx(filesToWipeLocally);
        }
    }

    private void deleteChatIfNoMoreMessages(long chatId) {
        // The Chat built from the id alone is enough for a delete by key; the name cache is
        // cleared because it is keyed by name, not id.
        boolean deleteChat = (chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.ChatId.eq(chatId))
                .count() == 0);
        if (deleteChat) {
            chatDao.delete(new Chat(chatId));
            cacheChatByName.clear();

            dataNotification.notifyChangeChat();
        }
    }

    /**
     * Null or empty paths are ignored. Only regular files are deleted; directories and missing
     * paths are logged as warnings, and a failed delete is visible only in the debug log.
     */
    private void deleteFile(String filepath) {
        if (filepath == null || filepath.isEmpty()) {
            return;
        }

        final File file = new File(filepath);
        if (file.isFile()) {
            boolean deleted = file.delete();
            if (debug) {
                Log.i(LOGTAG, "Deleted file " + filepath + ": " + deleted);
            }
        } else {
            Log.w(LOGTAG, "Not a file, won't delete: " + filepath);
        }
    }

    @Override
    public List<UserDetails> loadUnSyncedContacts() {
        final Query<UserDetails> query = userDetailsDao.queryBuilder()
                .where(UserDetailsDao.Properties.SentToServer.eq(false))
                .build();
        return query.list();
    }

    @Override
    public void updateLocalContacts(Collection<AddressBookContact> addressBookEntries, final long syncVersion) {
        final List<User> users = new ArrayList<>();
        final List<UserDetails> userDetails = new ArrayList<>();
        for (AddressBookContact addressBookEntry : addressBookEntries) {
            users.add(convertToEntity(addressBookEntry));
            if (addressBookEntry.getEmails() != null) {
                for (String email : addressBookEntry.getEmails()) {
                    final UserDetails details = createBasicUserDetails(syncVersion, addressBookEntry);
                    details.setMailAddress(email);
                    userDetails.add(details);
                }
            }
            if (addressBookEntry.getNumbers() != null) {
                for (String phone : addressBookEntry.getNumbers()) {
                    final UserDetails details = createBasicUserDetails(syncVersion, addressBookEntry);
                    details.setPhoneNumber(phone);
                    userDetails.add(details);
                }
            }
        }

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                userDao.insertOrReplaceInTx(users);
                syncUserDetails(userDetails);
                notifyUserChanged();
            }
        });
    }

    /**
     * Clears the name and image caches before notifying, so readers that react to the notification
     * do not get old values.
     */
    private void notifyUserChanged() {
        cacheUserNames.clear();
        cacheUserImageUris.clear();
        dataNotification.notifyChange(DataNotification.URIS_TABLE_USER);
    }

    @Override
    public void syncUserDetails(List<UserDetails> newRemoteUserDetails) {
        int countUpdate = 0;
        int countInsert = 0;

        long start = System.currentTimeMillis();
        for (UserDetails remoteDetails : newRemoteUserDetails) {
            final boolean hasEmail = !TextUtils.isEmpty(remoteDetails.getMailAddress());
            final boolean hasPhone = !TextUtils.isEmpty(remoteDetails.getPhoneNumber());
            if (hasEmail && hasPhone) {
                throw new IllegalStateException("Should have email OR phone, not both");
            }
            final Query<UserDetails> query;
            if (hasEmail) {
                query = queryUserDetailsByEmail.forCurrentThread();
                query.setParameter(0, remoteDetails.getMailAddress());
            } else if (hasPhone) {
                query = queryUserDetailsByPhone.forCurrentThread();
                query.setParameter(0, remoteDetails.getPhoneNumber());
            } else {
                Log.w(LOGTAG, "User collected without mail/phone");
                continue; // for
            }
            // unique() throws a DaoException when more than one stored row has this email or
            // phone.
            final UserDetails existing = query.unique();
            if (existing != null) {
                // The existing JID is kept
                existing.setRawContactId(remoteDetails.getRawContactId());
                existing.setSyncVersion(remoteDetails.getSyncVersion());
                // Clears whichever field the incoming row lacks, so a stored row never keeps an
                // email and a phone at the same time.
                existing.setMailAddress(hasEmail ? remoteDetails.getMailAddress() : null);
                existing.setPhoneNumber(hasPhone ? remoteDetails.getPhoneNumber() : null);

                userDetailsDao.update(existing);
                countUpdate++;
            } else {
                userDetailsDao.insert(remoteDetails);
                countInsert++;
            }
        }

        if (countInsert > 0 || countUpdate > 0) {
            dataNotification.notifyChange(DataNotification.URIS_TABLE_USER_DETAILS);
        }

        if (debug) {
            long time = System.currentTimeMillis() - start;
            Log.d(LOGTAG, "Synced " + newRemoteUserDetails.size() + " user details in " + (time) + " ms with "
                + countUpdate + " updates and " + countInsert + " inserts");
        }
    }

    /**
     * Updates the remote contact hosted on the given phone number. Loads either the remote contact for this phone
     * number, or for this JID, and updates both phone number and JID.
     * If multiple contacts are loaded, they will be merged into one.
     * @param remotePhone the remote contact's phone number
     * @param remoteJid the remote contact's JID
     */
    @Override
    public void updateRemoteContactPhone(String remotePhone, String remoteJid) {
        // Does nothing when both values are null. The query matches on whichever values are given,
        // OR-ing them when both are. The first row found receives both values, even a null one,
        // and every other row is deleted. With rows A (phone P) and B (JID J), A ends up with P
        // and J and B is removed.
        if (remotePhone != null || remoteJid != null) {
            final List<UserDetails> userDetailsList;

            if (remotePhone == null) {
                userDetailsList = userDetailsDao.queryBuilder()
                        .where(UserDetailsDao.Properties.Jid.eq(remoteJid))
                        .list();
            } else if (remoteJid == null) {
                userDetailsList = userDetailsDao.queryBuilder()
                        .where(UserDetailsDao.Properties.PhoneNumber.eq(remotePhone))
                        .list();
            } else {
                userDetailsList = userDetailsDao.queryBuilder()
                        .whereOr(UserDetailsDao.Properties.PhoneNumber.eq(remotePhone),
                                UserDetailsDao.Properties.Jid.eq(remoteJid))
                        .list();
            }

            if (userDetailsList.size() > 0) {
                UserDetails userDetails = userDetailsList.remove(0);
                userDetails.setPhoneNumber(remotePhone);
                userDetails.setJid(remoteJid);
                if (userDetailsList.size() > 0) {
                    userDetailsDao.deleteInTx(userDetailsList);
                }

                updateUserDetails(userDetails);
            }
        }
    }

    @Override
    public void updateRemoteContactEmail(String remoteEmail, String remoteJid) {
        UserDetails userDetails = userDetailsDao.queryBuilder()
                .where(UserDetailsDao.Properties.MailAddress.eq(remoteEmail))
                .unique();
        updateUserDetailsJid(userDetails, remoteJid);
    }

    @Override
    public void markContactsSynced(Collection<UserDetails> contactsToMark) {
        for (UserDetails contact : contactsToMark) {
            contact.setSentToServer(true);
        }
        userDetailsDao.updateInTx(contactsToMark);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_USER_DETAILS);
    }

    @Override
    public long getSyncVersion() {
        final UserDetails latestDetails = userDetailsDao.queryBuilder()
                .orderDesc(UserDetailsDao.Properties.SyncVersion)
                .limit(1)
                .unique();
        return latestDetails != null && latestDetails.getSyncVersion() != null ? latestDetails.getSyncVersion() : 0;
    }

    @Override
    public void removeAllContactsFromOlderSyncs(final long newSyncVersion) {
        // Delete the user details which are from older syncs (are no longer known)
        userDetailsDao.queryBuilder()
                .where(UserDetailsDao.Properties.SyncVersion.lt(newSyncVersion))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
        dataNotification.notifyChange(DataNotification.URIS_TABLE_USER_DETAILS);

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                // Delete the users without details (not known), since details just got updated/deleted
                List<String> rawContactIds = new ArrayList<>();
                Cursor cursor = database.query(Database.VIEW_USER_LIST, new String[] { Database.COLUMN_RAW_CONTACT_ID },
                        "PHONE_NUMBER IS NULL AND JID IS NULL", null, null, null, null);
                try {
                    final int columnIdRawContactId = cursor.getColumnIndex(Database.COLUMN_RAW_CONTACT_ID);
                    while (cursor.moveToNext()) {
                        rawContactIds.add(cursor.getString(columnIdRawContactId));
                        // Keeps collecting until 100 ids are gathered or the cursor is on its last
                        // row; with 250 matching rows, the deletes run for 100, 100 and 50 ids.
                        if (rawContactIds.size() < 100 && !cursor.isLast()) {
                            continue; // while
                        }

                        userDao.queryBuilder()
                                .where(UserDao.Properties.RawContactId.in(rawContactIds))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities();

                        if (debug) {
                            Log.d(LOGTAG, "Deleted user batch of size " + rawContactIds.size());
                        }
                        rawContactIds.clear();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        notifyUserChanged();
    }

    /**
     * The phone number count is 0 when the contact has no number list.
     */
    protected User convertToEntity(AddressBookContact contact) {
        User entity = new User();
        entity.setRawContactId(contact.getId());
        entity.setName(contact.getName());
        entity.setContactImageUri(contact.getImage());
        entity.setStarred(contact.isStarred());
        entity.setTimesContacted(contact.getTimesContacted());
        entity.setNumPhoneNumbers(contact.getNumbers() != null ? contact.getNumbers().size() : 0);
        return entity;
    }

    /**
     * Callers fill in the email or the phone afterwards; a details row carries only one of them.
     */
    protected UserDetails createBasicUserDetails(long syncVersion, AddressBookContact contact) {
        final UserDetails details = new UserDetails();
        details.setRawContactId(contact.getId());
        details.setSyncVersion(syncVersion);
        return details;
    }

    @Override
    public void updateOneToOneChats() {
        long startRaw = SystemClock.uptimeMillis();

        List<Chat> toUpdate = new ArrayList<>();

        final Cursor listCursor = database.query(Database.VIEW_USER_LIST, null, null, null, null, null, null);
        try {
             while (listCursor.moveToNext()) {
                 updateChatWithUserData(listCursor, toUpdate);
             }
        } finally {
            listCursor.close();
        }
        if (!toUpdate.isEmpty()) {
            chatDao.updateInTx(toUpdate);
            cacheChatByName.clear();
            populateChatCache(toUpdate);

            dataNotification.notifyChangeChat();
        }

        if (debug) {
            long time = SystemClock.uptimeMillis() - startRaw;
            Log.d(LOGTAG, "Updated " + toUpdate.size() + " chats in " + time + " ms");
        }
    }

    /**
     * Rows without a JID are skipped and no chat is created here (create is false). When the user
     * has a JID, a chat named by their phone number is deleted with its messages through
     * deleteChat(String). A chat is queued only when its image or title differs from the row.
     */
    private void updateChatWithUserData(final Cursor userCursor, List<Chat> toUpdate) {
        String userJid = userCursor.getString(userCursor.getColumnIndex(Database.COLUMN_JID));
        if (!TextUtils.isEmpty(userJid)) {
            Chat existingChat = loadChat(userJid, Chat.TYPE_USER, false);
            String phoneNumber = userCursor.getString(userCursor.getColumnIndex(Database.COLUMN_PHONE_NUMBER));
            if (!TextUtils.isEmpty(phoneNumber)) {
                Chat localInvitationsChat = loadChat(phoneNumber, Chat.TYPE_USER, false);
                if (localInvitationsChat != null) {
                    deleteChat(phoneNumber);
                }
            }
            String newTitle = userCursor.getString(userCursor.getColumnIndex(Database.COLUMN_NAME));
            String newImage = userCursor.getString(userCursor.getColumnIndex(Database.COLUMN_CONTACT_IMAGE_URI));
            if (existingChat != null && (!StringUtils.equals(newImage, existingChat.getImage())
                    || !StringUtils.equals(newTitle, existingChat.getTitle()))) {
                if (debug) {
                    Log.d(LOGTAG, "Updating chat " + existingChat.getId() + " to \""
                            + newTitle + "\" and \"" + newImage + "\"");
                }

                existingChat.setTitle(newTitle);
                existingChat.setImage(newImage);
                toUpdate.add(existingChat);
            }
        }
    }

    @Override
    public Chat loadChat(long chatId) {
        Chat chat = chatDao.load(chatId);
        populateChatCache(chat);
        return chat;
    }

    @Override
    public Chat loadChat(String name) {
        Chat chat = cacheChatByName.get(name);
        if (chat == null) {
            chat = queryChatByName.forCurrentThread().setParameter(0, name).unique();
            populateChatCache(chat);
        }
        return chat;
    }

    @Override
    public Chat loadChat(String name, String type, boolean create) {
        Chat chat = loadChat(name);
        if (chat == null && create) {
            chat = storeChat(name, type);
        }
        return chat;
    }

    @Override
    public Chat loadChatForMessageId(long messageId) {
        QueryBuilder<Chat> builder = chatDao.queryBuilder();
        builder.join(ChatMessage.class, ChatMessageDao.Properties.ChatId)
                .where(ChatMessageDao.Properties.Id.eq(messageId));
        Chat chat = builder.unique();
        populateChatCache(chat);
        return chat;
    }

    @Override
    public List<Chat> loadChatsNewestSync(int limit) {
        final Query<Chat> query = queryChatNewestSync.forCurrentThread();
        query.setLimit(limit);
        return query.list();
    }

    /**
     * New chats start with the UNKNOWN_USER title. For user chats, a User whose raw contact has a
     * details row with this JID or phone supplies the title and image, and unique() throws if
     * several users match. The participant count is set only for user chats; the chat is then
     * inserted, cached and announced.
     */
    Chat storeChat(String entityName, String type) {
        Chat entity = new Chat();
        entity.setType(type);
        entity.setName(entityName);
        entity.setTitle(Chat.UNKNOWN_USER);

        if (Chat.TYPE_USER.equals(type)) {
            // In case the user has a matching raw contact/user details, use the raw contact data
            final QueryBuilder<User> builder = userDao.queryBuilder();
            final Join<User, UserDetails> details = builder.join(UserDao.Properties.RawContactId, UserDetails.class,
                    UserDetailsDao.Properties.RawContactId);
            details.whereOr(UserDetailsDao.Properties.Jid.eq(entityName),
                    UserDetailsDao.Properties.PhoneNumber.eq(entityName));
            User contact = builder.unique();
            if (contact != null) {
                entity.setTitle(contact.getName());
                entity.setImage(contact.getContactImageUri());
            }
            entity.setNumOfParticipants(2); // 1-1 chats always have 2 participants
        }

        chatDao.insert(entity);
        populateChatCache(entity);
        dataNotification.notifyChangeChat();
        return entity;
    }

    @Override
    public List<Chat> loadDirtyChats() {
        QueryBuilder<Chat> chatBuilder = chatDao.queryBuilder();
        chatBuilder.where(ChatDao.Properties.Dirty.eq(true));
        List<Chat> chats = chatBuilder.list();
        populateChatCache(chats);

        return chats;
    }

    @Override
    public UserDetails loadUserDetailsForJid(String userJid) {
        return queryUserDetailsByJid.forCurrentThread().setParameter(0, userJid).unique();
    }

    @Override
    public List<UserDetails> loadUserDetailsForJids(List<String> list) {
        return userDetailsDao.queryBuilder()
                .where(UserDetailsDao.Properties.Jid.in(list))
                .list();
    }

    @Override
    public void updateBlockedUser(BlockedUser blockedUser) {
        blockedUserDao.update(blockedUser);
    }

    @Override
    public List<BlockedUser> loadAllBlockedUsers() {
        return blockedUserDao.loadAll();
    }

    @Override
    public void insertOrUpdateUserDetails(UserDetails profile) {
        checkClearCurrentPk(profile);
        userDetailsDao.insertOrReplace(profile);
    }

    /**
     * Only acts when both the JID and the current key id are set. If the referenced key belongs to
     * another JID, both the current public key id and the keyblock key id are cleared on this
     * instance, which the caller then writes: a row for a@x pointing at a key of b@x loses both
     * ids. A key id with no stored key is left in place but logged and tracked.
     */
    private void checkClearCurrentPk(UserDetails profile) {
        final Long currentPkId = profile.getCurrentPublicKeyId();
        final String userJid = profile.getJid();

        if (userJid != null && currentPkId != null) {
            final PublicKey currentPk = daoSession.getPublicKeyDao().load(currentPkId);
            if (currentPk != null) {
                if (!userJid.equals(currentPk.getJid())) {
                    if (debug) {
                        Log.d(LOGTAG, "Clearing current PK for " + userJid
                                + " - PK is for " + currentPk.getJid());
                    }
                    profile.setCurrentPublicKeyId(null);
                    profile.setCurrentKeyblockKeyId(null);
                }
            } else {
                Exception e = new Exception("Invalid current PK FK " + currentPkId + " for "
                        + profile.getId() + " (" + userJid + ")");
                Log.e(LOGTAG, "Illegal internal state", e);
                AnalyticsTrackerInstance.trackException(e);
            }
        }
    }

    @Override
    public List<UserDetails> loadAllUserDetails() {
        return userDetailsDao.loadAll();
    }

    @Override
    public List<UserDetails> loadUserDetailsWithPhoneNumbers() {
        final QueryBuilder<UserDetails> queryBuilder = userDetailsDao.queryBuilder();
        queryBuilder.where(UserDetailsDao.Properties.PhoneNumber.isNotNull());
        return queryBuilder.list();
    }

    @Override
    public List<UserDetails> loadUserDetailsWithJids() {
        final QueryBuilder<UserDetails> queryBuilder = userDetailsDao.queryBuilder();
        queryBuilder.where(UserDetailsDao.Properties.Jid.isNotNull());
        return queryBuilder.list();
    }

    @Override
    public void insertOrUpdateUser(User user) {
        userDao.insertOrReplace(user);
    }

    @Override
    public List<User> loadAllUsers() {
        return userDao.loadAll();
    }

    @Override
    public User loadUserForJid(String jid) {
        final QueryBuilder<User> queryBuilder = userDao.queryBuilder();
        queryBuilder.join(UserDao.Properties.RawContactId, UserDetails.class, UserDetailsDao.Properties.RawContactId)
                .where(UserDetailsDao.Properties.Jid.eq(jid));
        return queryBuilder.unique();
    }

    @Override
    public List<Chat> loadAllChats() {
        List<Chat> chats = chatDao.loadAll();
        populateChatCache(chats);
        return chats;
    }

    @Override
    public List<Chat> loadChatsOneToOne() {
        List<Chat> chats = chatDao.queryBuilder()
                .where(ChatDao.Properties.Type.eq(Chat.TYPE_USER),
                        ChatDao.Properties.Name.like("%@%"))
                .list();
        populateChatCache(chats);
        return chats;
    }

    @Override
    public void updateChat(Chat chat) {
        chatDao.update(chat);
        cacheChatByName.clear();
        populateChatCache(chat);
        dataNotification.notifyChangeChat();
    }

    private void populateChatCache(Iterable<Chat> chats) {
        for (Chat chat : chats) {
            populateChatCache(chat);
        }
    }

    /**
     * Chats without a name cannot be keyed and are skipped; a put replaces any entry with the same
     * name.
     */
    private void populateChatCache(Chat chat) {
        if (chat == null || chat.getName() == null) {
            return;
        }
        cacheChatByName.put(chat.getName(), chat);
    }

    /**
     * Only FILE messages get files; their file list is replaced with what is stored for the
     * message id.
     */
    private void checkLoadAdditionalData(ChatMessage chatMessage) {
        if (chatMessage == null || chatMessage.getType() != ChatMessage.Type.FILE) {
            return;
        }
        List<XFile> files = loadFiles(chatMessage.getId());
        chatMessage.setFiles(files);
    }

    @Override
    public ChatMessage loadMessageByArchiveId(String archiveId) {
        ChatMessage chatMessage = queryMessageByArchiveId.forCurrentThread()
                .setParameter(0, archiveId)
                .unique();
        checkLoadAdditionalData(chatMessage);
        return chatMessage;
    }

    @Override
    public ChatMessage loadMessageByMessageId(String from, String messageId) {
        // Sender at index 0 and message id at index 1; unique() throws if several messages match
        // both.
        ChatMessage chatMessage = queryMessageByFromAndMessageId.forCurrentThread()
                .setParameter(0, from)
                .setParameter(1, messageId)
                .unique();
        checkLoadAdditionalData(chatMessage);
        return chatMessage;
    }

    @Override
    public ChatMessage loadMessageById(long id) {
        ChatMessage chatMessage = chatMessageDao.load(id);
        checkLoadAdditionalData(chatMessage);
        return chatMessage;
    }

    @Override
    public void deleteAllMessagesBeforeServertime(long chatId, long serverTime) {
        QueryBuilder<ChatMessage> queryBuilder = chatMessageDao.queryBuilder();
        Query<ChatMessage> query = queryBuilder.where(
                ChatMessageDao.Properties.ServerTime.lt(serverTime),
                ChatMessageDao.Properties.ChatId.eq(chatId))
                .build();

        CloseableListIterator<ChatMessage> iterator = query.listIterator();
        while (iterator.hasNext()) {
            ChatMessage chatMessage = iterator.next();
            deleteMessagePlain(chatMessage);
        }

        dataNotification.notifyChange(DataNotification.URIS_TABLE_MESSAGES);
        deleteChatIfNoMoreMessages(chatId);
    }

    @Override
    public List<ChatMessage> loadUnreadMessagesForChat(String chatJid, String currentUserJid) {
        QueryBuilder<ChatMessage> queryBuilder = getUnseenMessagesForChat(chatJid, currentUserJid);
        return queryBuilder != null ? queryBuilder.list() : Collections.<ChatMessage>emptyList();
    }

    /**
     * Also writes 0 as the chat's last-seen time when none is stored yet. Unread means: in this
     * chat, not from the current user, not a ROOM_STATUS message, and server time after last seen;
     * with last seen 500, a message at 500 is read and one at 501 is unread. Rows with NULL sender
     * or NULL server time fail these comparisons and are not counted.
     */
    private QueryBuilder<ChatMessage> getUnseenMessagesForChat(String chatJid, String currentUserJid) {
        QueryBuilder<ChatMessage> queryBuilder = null;

        Chat chat = loadChat(chatJid);
        if (chat != null) {
            Long lastSeenMessageTimestamp = chat.getLastSeenMessageTimestamp();

            // Store 0 as the timestamp if none is set yet
            if (lastSeenMessageTimestamp == null) {
                lastSeenMessageTimestamp = 0L;
                chat.setLastSeenMessageTimestamp(lastSeenMessageTimestamp);
                chatDao.update(chat);
            }

            queryBuilder = chatMessageDao.queryBuilder()
                    .where(ChatMessageDao.Properties.ChatId.eq(chat.getId()),
                            ChatMessageDao.Properties.From.notEq(currentUserJid),
                            ChatMessageDao.Properties.Type.notEq(ChatMessage.Type.ROOM_STATUS.getValue()),
                            ChatMessageDao.Properties.ServerTime.gt(lastSeenMessageTimestamp));
        }

        return queryBuilder;
    }

    @Override
    public int getUnreadMessagesCount(String chatJid, String currentUserJid) {
        QueryBuilder<ChatMessage> queryBuilder = getUnseenMessagesForChat(chatJid, currentUserJid);
        return queryBuilder != null ? (int) queryBuilder.count() : 0;
    }

    @Override
    public void updateChatLastSeenMessageTimestamp(@Nonnull String chatName) {
        final Chat chat = loadChat(chatName);
        if (chat != null) {
            Long latestMessageTimestamp = getLatestMessageTime(chat.getId());
            chat.setLastSeenMessageTimestamp(latestMessageTimestamp);
            chatDao.update(chat);
        }
    }

    /**
     * The chat id is written into the SQL text; the compiled statement is closed in finally even
     * if the query throws.
     */
    private Long getLatestMessageTime(long chatId) {
        String query =
                "SELECT MAX(" + ChatMessageDao.Properties.ServerTime.columnName + ") "
                        + "FROM MESSAGES WHERE "
                        + ChatMessageDao.Properties.ChatId.columnName + " = '" + chatId + "'";

        DatabaseStatement statement = database.compileStatement(query);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    @Override
    public void updateMessage(ChatMessage chatMessage) {
        updateProperMessageTime(chatMessage);
        chatMessageDao.update(chatMessage);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_MESSAGES);
    }

    @Override
    public void updateMessages(List<ChatMessage> chatMessages) {
        for (ChatMessage message : chatMessages) {
            updateProperMessageTime(message);
        }
        chatMessageDao.updateInTx(chatMessages);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_MESSAGES);
    }

    @Override
    public void unblockUser(String jidToUnBlock) {
        blockedUserDao.queryBuilder()
                .where(BlockedUserDao.Properties.Jid.eq(jidToUnBlock))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
        dataNotification.notifyChange(DataNotification.URIS_BLOCKED_USERS);
    }

    @Override
    public void storeHistoryLogEntry(final HistoryLogEntry entry) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                long lastSyncNumber = 1;
                HistoryLogEntry last = getLatestHistorySyncLogPlain(false);
                if (last != null) {
                    lastSyncNumber = last.getSyncNumber() + 1;
                }
                entry.setSyncNumber(lastSyncNumber);
                historyLogEntryDao.insert(entry);
            }
        });

        QueryBuilder<HistoryLogEntry> builder = historyLogEntryDao.queryBuilder();
        builder.orderDesc(HistoryLogEntryDao.Properties.SyncNumber)
                .offset(1000)
                .limit(2000);
        List<HistoryLogEntry> toRemove = builder.list();
        if (!toRemove.isEmpty()) {
            historyLogEntryDao.deleteInTx(toRemove);
        }
    }

    @Override
    public HistoryLogEntry loadLatestHistoryLogEntry(boolean nonNullLastArchiveId) {
        HistoryLogEntry syncLog = getLatestHistorySyncLogPlain(nonNullLastArchiveId);
        if (syncLog != null && ARCHIVE_ID_INVALIDATED.equals(syncLog.getLastArchiveId())) {
            syncLog = null;
        }
        return syncLog;
    }

    private HistoryLogEntry getLatestHistorySyncLogPlain(boolean nonNullLastArchiveId) {
        QueryBuilder<HistoryLogEntry> builder = historyLogEntryDao.queryBuilder();
        if (nonNullLastArchiveId) {
            builder.where(HistoryLogEntryDao.Properties.LastArchiveId.isNotNull());
        }
        return builder.orderDesc(HistoryLogEntryDao.Properties.SyncNumber)
                .limit(1)
                .unique();
    }

    @Override
    public void storeInvalidationHistoryLogEntry() {
        HistoryLogEntry historyLogEntry = new HistoryLogEntry();
        historyLogEntry.setLastArchiveId(ARCHIVE_ID_INVALIDATED);
        historyLogEntry.setClientTimestamp(System.currentTimeMillis());

        storeHistoryLogEntry(historyLogEntry);
    }

    @Override
    public void blockUser(String jidToBlock) {
        BlockedUser blockedUser = new BlockedUser();
        blockedUser.setJid(jidToBlock);
        blockedUserDao.insertOrReplace(blockedUser);
    }

    /**
     * Prefers a positive server time, falls back to local time and leaves proper time unchanged
     * when neither is set: server time 0 with local time 1234 gives 1234.
     */
    private static void updateProperMessageTime(ChatMessage chatMessage) {
        Long serverTime = chatMessage.getServerTime();
        if (serverTime != null && serverTime > 0) {
            chatMessage.setProperTime(serverTime);
        } else {
            Long time = chatMessage.getTime();
            if (time != null) {
                chatMessage.setProperTime(time);
            }
        }
    }

    @Override
    public PendingMessageInfo loadPendingMessageInfo(String messageId) {
        return pendingMessageInfoDao.queryBuilder()
                .where(PendingMessageInfoDao.Properties.MessageId.eq(messageId))
                .unique();
    }

    @Override
    public void insertOrReplacePendingMessageInfo(PendingMessageInfo pendingMessageInfo) {
        pendingMessageInfoDao.insertOrReplace(pendingMessageInfo);
    }

    @Override
    public void deletePendingMessageInfo(long pendingMessageInfoId) {
        pendingMessageInfoDao.deleteByKey(pendingMessageInfoId);
    }

    @Override
    public void setUserTrusted(String userJid, byte[] trustedPublicKeyId) {
        TrustedUser trustedUser = new TrustedUser();
        trustedUser.setJid(userJid);
        trustedUser.setTrustedKeyId(trustedPublicKeyId);
        trustedUserDao.insert(trustedUser);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_USER_DETAILS);
    }

    @Override
    public void setUserNotTrusted(String userJid) {
        TrustedUser trustedUser = getTrustedUser(userJid);
        trustedUserDao.delete(trustedUser);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_USER_DETAILS);
    }

    @Override
    public boolean isUserTrusted(String userJid) {
        final CursorLoader cursorLoader = loadTrustedUsers();
        cursorLoader.setSelection("JID == ?");
        cursorLoader.setSelectionArgs(new String[] {userJid});
        Cursor cursor = cursorLoader.loadInBackground();

        boolean isTrusted = false;

        if (cursor != null) {
            try {
                isTrusted = cursor.getCount() == 1;
            } finally {
                cursor.close();
            }
        }
        return isTrusted;
    }

    @Override
    public TrustedUser getTrustedUser(String userJid) {
        return queryTrustedUserByJid.forCurrentThread().setParameter(0, userJid).unique();
    }

    @Override
    public CursorLoader loadTrustedUsers() {
        return new DatabaseCursorLoader(context, database, Database.VIEW_TRUSTED_USERS,
                DataNotification.URI_TRUSTED_USERS_LIST, debug);
    }

    @Override
    public Profile loadProfileByJid(String jid) {
        if (jid == null) {
            return null;
        }
        Profile profile = profilesByJid.get(jid);
        if (profile == null) {
            profile = queryProfileByJid.forCurrentThread().setParameter(0, jid).unique();
            if (profile != null) {
                profilesByJid.put(jid, profile);
            }
        }
        return profile;
    }

    @Override
    @Nullable
    public Profile loadEnabledProfileForPhoneNumber(String phone) {
        List<Profile> profiles = queryProfileByPhoneAndEnabled
                .forCurrentThread()
                .setParameter(0, phone)
                .list();
        Profile result = null;
        if (profiles.size() == 1) {
            result = profiles.get(0);
        } else if (!profiles.isEmpty()) {
            Log.w(LOGTAG, "More than 1 enabled profile for phone");
        }
        return result;
    }

    @Override
    public List<Profile> loadAllProfiles() {
        List<Profile> profiles = profileDao.loadAll();
        for (Profile profile : profiles) {
            profilesByJid.put(profile.getJid(), profile);
        }
        return profiles;
    }

    @Override
    public void insertOrReplaceProfile(Profile profile) {
        profileDao.insertOrReplace(profile);
        profilesByJid.put(profile.getJid(), profile);
        dataNotification.notifyChange(DataNotification.URIS_TABLE_PROFILE);
    }

    @Override
    public boolean isUserKnown(String userJid) {
        boolean result = true;

        if (!checkUserInDatabase(userJid)) {
            Profile userProfile = loadProfileByJid(userJid);
            result = userProfile != null && checkUserInDatabase(userProfile.getPhone());
        }

        return result;
    }

    /**
     * Only existence counts; the cursor is closed after counting.
     */
    private boolean checkUserInDatabase(String identifier) {
        boolean result = false;
        Cursor c = loadUserByJidOrPhoneNumber(identifier);
        if (c != null) {
            try {
                result = c.getCount() > 0;
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Gets display name for a chat, which can either be a user chat or group chat
     * @param chatNameOrJid the chat name
     * @return the display name
     */
    @Override
    @Nullable
    public String getChatTitle(@Nonnull String chatNameOrJid) {
        // No chat, or a user chat, uses the contact name; a group chat uses its stored title. Any
        // other type throws IllegalArgumentException.
        String name;
        Chat chat = loadChat(chatNameOrJid);
        if (chat == null) {
            name = getUserName(chatNameOrJid);
        } else if (Chat.TYPE_USER.equals(chat.getType())) {
            name = getUserName(chatNameOrJid);
        } else if (Chat.TYPE_GROUP.equals(chat.getType())) {
            name = chat.getTitle();
        } else {
            throw new IllegalArgumentException("Unexpected type for chat: " + chat);
        }
        return name;
    }

    @Override
    @Nullable
    public String getUserName(@Nonnull String jidOrPhone) {
        String result = queryUserName(jidOrPhone);
        if (result == null) {
            Profile profile = loadProfileByJid(jidOrPhone);
            if (profile != null) {
                result = queryUserName(profile.getPhone());
                if (result == null) {
                    result = profile.getPhone();
                }
            }
        }
        return result;
    }

    /**
     * A row found with a NULL name is cached as "" and turned back into null on later hits, so it
     * is not queried again within the cache expiry. Ids without any row are not cached and are
     * queried every time.
     */
    private String queryUserName(String jidOrPhone) {
        String result = cacheUserNames.get(jidOrPhone);
        if (result == null) {
            Cursor c = loadUserByJidOrPhoneNumber(jidOrPhone);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        result = c.getString(c.getColumnIndex(Database.COLUMN_NAME));
                        cacheUserNames.put(jidOrPhone, result != null ? result : "");
                    }
                } finally {
                    c.close();
                }
            }
        } else if (result.length() == 0) {
            result = null;
        }
        return result;
    }

    @Override
    public String getChatImage(@Nonnull String chatNameOrJid) {
        String image;
        Chat chat = loadChat(chatNameOrJid);
        if (chat != null && chat.isGroupChat()) {
            image = chat.getImage();
        } else {
            image = getUserImage(chatNameOrJid);
        }
        return image;
    }

    @Override
    public String getChatImage(@Nonnull Cursor chatCursor) {
        String image;
        String type = chatCursor.getString(chatCursor.getColumnIndex(Database.COLUMN_TYPE));
        if (Chat.TYPE_GROUP.equals(type)) {
            image = chatCursor.getString(chatCursor.getColumnIndex(Database.COLUMN_CHAT_IMAGE));
        } else {
            String entityName = chatCursor.getString(chatCursor.getColumnIndex(Database.COLUMN_CHAT_NAME));
            image = getUserImage(entityName);
        }
        return image;
    }

    @Override
    public String getUserImage(@Nonnull String jidOrPhone) {
        String result = getImageFromUserProfile(jidOrPhone);
        if (result == null) {
            result = cacheUserImageUris.get(jidOrPhone);
            if (result == null) {
                Cursor c = loadUserByJidOrPhoneNumber(jidOrPhone);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            result = c.getString(c.getColumnIndex(Database.COLUMN_CONTACT_IMAGE_URI));
                            cacheUserImageUris.put(jidOrPhone, result != null ? result : "");
                        }
                    } finally {
                        c.close();
                    }
                }
            } else if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * The profile's local picture file, or null when no profile exists for this key.
     */
    private String getImageFromUserProfile(String jidOrPhone) {
        String result;
        Profile profile = loadProfileByJid(jidOrPhone);
        result = profile != null ? profile.getPictureLocalFile() : null;
        return result;
    }

    @Override
    public String getUserImage(@Nonnull Cursor cursor) {
        String result;
        String jid = cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID));
        if (jid != null) {
            result = getImageFromUserProfile(jid);
            if (result != null) {
                return result;
            }
        }
        result = cursor.getString(cursor.getColumnIndex(Database.COLUMN_CONTACT_IMAGE_URI));
        return result;
    }

    @Override
    public List<ChatMessage> loadDeliveredUnacknowledgedMessages() {
        return chatMessageDao.queryBuilder()
                .where(ChatMessageDao.Properties.State.eq(ChatMessage.State.DELIVERED.getValue()),
                        ChatMessageDao.Properties.ChatId.notIn(loadAllGroupChatIds()) // group chats are excluded
                ).list();
    }

    /**
     * Group chats are matched on their type column against ChatMessage.ChatType.GROUP's string and
     * are also put in the name cache.
     */
    private List<Long> loadAllGroupChatIds() {
        List<Long> chatIds = new ArrayList<>();
        List<Chat> groupChats = chatDao.queryBuilder()
                .where(ChatDao.Properties.Type.eq(ChatMessage.ChatType.GROUP.getString()))
                .list();
        populateChatCache(groupChats);

        for (Chat groupChat : groupChats) {
            chatIds.add(groupChat.getId());
        }
        return chatIds;
    }

    @Override
    public void setMessagesDeliveryAcknowledged(List<ChatMessage> chatMessages) {
        List<ChatMessage> chatMessagesToUpdate = new ArrayList<>();
        for (ChatMessage message : chatMessages) {
            if (message.getState() != ChatMessage.State.DELIVERY_ACKNOWLEDGED) {
                message.setState(ChatMessage.State.DELIVERY_ACKNOWLEDGED);
                chatMessagesToUpdate.add(message);
            }
        }

        chatMessageDao.updateInTx(chatMessagesToUpdate);
    }
}
