/*
 * Defines the schema of the app's encrypted SQLite database on top of generated DAO tables:
 * column, table and view names as constants, plus SQL strings that build views over users,
 * messages and chats. onCreate and createAllTables build every table and every view except the
 * chat list. onUpgrade walks a fall-through switch from the stored version up to VERSION, and
 * falls back to dropping and rebuilding everything when there is no case for the old version. The
 * chat list view embeds the current user's jid in its SQL, so it is built separately through
 * updateChatListView and getChatListViewCreateSql whenever that jid is known or changes.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.PendingMessageInfoDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ProfileDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.PublicKeyDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.TrustedUserDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsDao;

import de.greenrobot.dao.database.EncryptedDatabaseOpenHelper;

import net.sqlcipher.database.SQLiteException;

public class Database extends EncryptedDatabaseOpenHelper {

    /**
     * Row id column shared by the tables and views below; several views select or alias it
     * explicitly, so the name must stay "_id".
     */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_JID = "JID";
    public static final String COLUMN_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String COLUMN_MAIL_ADDRESS = "MAIL_ADDRESS";
    public static final String COLUMN_CHAT_TIME = "CHAT_TIME";
    public static final String COLUMN_CHAT_ID = "CHAT_ID";
    public static final String COLUMN_RAW_CONTACT_ID = "RAW_CONTACT_ID";

    /**
     * These take the column names from the generated DAO properties, so they follow the DAO schema
     * instead of a hand-typed string.
     */
    public static final String COLUMN_ARCHIVE_ID = ChatMessageDao.Properties.ArchiveId.columnName;
    public static final String COLUMN_MESSAGE_ID = ChatMessageDao.Properties.MessageId.columnName;
    public static final String COLUMN_MESSAGE = ChatMessageDao.Properties.Message.columnName;
    public static final String COLUMN_PROPER_TIME = ChatMessageDao.Properties.ProperTime.columnName;
    //TODO: remove duplicates
    public static final String COLUMN_TYPE = "TYPE";
    /**
     * Alias given to PROPER_TIME in the last-3-messages view; CHAT_LIST then selects it under this
     * name.
     */
    public static final String COLUMN_TIME = "TIME"; //used from views
    public static final String COLUMN_SENDER = "SENDER";
    /**
     * Column added to MESSAGES by the version 45 migration and backfilled by the version 46 and 48
     * steps.
     */
    public static final String COLUMN_MEDIA_TYPE = "FILE_MEDIA_TYPE";
    public static final String COLUMN_STATE = "STATE";
    public static final String COLUMN_STARRED = UserDao.Properties.Starred.columnName;
    public static final String COLUMN_TIMES_CONTACTED = UserDao.Properties.TimesContacted.columnName;
    public static final String COLUMN_NUM_PHONE_NUMBERS = UserDao.Properties.NumPhoneNumbers.columnName;

    /**
     * Alias for the messages TYPE column in the chat-messages-with-sender view, because the last-3
     * view and the chat list read TYPE under this name.
     */
    public static final String COLUMN_MESSAGE_TYPE = "MESSAGE_TYPE";
    /**
     * The _1 and _2 names label the second-newest and third-newest non-status message of a chat,
     * produced by getLast3ChatMessagesSubQuery.
     */
    public static final String COLUMN_MESSAGE_TYPE_1 = "MESSAGE_TYPE_1";
    public static final String COLUMN_MESSAGE_TYPE_2 = "MESSAGE_TYPE_2";

    public static final String COLUMN_MESSAGE_ID_1 = "MESSAGE_ID_1";
    public static final String COLUMN_MESSAGE_ID_2 = "MESSAGE_ID_2";

    public static final String COLUMN_CHAT_NAME = ChatDao.Properties.Name.columnName;
    public static final String COLUMN_CHAT_TITLE = ChatDao.Properties.Title.columnName;
    public static final String COLUMN_CHAT_IMAGE = ChatDao.Properties.Image.columnName;

    public static final String COLUMN_SENDER_1 = "SENDER_1";
    public static final String COLUMN_SENDER_2 = "SENDER_2";

    public static final String COLUMN_MEDIA_TYPE_1 = "MESSAGE_FILE_MEDIA_TYPE_1";
    public static final String COLUMN_MEDIA_TYPE_2 = "MESSAGE_FILE_MEDIA_TYPE_2";

    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_CONTACT_IMAGE_URI = "CONTACT_IMAGE_URI";
    public static final String COLUMN_PROFILE_IMAGE_URI = "PROFILE_IMAGE_URI";
    public static final String COLUMN_SYNC_VERSION = "SYNC_VERSION";
    public static final String COLUMN_SENT_TO_SERVER = "SENT_TO_SERVER";
    public static final String COLUMN_NUM_OF_PARTICIPANTS = "NUM_OF_PARTICIPANTS";
    public static final String COLUMN_SERVER_TIME = "SERVER_TIME";


    public static final String DATABASE_NAME = "ALOHA";
    /**
     * Name of an older database file that onCreate deletes before building the new schema.
     */
    public static final String OLD_DATABASE_NAME = "MESSENGER_DATA";
    public static final String TAG = "Database";

    public static final String TABLE_USER_DETAILS = "USER_DETAILS";
    public static final String TABLE_MESSAGES = "MESSAGES";
    public static final String TABLE_CHATS = "CHATS";

    public static final String TABLE_FILES = "FILES";
    public static final String TABLE_USERS = "USERS";
    public static final String TABLE_BLOCKED_USERS = "BLOCKED_USERS";

    public static final String VIEW_USER_LIST = "USER_LIST";
    public static final String VIEW_CHAT_MESSAGES_WITH_SENDER = "CHAT_MESSAGES_WITH_SENDER";
    public static final String VIEW_LAST_3_MESSAGES_IN_CHAT = "LAST_3_MESSAGES_IN_CHAT";
    public static final String VIEW_CHAT_LIST = "CHAT_LIST";
    public static final String VIEW_BLOCKED_USER_LIST = "BLOCKED_USER_LIST";
    public static final String VIEW_CONTACTS_LIST = "CONTACTS_LIST";
    public static final String VIEW_TRUSTED_USERS = "TRUSTED_USERS";

    /**
     * When this is raised, onUpgrade needs a new case for the previous value; otherwise an upgrade
     * from it reaches default and drops all data.
     */
    public static final int VERSION = 60;

    public static final String[] ALL_TABLES = {TABLE_USERS, TABLE_USER_DETAILS, TABLE_CHATS, TABLE_MESSAGES,
            TABLE_BLOCKED_USERS, TABLE_FILES, "HISTORY_LOG_ENTRY", "PUBLIC_KEY",
            "KEYBLOCK", "KEYBLOCK_KEY", "ENCRYPTED_DATA"};
    /**
     * dropAllViewsAndTables drops these by name. CHAT_LIST is listed here although createAllTables
     * does not build it; updateChatListView creates it.
     */
    public static final String[] ALL_VIEWS = {VIEW_USER_LIST, VIEW_CHAT_MESSAGES_WITH_SENDER,
            VIEW_LAST_3_MESSAGES_IN_CHAT, VIEW_CHAT_LIST, VIEW_BLOCKED_USER_LIST, VIEW_CONTACTS_LIST, VIEW_TRUSTED_USERS};
    /**
     * Kept only so onCreate can delete the old database file.
     */
    private final Context context;

    /**
     * One row per blocked JID: BLOCKED_USERS is joined to USER_DETAILS by JID, then to USERS by
     * RAW_CONTACT_ID, and MAX collapses the several user rows a JID can match into one.
     */
    public static final String CREATE_BLOCKED_USERS_VIEW =
            "CREATE VIEW " + VIEW_BLOCKED_USER_LIST
                    + " AS SELECT MAX(" + COLUMN_ID + ") AS " + COLUMN_ID + ", "
                    + COLUMN_RAW_CONTACT_ID + ", " + COLUMN_JID + ", "
                    + "MAX(" + COLUMN_NAME + ") AS " + COLUMN_NAME + ", "
                    + "MAX(" + COLUMN_CONTACT_IMAGE_URI + ") AS " + COLUMN_CONTACT_IMAGE_URI + ", "
                    + "MAX(" + COLUMN_PHONE_NUMBER + ") AS " + COLUMN_PHONE_NUMBER + ", "
                    + "MAX(" + COLUMN_MAIL_ADDRESS + ") AS " + COLUMN_MAIL_ADDRESS + " "
                    + "FROM " + TABLE_USERS + " "
                    + "JOIN (SELECT " + COLUMN_RAW_CONTACT_ID + ", " + COLUMN_JID + ", "
                    + COLUMN_PHONE_NUMBER + ", " + COLUMN_MAIL_ADDRESS + " FROM " + TABLE_BLOCKED_USERS + " "
                    + "JOIN " + TABLE_USER_DETAILS + " USING (" + COLUMN_JID + ")) USING (" + COLUMN_RAW_CONTACT_ID + ") "
                    + "GROUP BY " + COLUMN_JID + ";";

    /**
     * Users joined with their details, leaving out details whose raw contact is in the blocked
     * view. IFNULL prefers the contact image and uses the profile image only when the contact
     * image is NULL. Rows with neither a phone number nor a JID are dropped. Shared by the user
     * list and contacts views.
     */
    private static final String USER_DETAILS_VIEW_SELECT_QUERY =
            "SELECT " + TABLE_USERS + "." + COLUMN_ID + ", " + COLUMN_RAW_CONTACT_ID + ", " + COLUMN_NAME + ", "
                    + "IFNULL(" + COLUMN_CONTACT_IMAGE_URI + ", " + COLUMN_PROFILE_IMAGE_URI + ") AS "
                    + COLUMN_CONTACT_IMAGE_URI + ", " + COLUMN_JID + ", "
                    + COLUMN_PHONE_NUMBER + ", " + COLUMN_MAIL_ADDRESS
                    + ", " + COLUMN_STARRED + ", " + COLUMN_TIMES_CONTACTED + ", " + COLUMN_NUM_PHONE_NUMBERS
                    + " FROM " + TABLE_USERS
                    + " LEFT JOIN (SELECT * FROM " + TABLE_USER_DETAILS
                    + " WHERE " + COLUMN_RAW_CONTACT_ID + " NOT IN " + "(SELECT " + COLUMN_RAW_CONTACT_ID + " FROM " + VIEW_BLOCKED_USER_LIST + ")"
                    + ") USING (" + COLUMN_RAW_CONTACT_ID + ") "
                    + "WHERE "
                    + COLUMN_PHONE_NUMBER + " IS NOT NULL OR " + COLUMN_JID + " IS NOT NULL";

    /**
     * Same rows as the shared query, sorted by name without regard to letter case.
     */
    public static final String CREATE_USER_DETAILS_VIEW =
            "CREATE VIEW " + VIEW_USER_LIST + " AS "
                    + USER_DETAILS_VIEW_SELECT_QUERY
                    + " ORDER BY " + COLUMN_NAME + " COLLATE NOCASE";

    /**
     * Each message with its sender's display name. The LEFT JOIN keeps messages whose sender has
     * no row in USER_LIST, giving them a NULL name. Rows are ordered by chat and then by time.
     */
    public static final String CREATE_CHAT_MESSAGES_WITH_SENDER_NAME_VIEW =
            "CREATE VIEW " + VIEW_CHAT_MESSAGES_WITH_SENDER + " AS SELECT "
                    + "_id, " + COLUMN_MESSAGE_ID + ", " + COLUMN_CHAT_ID + ", " + COLUMN_MESSAGE + ", "
                    + COLUMN_SENDER + ", " + COLUMN_TYPE + " AS " + COLUMN_MESSAGE_TYPE + ", "
                    + COLUMN_PROPER_TIME + ", " + COLUMN_NAME + ", "
                    + COLUMN_MEDIA_TYPE + ", "
                    + COLUMN_STATE
                    + " FROM " + Database.TABLE_MESSAGES + " AS m LEFT JOIN (SELECT " + Database.COLUMN_NAME + ", " + Database.COLUMN_JID
                    + " FROM " + Database.VIEW_USER_LIST + ") AS u " + "ON m." + Database.COLUMN_SENDER + " == " + Database.COLUMN_JID
                    + " ORDER BY " + Database.COLUMN_CHAT_ID + ", " + Database.COLUMN_PROPER_TIME;

    /**
     * One row per chat from the messages-with-sender view, skipping room status messages. The _1
     * and _2 columns come from correlated subqueries keyed on the outer alias "a", so each one
     * looks only at messages of the same chat.
     */
    public static final String CREATE_LAST_3_MESSAGES_IN_CHAT_VIEW =
            "CREATE VIEW " + VIEW_LAST_3_MESSAGES_IN_CHAT + " AS SELECT "
                    + Database.COLUMN_CHAT_ID + ", "
                    + Database.COLUMN_ID + " AS " + Database.COLUMN_MESSAGE_ID + ", "
                    + Database.COLUMN_MESSAGE + ", "
                    + Database.COLUMN_PROPER_TIME + " AS " + Database.COLUMN_TIME + ", "
                    + Database.COLUMN_SENDER + ", "
                    + Database.COLUMN_MESSAGE_TYPE + ", "
                    + Database.COLUMN_MEDIA_TYPE + ", "
                    + Database.COLUMN_NAME
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_ID, 1, 2, Database.COLUMN_MESSAGE_ID_1)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_SENDER, 1, 2, Database.COLUMN_SENDER_1)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_TYPE, 1, 2, Database.COLUMN_MESSAGE_TYPE_1)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_MEDIA_TYPE, 1, 2, Database.COLUMN_MEDIA_TYPE_1)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_ID, 2, 3, Database.COLUMN_MESSAGE_ID_2)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_SENDER, 2, 3, Database.COLUMN_SENDER_2)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_TYPE, 2, 3, Database.COLUMN_MESSAGE_TYPE_2)
                    + ", " + getLast3ChatMessagesSubQuery(Database.COLUMN_MEDIA_TYPE, 2, 3, Database.COLUMN_MEDIA_TYPE_2)
                    + " FROM " + Database.VIEW_CHAT_MESSAGES_WITH_SENDER + " a "
                    + "WHERE " + Database.COLUMN_MESSAGE_TYPE + " != " + ChatMessage.Type.ROOM_STATUS.getValue() + " "
                    + "GROUP BY " + Database.COLUMN_CHAT_ID;

    /**
     * First half of the chat list SQL. The inner join with ctime keeps only chats that have at
     * least one message, and CHAT_TIME is that chat's newest PROPER_TIME. This string ends inside
     * an open quote, and the jid must be placed between it and PART2.
     */
    private static final String CREATE_CHAT_DETAILS_VIEW_PART1 = "CREATE VIEW " + Database.VIEW_CHAT_LIST + " AS "
            + "SELECT " + "c._id, "
            + Database.COLUMN_CHAT_TITLE + ", "
            + Database.COLUMN_CHAT_IMAGE + ", "
            + Database.COLUMN_MESSAGE_ID + ", "
            + Database.COLUMN_MESSAGE + ", "
            + Database.COLUMN_TIME + ", "
            + Database.COLUMN_CHAT_TIME + ", "
            + Database.COLUMN_CHAT_NAME + ", "
            + Database.COLUMN_TYPE + ", "
            + Database.COLUMN_SENDER + ", "
            + Database.COLUMN_MEDIA_TYPE + ", "
            + Database.COLUMN_MESSAGE_TYPE + ", "
            + Database.COLUMN_NUM_OF_PARTICIPANTS + ", "
            + "cm." + COLUMN_NAME + ", "
            + Database.COLUMN_MESSAGE_ID_1 + ", "
            + Database.COLUMN_MESSAGE_TYPE_1 + ", "
            + Database.COLUMN_SENDER_1 + ", "
            + Database.COLUMN_MEDIA_TYPE_1 + ", "
            + Database.COLUMN_MESSAGE_ID_2 + ", "
            + Database.COLUMN_MESSAGE_TYPE_2 + ", "
            + Database.COLUMN_SENDER_2 + ", "
            + Database.COLUMN_MEDIA_TYPE_2
            + " "
            + " FROM " + Database.TABLE_CHATS + " c JOIN "
            + "(SELECT " + Database.COLUMN_CHAT_ID + " AS t_chat_id, MAX(" + Database.COLUMN_PROPER_TIME + ") AS " + Database.COLUMN_CHAT_TIME
            + " FROM " + Database.TABLE_MESSAGES + " GROUP BY t_chat_id"
            + ") ctime ON c." + Database.COLUMN_ID + " == ctime.t_chat_id"
            + " LEFT JOIN " + Database.VIEW_LAST_3_MESSAGES_IN_CHAT + " cm "
            + "ON c." + Database.COLUMN_ID + " == cm." + Database.COLUMN_CHAT_ID
            + " LEFT JOIN (SELECT " + Database.COLUMN_CHAT_ID + " AS M_" + Database.COLUMN_CHAT_ID + " FROM " + Database.TABLE_MESSAGES + " WHERE " + Database.COLUMN_SENDER + " != '";

    /**
     * Completes the SENDER != '<jid>' test begun in PART1, so uc lists chats holding
     * delivery-acknowledged messages from anyone other than the current user. Chats are listed
     * newest activity first.
     */
    private static final String CREATE_CHAT_DETAILS_VIEW_PART2 = "' AND " + Database.COLUMN_STATE + " == " + ChatMessage.State.DELIVERY_ACKNOWLEDGED.getValue() + " GROUP BY M_" + Database.COLUMN_CHAT_ID
            + ") uc ON c." + Database.COLUMN_ID + " == uc.M_" + Database.COLUMN_CHAT_ID
            + " ORDER BY " + Database.COLUMN_CHAT_TIME + " DESC";

    /**
     * Row limit of CONTACTS_LIST.
     */
    public static final int MAX_DISPLAYABLE_CONTACTS = 30;

    /**
     * Up to 30 users who have no chat yet. AND binds tighter than OR, so a user passes when their
     * JID is not a chat name, or when the JID is NULL and the phone number is not a chat name. A
     * NULL JID makes NOT IN yield NULL, so those users reach only the second test. Starred users
     * sort first, then the most contacted.
     */
    public static final String CREATE_CONTACTS_VIEW =
            "CREATE VIEW " + VIEW_CONTACTS_LIST + " AS "
                    + "SELECT * FROM (" + USER_DETAILS_VIEW_SELECT_QUERY + ") "
                    + "WHERE " + COLUMN_JID + " NOT IN (SELECT " + COLUMN_CHAT_NAME + " FROM " + TABLE_CHATS + ") "
                    + "OR " + COLUMN_JID + " ISNULL AND " + COLUMN_PHONE_NUMBER + " NOT IN (SELECT " + COLUMN_CHAT_NAME + " FROM " + TABLE_CHATS + ") "
                    + "ORDER BY " + COLUMN_STARRED + " DESC, " + COLUMN_TIMES_CONTACTED + " DESC "
                    + "LIMIT " + MAX_DISPLAYABLE_CONTACTS;

    /**
     * Pairs each trusted user with the public key whose id equals the trusted key id for the same
     * JID; users whose trusted key has no PUBLIC_KEY row do not appear.
     */
    public static final String CREATE_TRUSTED_USERS_VIEW =
            "CREATE VIEW " + VIEW_TRUSTED_USERS + " AS " +
                    "SELECT * FROM TRUSTED_USER AS TU " +
                    "INNER JOIN PUBLIC_KEY AS PK ON " +
                    "TU." + TrustedUserDao.Properties.Jid.columnName + " = " +
                    "PK." + PublicKeyDao.Properties.Jid.columnName + " AND " +
                    TrustedUserDao.Properties.TrustedKeyId.columnName + " = " +
                    PublicKeyDao.Properties.PublicKeyId.columnName;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, VERSION, false);
        this.context = context;
    }

    /**
     * Same setup as the default constructor, but opens a database file of the given name instead
     * of DATABASE_NAME.
     */
    public Database(Context context, String name) {
        super(context, name, null, VERSION, false);
        this.context = context;
    }

    @Override
    public void onCreate(de.greenrobot.dao.database.Database db) {
        // deleteDatabase returns true only when a file of that name existed and was removed, so
        // the warning is logged once at most.
        boolean deleted = context.deleteDatabase(OLD_DATABASE_NAME);
        if (deleted) {
            Log.w(TAG, "Old unencrypted DB was deleted");
        }
        createAllTables(db);
    }

    @Override
    public void onUpgrade(de.greenrobot.dao.database.Database db, int oldVersion, int newVersion) {
        // Every case falls through into the next one, so each migration step runs in order up to
        // the break after case 59. For example, oldVersion 40 runs every step, while oldVersion 55
        // runs only the steps from 55 through 59.
        Log.i(TAG, "DB update requested from " + oldVersion + " to " + newVersion);
        long start = System.currentTimeMillis();
        switch (oldVersion) {
            // Recreating USERS loses its rows, and both views built on it are dropped; later steps
            // rebuild them.
            case 40:
                UserDao.dropTable(db, true);
                UserDao.createTable(db, true);

                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_USER_LIST);
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CONTACTS_LIST);
            case 41:
                // false means the table is created without IF NOT EXISTS.
                PendingMessageInfoDao.createTable(db, false);
                db.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGES_MESSAGE_ID ON MESSAGES (\"MESSAGE_ID\");");
            case 42:
                UserDetailsDao.dropTable(db, true);
                UserDetailsDao.createTable(db, true);

                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_USER_LIST);
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CONTACTS_LIST);
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CHAT_MESSAGES_WITH_SENDER);

                // Built from the shared user query, and dropped and rebuilt again by the version
                // 54 step.
                db.execSQL(Database.CREATE_CONTACTS_VIEW);
            case 43:
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_USER_LIST);
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_TRUSTED_USERS);
            case 44:
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CHAT_LIST);
            case 45:
                // Plain ALTER and CREATE INDEX statements without IF NOT EXISTS, so they fail if
                // the column or index is already present.
                db.execSQL("ALTER TABLE " + Database.TABLE_MESSAGES + " ADD COLUMN FILE_MEDIA_TYPE INTEGER");
                db.execSQL("CREATE INDEX IDX_MESSAGES_FILE_MEDIA_TYPE ON MESSAGES (FILE_MEDIA_TYPE)");

                db.execSQL("ALTER TABLE " + Database.TABLE_MESSAGES + " ADD COLUMN FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID INTEGER");
                db.execSQL("CREATE INDEX IDX_MESSAGES_FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID ON MESSAGES (FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID)");

                db.execSQL("ALTER TABLE " + Database.TABLE_FILES + " ADD COLUMN TOTAL_SIZE_DECRYPTED INTEGER");
                db.execSQL("ALTER TABLE " + Database.TABLE_FILES + " ADD COLUMN DATE_STORED INTEGER");
            case 46:
                // Backfill: file messages that have neither a media type nor an encrypted media
                // type id are marked as images.
                db.execSQL("UPDATE " + Database.TABLE_MESSAGES + " SET " + Database.COLUMN_MEDIA_TYPE + "=" + ChatMessage.FileMediaType.IMAGE.getValue()
                        + " WHERE " + Database.COLUMN_TYPE + "=" + ChatMessage.Type.FILE.getValue()
                        + " AND " + Database.COLUMN_MEDIA_TYPE + " IS NULL AND FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID IS NULL");
            case 47:
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_USER_LIST);
                db.execSQL(CREATE_USER_DETAILS_VIEW);
            case 48:
                // Undoes the image media type on messages that are not files.
                db.execSQL("UPDATE " + Database.TABLE_MESSAGES + " SET " + Database.COLUMN_MEDIA_TYPE + "=NULL WHERE "
                        + Database.COLUMN_TYPE + "<>" + ChatMessage.Type.FILE.getValue() + " AND " + COLUMN_MEDIA_TYPE + "=" + ChatMessage.FileMediaType.IMAGE.getValue());
                //fall through
            case 50:
                // The three chat views depend on one another, so all are dropped and the two lower
                // ones are recreated; CHAT_LIST is left for updateChatListView because it needs
                // the jid.
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CHAT_MESSAGES_WITH_SENDER);
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_LAST_3_MESSAGES_IN_CHAT);
                db.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CHAT_LIST);

                db.execSQL(CREATE_CHAT_MESSAGES_WITH_SENDER_NAME_VIEW);
                db.execSQL(CREATE_LAST_3_MESSAGES_IN_CHAT_VIEW);
                // no break
            case 51:
            // Case 51 has no statements of its own and falls into this step.
            case 52:
                UserDetailsDao.dropTable(db, true);
                UserDetailsDao.createTable(db, true);

                ProfileDao.createTable(db, false);
            case 53:
                // Empties the profile table created in the previous step.
                db.execSQL("DELETE FROM PROFILE");
            case 54:
                //create trusted users table
                TrustedUserDao.createTable(db, false);
                // Copies trust data out of USER_LIST before USER_DETAILS is recreated below,
                // because rebuilding that table discards its rows.
                String sql =
                        "INSERT INTO TRUSTED_USER"
                                + "(" + TrustedUserDao.Properties.Jid.columnName + ", " +
                                TrustedUserDao.Properties.TrustedKeyId.columnName
                                + ")" + " SELECT " + COLUMN_JID + ", TRUSTED_KEY_ID"
                                + " FROM " + VIEW_USER_LIST
                                + " WHERE IS_USER_TRUSTED = 1";
                // Any SQLiteException from the copy is swallowed, so the migration goes on with
                // whatever trusted rows were inserted, possibly none.
                try {
                    db.execSQL(sql);
                } catch (SQLiteException e) {
                    //ignore
                }
                UserDetailsDao.dropTable(db, true);
                UserDetailsDao.createTable(db, true);

                // Views over USER_DETAILS are dropped and rebuilt against the fresh table;
                // CHAT_LIST is only dropped.
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_USER_LIST);
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_CONTACTS_LIST);
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_TRUSTED_USERS);
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_CHAT_LIST);

                db.execSQL(CREATE_USER_DETAILS_VIEW);
                db.execSQL(CREATE_CONTACTS_VIEW);
                db.execSQL(CREATE_TRUSTED_USERS_VIEW);
            case 55:
                // IF NOT EXISTS makes these indexes harmless when already present.
                db.execSQL("CREATE INDEX IF NOT EXISTS IDX_USER_DETAILS_RAW_CONTACT_ID ON USER_DETAILS (RAW_CONTACT_ID);");
                db.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGES_PROPER_TIME ON MESSAGES (PROPER_TIME);");
            case 56:
                // New column starts as NULL for every chat until the next step sets it for group
                // chats.
                db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + ChatDao.Properties.Dirty.columnName + " INTEGER");
            case 57:
            case 58:
                // This runs with true, so every group chat's Dirty flag is set to 1.
                makeAllRoomsDirty(db, true);
            case 59:
                db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + ChatDao.Properties.LastSeenMessageTimestamp.columnName + " INTEGER");

                // Seeds each chat's last seen timestamp with the newest ServerTime among its
                // messages; a chat with no messages gets NULL from the scalar subquery.
                db.execSQL("UPDATE " + TABLE_CHATS + " SET " + ChatDao.Properties.LastSeenMessageTimestamp.columnName + " = " +
                        "(SELECT MAX(" + ChatMessageDao.Properties.ServerTime.columnName + ")" +
                        " FROM " + TABLE_MESSAGES +
                        " WHERE " + ChatMessageDao.Properties.ChatId.columnName + " = " + TABLE_CHATS + "." + ChatDao.Properties.Id.columnName + ")"
                );

                db.execSQL("DROP VIEW IF EXISTS UNREAD_MESSAGES");
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_CHAT_LIST);

                // The only break, so no step above reaches default.
                break;
            // Reached for any version without a case, such as 49 or anything below 40, and then
            // every table and view is rebuilt, which loses all stored data.
            default:
                Log.w(TAG, "Cannot migrate from " + oldVersion + " to " + newVersion + ". Will drop all!");
                dropAllViewsAndTables(db);
                createAllTables(db);
        }
        long time = System.currentTimeMillis() - start;
        Log.i(TAG, "Updated DB from " + oldVersion + " to " + newVersion + " in " + time + " ms");
    }

    private void dropAllViewsAndTables(de.greenrobot.dao.database.Database db) {
        // The drops run in one transaction, so a failure partway leaves the schema unchanged.
        // Views are dropped before the tables they read from.
        db.beginTransaction();
        try {
            for (String viewName : ALL_VIEWS) {
                db.execSQL("DROP VIEW IF EXISTS " + viewName);
            }
            DaoMaster.dropAllTables(db, true);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKED_USERS);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds everything from scratch when the stored version differs from VERSION; when they are
     * equal it only logs.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "DB downgrade requested from " + oldVersion + " to " + newVersion);
        if (oldVersion != VERSION) {
            dropAllViewsAndTables(db);
            createAllTables(db);
            Log.i(TAG, "Downgraded DB from " + oldVersion + " to " + newVersion);
        }
    }

    private void createAllTables(de.greenrobot.dao.database.Database db) {
        // false means the DAO tables are created without IF NOT EXISTS. Each view below reads from
        // one made before it (user list from blocked users, messages-with-sender from user list,
        // last-3 from messages-with-sender), so keep this order when adding views.
        DaoMaster.createAllTables(db, false);

        db.execSQL(CREATE_BLOCKED_USERS_VIEW);
        db.execSQL(CREATE_USER_DETAILS_VIEW);
        db.execSQL(CREATE_CHAT_MESSAGES_WITH_SENDER_NAME_VIEW);
        db.execSQL(CREATE_LAST_3_MESSAGES_IN_CHAT_VIEW);
        db.execSQL(CREATE_CONTACTS_VIEW);
        db.execSQL(CREATE_TRUSTED_USERS_VIEW);
    }

    /**
     * Joins the two chat list halves around the jid. A null jid throws NullPointerException from
     * isEmpty and an empty one throws IllegalArgumentException. Doubling single quotes keeps the
     * literal closed: a jid a'b is written as 'a''b'.
     */
    public static String getChatListViewCreateSql(String myJid) {
        if (myJid.isEmpty()) {
            throw new IllegalArgumentException("Current user jid in empty");
        }
        // the jid is embedded in a quoted SQL literal, so quotes are escaped
        return CREATE_CHAT_DETAILS_VIEW_PART1 + myJid.replace("'", "''") + CREATE_CHAT_DETAILS_VIEW_PART2;
    }

    /**
     * Scalar subquery for one column of an older message in the outer row's chat, newest first and
     * skipping room status messages. In SQLite, LIMIT x,y skips x rows, and a scalar subquery
     * yields only the first row returned. So offset 1 gives the second-newest message, offset 2
     * the third-newest, and NULL when the chat has fewer messages.
     */
    private static String getLast3ChatMessagesSubQuery(String columnName, int offset, int endLimit, String asColumnName) {
        return "(SELECT b." + columnName
                + " FROM " + TABLE_MESSAGES + " b"
                + " WHERE " + COLUMN_TYPE + " != " + ChatMessage.Type.ROOM_STATUS.getValue()
                + " AND b." + COLUMN_CHAT_ID + " == a." + COLUMN_CHAT_ID
                + " AND b." + COLUMN_ID + " == b." + COLUMN_ID
                + " ORDER BY b." + COLUMN_PROPER_TIME + " DESC LIMIT " + offset + "," + endLimit + ") AS " + asColumnName;
    }

    /**
     * Rebuilds the Chat List view so that it reflects the current user's Jid.
     * <p />
     *
     * View {@link #VIEW_CHAT_LIST} joins chats with their last messages. The current user's jid is
     * written into the view's sql, so the view is re-created whenever its sql does not contain that jid.
     * Without a jid the view is dropped.
     */
    public static void updateChatListView(de.greenrobot.dao.database.Database database,
                                          String myJid) {
        Cursor cursor;

        if (myJid == null) {
            //cannot build the view without a jid
            database.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CHAT_LIST);
        } else {
            // sqlite_master holds the SQL text each view was created with, which is used here to
            // check which jid the current view was built for.
            cursor = database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name == ?",
                    new String[]{VIEW_CHAT_LIST}
            );
            if (cursor.moveToFirst()) {
                String sql = cursor.getString(0);
                // Both sides are lower-cased, so a jid differing only in letter case does not
                // trigger a rebuild.
                if (!sql.toLowerCase().contains(myJid.toLowerCase())) {
                    //view does not contain user's Jid in sql script, recreate it
                    database.execSQL("DROP VIEW IF EXISTS " + Database.VIEW_CHAT_LIST);
                    database.execSQL(getChatListViewCreateSql(myJid));
                }
            } else {
                //chat list view does not exists, create it
                database.execSQL(getChatListViewCreateSql(myJid));
            }
            // The cursor is opened only in this branch, so it is closed here.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private static void makeAllRoomsDirty(de.greenrobot.dao.database.Database db, boolean dirty) {
        // dirty is written as the integer literal 1 or 0 into the SQL text.
        String newValue = dirty ? "1" : "0";
        // Touches only chats whose Type column equals the GROUP chat type string; other chats keep
        // their Dirty value.
        String query = "UPDATE " + TABLE_CHATS + " SET " +
                ChatDao.Properties.Dirty.columnName + " = " + newValue +
                " WHERE " +
                ChatDao.Properties.Type.columnName + " = '" + ChatMessage.ChatType.GROUP.getString() + "'";
        db.execSQL(query);
    }
}
