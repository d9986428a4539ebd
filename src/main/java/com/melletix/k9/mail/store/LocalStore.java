/*
 * Keeps one SQLite database and one directory of attachment files per account, and serves them as
 * a Store of LocalFolder and LocalMessage objects. getLocalInstance hands out a single LocalStore
 * per account uuid. All database work, including the work done by its folders and messages, locks
 * that instance. appendMessages writes each message whole, split into HTML, plain text, preview
 * and attachment rows, and a fetch with BODY rebuilds a multipart from those rows. Flags are
 * stored as one comma-framed text per message, which the counting queries search with LIKE.
 * Pending commands form a separate queue in the same database that cleanUp does not touch.
 */
package com.melletix.k9.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.provider.AttachmentProvider;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.model.UiMessageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;

import timber.log.Timber;

/**
 * The account's own SQLite store: the commands waiting for the server, and for accounts that do
 * not use the REST store also the folders, messages and attachments as read from the server.
 * Attachment content is kept in files beside the database and served by the AttachmentProvider.
 */
public class LocalStore extends Store {
    /**
     * Passed to SQLiteOpenHelper; raising it would call onUpgrade, which holds no steps for any
     * version.
     */
    private static final int DB_VERSION = 1;
    /**
     * One store per account uuid, guarded by the LocalStore.class lock that getLocalInstance and
     * delete take.
     */
    private static final Map<String, LocalStore> INSTANCES = new HashMap<String, LocalStore>();

    /**
     * Sync state of a draft towards the server, stored by its ordinal.
     */
    public enum SyncState {
        /**
         * Stored by ordinal, so the order of these constants is part of the stored data; adding
         * one at the end keeps old values readable.
         */
        SYNCED, UNSYNCED, MESSAGE_TOO_BIG, ATTACHMENTS_LOST, GENERIC_ERROR
    }

    private final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * Files here are named by attachment row id; e.g. attachment 42 is in the file "42".
     */
    private final File attachmentDirectory;

    private LocalStore(Account account, Context context) {
        super(account);
        this.context = context;
        // Context.getDir creates the app-private directory when needed; the account subdirectory
        // is made only when the first attachment content is stored.
        this.attachmentDirectory = new File(context.getDir("localstore_attachments", Context.MODE_PRIVATE), account.getUuid());
        // The helper opens the database lazily on the first db() call, and onCreate runs only when
        // the database file does not exist yet.
        this.helper = new SQLiteOpenHelper(context, account.getUuid() + ".db", null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Each folder's settings are columns of its row; push_class holds a FolderClass
                // name that getPushClass reads back with valueOf.
                db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, last_updated INTEGER DEFAULT 0, "
                        + "remote_count INTEGER DEFAULT 0, visible_limit INTEGER DEFAULT 25, push_class TEXT)");
                // UNIQUE (folder_id, uid) allows one row per uid in each folder, which is why
                // store removes the old row before inserting a new one.
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, folder_id INTEGER, uid TEXT, subject TEXT, "
                        + "date INTEGER, flags TEXT, sender_list TEXT, to_list TEXT, cc_list TEXT, bcc_list TEXT, "
                        + "reply_to_list TEXT, html_content TEXT, text_content TEXT, preview TEXT, "
                        + "attachment_count INTEGER DEFAULT 0, UNIQUE (folder_id, uid))");
                // size and content_uri stay null until storeAttachment writes the content file.
                db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY, message_id INTEGER, name TEXT, mime_type TEXT, "
                        + "size INTEGER, content_uri TEXT, content_id TEXT, content_disposition TEXT, store_data TEXT)");
                // arguments holds a JSON array of strings; created is the queue time in
                // milliseconds that getOldestCommandAge reads.
                db.execSQL("CREATE TABLE pending_commands (id INTEGER PRIMARY KEY, command TEXT, arguments TEXT, created INTEGER)");
                // Name and value pairs; cleaned_up is the only name used here.
                db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // first version
            }
        };
    }

    /**
     * The static lock is LocalStore.class, the same lock delete takes to drop the entry; every
     * instance is built with the application context.
     */
    public static synchronized LocalStore getLocalInstance(Account account) throws MessagingException {
        LocalStore store = INSTANCES.get(account.getUuid());
        if (store == null) {
            store = new LocalStore(account, MailApplication.app);
            INSTANCES.put(account.getUuid(), store);
        }
        return store;
    }

    private SQLiteDatabase db() {
        // The helper caches its open database, so repeated calls are cheap; callers hold the
        // LocalStore lock around each use.
        return helper.getWritableDatabase();
    }

    @Override
    public void checkSettings() {
        // nothing to check on the device
    }

    // ---------------------------------------------------------------- pending commands

    /**
     * A command for the server that waits until it went through.
     */
    public static class PendingCommand {
        /**
         * -1 until the command is inserted or read from the database; removePendingCommand with -1
         * deletes no row.
         */
        private long id = -1;
        private final String command;
        private final String[] arguments;

        public PendingCommand(String command, String[] arguments) {
            this.command = command;
            this.arguments = arguments;
        }

        public String getCommand() {
            return command;
        }

        public String[] getArguments() {
            return arguments;
        }

        @Override
        public String toString() {
            // e.g. command "x" with arguments "Inbox" and "17" prints "x Inbox, 17".
            return command + " " + TextUtils.join(", ", arguments);
        }
    }

    public synchronized void addPendingCommand(PendingCommand command) {
        ContentValues values = new ContentValues();
        values.put("command", command.command);
        // Arguments become a JSON array so commas or quotes inside them survive;
        // getPendingCommands reads them back in the same order.
        values.put("arguments", new JSONArray(java.util.Arrays.asList(command.arguments)).toString());
        values.put("created", System.currentTimeMillis());
        // The row id is stored on the object so the same object can later be passed to
        // removePendingCommand; insert returns -1 when the row could not be written.
        command.id = db().insert("pending_commands", null, values);
    }

    public synchronized void removePendingCommand(PendingCommand command) {
        // Deletes by the id set when the command was added or read; the command's text is not
        // compared.
        db().delete("pending_commands", "id = ?", new String[]{String.valueOf(command.id)});
    }

    /**
     * The waiting commands, oldest first.
     */
    public synchronized List<PendingCommand> getPendingCommands() {
        List<PendingCommand> commands = new ArrayList<PendingCommand>();
        // Sorted by id, the insertion order.
        Cursor cursor = db().query("pending_commands", new String[]{"id", "command", "arguments"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // A row whose arguments are not valid JSON ends the loop through the catch below,
                // and the commands read before it are still returned.
                JSONArray json = new JSONArray(cursor.getString(2));
                String[] arguments = new String[json.length()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = json.getString(i);
                }
                PendingCommand command = new PendingCommand(cursor.getString(1), arguments);
                command.id = cursor.getLong(0);
                commands.add(command);
            }
        } catch (JSONException e) {
            Timber.e(e, "Unreadable pending command");
        } finally {
            cursor.close();
        }
        return commands;
    }

    /**
     * Milliseconds since the oldest waiting command was queued; 0 without commands.
     */
    public synchronized long getOldestCommandAge() {
        Cursor cursor = db().rawQuery("SELECT MIN(created) FROM pending_commands", null);
        try {
            // MIN over no rows is NULL, hence the isNull check; e.g. a single command queued 5000
            // ms ago gives 5000.
            return cursor.moveToFirst() && !cursor.isNull(0) ? System.currentTimeMillis() - cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- store

    /**
     * The folder of that name; it is created when it does not exist yet.
     */
    @Override
    public synchronized LocalFolder getFolder(String name) throws MessagingException {
        // Reading and, if needed, inserting happen under the store lock, so two callers cannot
        // both create the same folder.
        Cursor cursor = db().query("folders", null, "name = ?", new String[]{name}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new LocalFolder(cursor);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        // The inbox, matched without regard to case, starts as FIRST_CLASS; every other new folder
        // starts as NO_CLASS.
        values.put("push_class", (name.equalsIgnoreCase(account.getInboxFolderName()) ? Folder.FolderClass.FIRST_CLASS : Folder.FolderClass.NO_CLASS).name());
        long id = db().insert("folders", null, values);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing.
        if (id < 0) {
            throw new MessagingException("Could not create local folder " + name);
        }
        // Reads the new row back so the LocalFolder gets its id; since the row now exists, the
        // recursion ends after one step.
        return getFolder(name);
    }

    @Override
    public synchronized List<LocalFolder> getPersonalNamespaces(boolean forceListAll) {
        List<LocalFolder> folders = new ArrayList<LocalFolder>();
        // Ordered by name as SQLite compares text, which is case-sensitive;
        // getSortedPersonalNamespaces reorders without regard to case.
        Cursor cursor = db().query("folders", null, null, null, null, null, "name");
        try {
            while (cursor.moveToNext()) {
                folders.add(new LocalFolder(cursor));
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    /**
     * All folders by name, the inbox first.
     */
    public List<Folder> getSortedPersonalNamespaces() {
        List<Folder> folders = new ArrayList<Folder>(getPersonalNamespaces(true));
        final String inbox = account.getInboxFolderName();
        Collections.sort(folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder a, Folder b) {
                boolean aInbox = a.getName().equalsIgnoreCase(inbox);
                boolean bInbox = b.getName().equalsIgnoreCase(inbox);
                // The inbox sorts before everything, and the rest compare by name ignoring case:
                // "archive", "INBOX" and "Sent" with inbox "Inbox" give INBOX, archive, Sent.
                return aInbox != bInbox ? (aInbox ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return folders;
    }

    /**
     * Whether the folders and messages were handed over to the mail database and removed here.
     */
    public synchronized boolean alreadyCleanedUp() {
        // Reads the settings row that cleanUp writes; a missing row counts as false.
        Cursor cursor = db().query("settings", new String[]{"value"}, "name = 'cleaned_up'", null, null, null, null);
        try {
            return cursor.moveToFirst() && "true".equals(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes folders, messages and attachments; the waiting commands stay.
     */
    public synchronized void cleanUp() {
        SQLiteDatabase db = db();
        // The rows of the three tables and the cleaned_up mark are committed together, so
        // alreadyCleanedUp turns true only once all those rows are gone.
        db.beginTransaction();
        try {
            db.delete("attachments", null, null);
            db.delete("messages", null, null);
            db.delete("folders", null, null);
            ContentValues values = new ContentValues();
            values.put("name", "cleaned_up");
            values.put("value", "true");
            db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Files are removed after the commit, and a file that cannot be deleted is only logged.
        deleteAttachmentFiles();
    }

    /**
     * Removes the whole store of the account.
     */
    public void delete() {
        // The store is dropped from the registry first, under the class lock, so a later
        // getLocalInstance builds a fresh store instead of returning this closed one.
        synchronized (LocalStore.class) {
            INSTANCES.remove(account.getUuid());
        }
        synchronized (this) {
            // The helper is closed before the file is deleted, so no connection stays open on the
            // removed database.
            helper.close();
            context.deleteDatabase(account.getUuid() + ".db");
            deleteAttachmentFiles();
        }
    }

    /**
     * Gives the free pages of the database back to the file system.
     */
    public synchronized void compact() {
        // VACUUM rewrites the whole database file, so on a large store it takes long and needs
        // free space for a copy.
        db().execSQL("VACUUM");
    }

    private void deleteAttachmentFiles() {
        // listFiles returns null when the directory does not exist, e.g. before any attachment
        // content was stored. Only the files inside are deleted; the directory stays.
        File[] files = attachmentDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Timber.w("Could not delete %s", file);
                }
            }
        }
    }

    /**
     * The file holding the content of an attachment.
     */
    public File getAttachmentFile(long attachmentId) {
        // e.g. id 42 maps to the file "42" in the account's attachment directory; the file is
        // absent when no content was stored.
        return new File(attachmentDirectory, String.valueOf(attachmentId));
    }

    /**
     * {name, mime type, size} of an attachment, or null when there is none with that id.
     */
    public synchronized String[] getAttachmentInfo(long attachmentId) {
        Cursor cursor = db().query("attachments", new String[]{"name", "mime_type", "size"}, "id = ?",
                new String[]{String.valueOf(attachmentId)}, null, null, null);
        try {
            // The size is read as text, and it is null when no content was stored, since only
            // storeAttachment with a body fills it in.
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)} : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The attachment with that id as a part of its message, or null.
     */
    public synchronized LocalAttachmentBodyPart getAttachmentPart(long attachmentId) throws MessagingException {
        Cursor cursor = db().query("attachments", null, "id = ?", new String[]{String.valueOf(attachmentId)}, null, null, null);
        try {
            // No HTML is passed, so the part is never marked as shown in the body.
            return cursor.moveToFirst() ? attachmentPart(cursor, null) : null;
        } finally {
            cursor.close();
        }
    }

    private LocalAttachmentBodyPart attachmentPart(Cursor cursor, String html) throws MessagingException {
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String contentUri = cursor.getString(cursor.getColumnIndex("content_uri"));
        String contentId = cursor.getString(cursor.getColumnIndex("content_id"));
        String disposition = cursor.getString(cursor.getColumnIndex("content_disposition"));
        // A part counts as inline unless its disposition value is "attachment" in any letter case;
        // no disposition at all also counts as inline.
        boolean inline = disposition == null || !"attachment".equalsIgnoreCase(MimeUtility.getHeaderParameter(disposition, null));
        // The Content-ID loses its angle brackets before the search, so "<logo@x>" is looked for
        // as "cid:logo@x". A null html, as from getAttachmentPart, always gives false.
        boolean shownInBody = inline && contentId != null && html != null
                && html.contains("cid:" + contentId.replaceAll("^<|>$", ""));
        // A null content_uri means the content was never stored, and the part then gets a null
        // body.
        LocalAttachmentBodyPart part = new LocalAttachmentBodyPart(
                contentUri == null ? null : new LocalAttachmentBody(Uri.parse(contentUri), context), id,
                cursor.getString(cursor.getColumnIndex("name")), cursor.getLong(cursor.getColumnIndex("size")), shownInBody);
        // The headers come from the row after construction, since the part is built without a MIME
        // type.
        part.setHeader("Content-Type", cursor.getString(cursor.getColumnIndex("mime_type")));
        part.setHeader("Content-Disposition", disposition);
        part.setHeader("Content-ID", contentId);
        part.setHeader("X-Android-Attachment-StoreData", cursor.getString(cursor.getColumnIndex("store_data")));
        return part;
    }

    // ---------------------------------------------------------------- folder

    public class LocalFolder extends Folder {
        /**
         * Row id in the folders table; it never changes, unlike name, which rename updates.
         */
        private final long id;
        private String name;
        /**
         * Only an in-memory marker: open and close touch neither the database nor other
         * LocalFolder objects of the same row.
         */
        private OpenMode mode;

        private LocalFolder(Cursor cursor) {
            super(LocalStore.this.account);
            this.id = cursor.getLong(cursor.getColumnIndex("id"));
            this.name = cursor.getString(cursor.getColumnIndex("name"));
        }

        /**
         * The id of the folder in this store; the mail database refers to the folder by it.
         */
        public long getFolderUid() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void open(OpenMode mode) {
            this.mode = mode;
        }

        @Override
        public void close() {
            mode = null;
        }

        @Override
        public boolean isOpen() {
            return mode != null;
        }

        @Override
        public OpenMode getMode() {
            return mode;
        }

        @Override
        public boolean exists() {
            // The row is looked up by id; once delete has removed it, folderLong falls back to -1
            // and this returns false.
            return folderLong("id", -1) >= 0;
        }

        private long folderLong(String column, long defaultValue) {
            // Locks the store rather than the folder, because the database is shared by every
            // folder and message.
            synchronized (LocalStore.this) {
                Cursor cursor = db().query("folders", new String[]{column}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
                } finally {
                    cursor.close();
                }
            }
        }

        private void setFolderValue(String column, Object value) {
            ContentValues values = new ContentValues();
            // Every value is written as text; the INTEGER columns turn numeric text back into
            // integers under SQLite's type affinity, so folderLong reads them as numbers.
            values.put(column, String.valueOf(value));
            synchronized (LocalStore.this) {
                db().update("folders", values, "id = ?", new String[]{String.valueOf(id)});
            }
        }

        public long getLastChecked() {
            return folderLong("last_updated", 0);
        }

        public void setLastChecked(long lastChecked) {
            setFolderValue("last_updated", lastChecked);
        }

        /**
         * How many messages the server reported for the folder at the last sync.
         */
        @Override
        public int getRemoteMessageCount() {
            return (int) folderLong("remote_count", 0);
        }

        public void setRemoteMessageCount(int count) {
            setFolderValue("remote_count", count);
        }

        /**
         * How many of the newest messages are synced.
         */
        public int getVisibleLimit() {
            // 25 matches the column default in onCreate and is used only when the row is gone.
            return (int) folderLong("visible_limit", 25);
        }

        public void setVisibleLimit(int visibleLimit) {
            setFolderValue("visible_limit", visibleLimit);
        }

        public FolderClass getPushClass() {
            synchronized (LocalStore.this) {
                Cursor cursor = db().query("folders", new String[]{"push_class"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
                try {
                    // A null column gives NO_CLASS; a stored name that FolderClass does not have
                    // makes valueOf throw.
                    return cursor.moveToFirst() && cursor.getString(0) != null ? FolderClass.valueOf(cursor.getString(0)) : FolderClass.NO_CLASS;
                } finally {
                    cursor.close();
                }
            }
        }

        public void setPushClass(FolderClass pushClass) {
            setFolderValue("push_class", pushClass.name());
        }

        @Override
        public int getUnreadMessageCount() {
            // Flags are stored like ",SEEN,FLAGGED,", so the commas around the name make LIKE
            // match whole flag names only; every row without SEEN counts as unread.
            return count("flags NOT LIKE '%,SEEN,%'");
        }

        @Override
        public int getFlaggedMessageCount() {
            return count("flags LIKE '%,FLAGGED,%'");
        }

        /**
         * condition goes into the SQL text as it is; only the constant conditions of this class
         * are passed, while the folder id is a bound argument.
         */
        private int count(String condition) {
            synchronized (LocalStore.this) {
                Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM messages WHERE folder_id = ? AND " + condition,
                        new String[]{String.valueOf(id)});
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * The uids of the folder's messages, in a set the caller may change.
         */
        public Set<String> getMessagesUid() {
            // A new set is built on each call, so changes by the caller do not reach the store.
            Set<String> uids = new HashSet<String>();
            synchronized (LocalStore.this) {
                Cursor cursor = db().query("messages", new String[]{"uid"}, "folder_id = ?", new String[]{String.valueOf(id)}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        uids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            return uids;
        }

        /**
         * What the mail list shows of a message, or null when the folder has no such message.
         */
        public UiMessageModel getMessageWithoutBody(String uid) {
            LocalMessage message = getMessage(uid);
            if (message == null) {
                return null;
            }
            UiMessageModel model = new UiMessageModel();
            model.uid = uid;
            model.folderId = id;
            model.subject = message.getSubject();
            Address[] from = message.getFrom();
            // Only the first sender is kept; an empty From gives null.
            model.from = from.length > 0 ? from[0] : null;
            model.replyTo = message.getReplyTo();
            model.to = Address.toString(message.getRecipients(Message.RecipientType.TO));
            model.cc = Address.toString(message.getRecipients(Message.RecipientType.CC));
            model.bcc = Address.toString(message.getRecipients(Message.RecipientType.BCC));
            // An absent date becomes 0, though store always writes one, using the time of storing
            // when the message had none.
            model.sentDate = message.getSentDate() == null ? 0 : message.getSentDate().getTime();
            // Always SYNCED (ordinal 0) for messages read from this store.
            model.syncState = SyncState.SYNCED.ordinal();
            for (Flag flag : message.getFlags()) {
                model.addFlag(flag.name());
            }
            model.unread = !message.isSet(Flag.SEEN);
            model.starred = message.isSet(Flag.FLAGGED);
            model.forwarded = message.isSet(Flag.FORWARDED);
            model.answered = message.isSet(Flag.ANSWERED);
            model.hasAttachments = message.hasAttachments();
            model.preview = message.getPreview();
            return model;
        }

        @Override
        public LocalMessage getMessage(String uid) {
            // The unique (folder_id, uid) pair allows at most one row, so the first match is the
            // only one.
            List<LocalMessage> messages = query("folder_id = ? AND uid = ?", new String[]{String.valueOf(id), uid}, null);
            return messages.isEmpty() ? null : messages.get(0);
        }

        @Override
        public LocalMessage[] getMessages(MessageRetrievalListener listener) {
            // Newest first, whereas the ranged getMessages counts from the oldest.
            List<LocalMessage> messages = query("folder_id = ?", new String[]{String.valueOf(id)}, "date DESC");
            return messages.toArray(new LocalMessage[messages.size()]);
        }

        /**
         * The messages start to end counted from the oldest (1), not older than earliestDate.
         */
        @Override
        public LocalMessage[] getMessages(int start, int end, long earliestDate, MessageRetrievalListener listener) {
            // Rows older than earliestDate are dropped before counting, so the positions count
            // only the remaining messages.
            List<LocalMessage> all = query("folder_id = ? AND date >= ?", new String[]{String.valueOf(id), String.valueOf(earliestDate)}, "date");
            int to = Math.min(all.size(), end);
            // The bounds are clamped to the list. With 10 messages, start 3 and end 5 give
            // subList(2, 5), the 3rd to 5th oldest; start 8 and end 20 give subList(7, 10); start
            // 12 gives subList(10, 10), which is empty, and so do end 0 or a start past end.
            List<LocalMessage> range = all.subList(Math.min(Math.max(0, start - 1), Math.max(0, to)), Math.max(0, to));
            return range.toArray(new LocalMessage[range.size()]);
        }

        private List<LocalMessage> query(String selection, String[] args, String order) {
            List<LocalMessage> messages = new ArrayList<LocalMessage>();
            synchronized (LocalStore.this) {
                // Each LocalMessage reads its columns in its constructor, so it has to be built
                // while the cursor is still open.
                Cursor cursor = db().query("messages", null, selection, args, null, null, order);
                try {
                    while (cursor.moveToNext()) {
                        messages.add(new LocalMessage(cursor, this));
                    }
                } finally {
                    cursor.close();
                }
            }
            return messages;
        }

        /**
         * With BODY in the profile, the text and attachments of the messages are loaded.
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
            // Without BODY nothing is read, since header fields, flags and preview were already
            // filled in from the row.
            if (fp.contains(FetchProfile.Item.BODY)) {
                for (Message message : messages) {
                    // Messages of other stores are skipped.
                    if (message instanceof LocalMessage) {
                        ((LocalMessage) message).loadBody();
                    }
                }
            }
        }

        /**
         * Stores the messages (replacing those with the same uid) with their texts and
         * attachments.
         */
        @Override
        public void appendMessages(Message[] messages) throws MessagingException {
            for (Message message : messages) {
                // Each message must be a MimeMessage. Each one is stored in its own transaction,
                // so a failure leaves the earlier ones stored.
                store((MimeMessage) message);
            }
        }

        private void store(MimeMessage message) throws MessagingException {
            List<Part> viewables = new ArrayList<Part>();
            List<Part> attachments = new ArrayList<Part>();
            // Attachments are the parts that MimeUtility.collectParts puts into the second list;
            // the texts come from the first HTML part and the first plain text part found anywhere
            // in the tree.
            MimeUtility.collectParts(message, viewables, attachments);
            Part htmlPart = MimeUtility.findFirstPartByMimeType(message, "text/html");
            Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain");
            String html = htmlPart == null ? null : MimeUtility.getTextFromPart(htmlPart);
            String text = textPart == null ? null : MimeUtility.getTextFromPart(textPart);
            // The preview takes the plain text, else the HTML stripped of markup by Jsoup, else
            // "". Each run of whitespace then becomes one space, so "Hi\n\n  there" gives "Hi
            // there".
            String preview = text != null ? text : html != null ? Jsoup.parse(html).text() : "";
            preview = preview.replaceAll("\\s+", " ").trim();

            ContentValues values = new ContentValues();
            values.put("folder_id", id);
            values.put("uid", message.getUid());
            values.put("subject", message.getSubject());
            Date date = message.getSentDate();
            // Without a sent date the time of storing is used, so the message still sorts by date.
            values.put("date", date == null ? System.currentTimeMillis() : date.getTime());
            Set<Flag> flags = new HashSet<Flag>(message.getFlags());
            // X_DOWNLOADED_FULL is added to every stored message, since the row holds its texts
            // and attachments.
            flags.add(Flag.X_DOWNLOADED_FULL);
            values.put("flags", flagsToString(flags));
            values.put("sender_list", Address.toString(message.getFrom()));
            values.put("to_list", Address.toString(message.getRecipients(Message.RecipientType.TO)));
            values.put("cc_list", Address.toString(message.getRecipients(Message.RecipientType.CC)));
            values.put("bcc_list", Address.toString(message.getRecipients(Message.RecipientType.BCC)));
            values.put("reply_to_list", Address.toString(message.getReplyTo()));
            values.put("html_content", html);
            values.put("text_content", text);
            // The preview is cut to 512 characters.
            values.put("preview", preview.length() > 512 ? preview.substring(0, 512) : preview);
            values.put("attachment_count", attachments.size());

            synchronized (LocalStore.this) {
                SQLiteDatabase db = db();
                // The database changes of removal and insert commit or roll back together, while
                // file deletions and writes happen as each step runs.
                db.beginTransaction();
                try {
                    // The old row must go first, because the UNIQUE (folder_id, uid) constraint
                    // would make a second insert for the same uid fail.
                    removeMessage(message.getUid());
                    long messageId = db.insert("messages", null, values);
                    for (Part attachment : attachments) {
                        storeAttachment(db, messageId, attachment);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }

        private void storeAttachment(SQLiteDatabase db, long messageId, Part part) throws MessagingException {
            String disposition = part.getDisposition();
            // The name comes from the Content-Type's name parameter, else from the disposition's
            // filename parameter; when both are absent it stays null.
            String name = MimeUtility.getHeaderParameter(part.getContentType(), "name");
            if (name == null) {
                name = MimeUtility.getHeaderParameter(disposition, "filename");
            }
            // Only the first value of each header is kept.
            String[] contentId = part.getHeader("Content-ID");
            String[] storeData = part.getHeader("X-Android-Attachment-StoreData");
            ContentValues values = new ContentValues();
            values.put("message_id", messageId);
            values.put("name", name);
            values.put("mime_type", part.getMimeType());
            values.put("content_id", contentId == null ? null : contentId[0]);
            values.put("content_disposition", disposition);
            values.put("store_data", storeData == null ? null : storeData[0]);
            // The row is inserted first because its id names both the content file and the content
            // URI.
            long attachmentId = db.insert("attachments", null, values);
            // A part without a body keeps a row with null size and content_uri, which
            // attachmentPart turns into a part with no body.
            if (part.getBody() != null) {
                // The account directory is created when the first content is stored; an existing
                // directory passes the isDirectory check.
                if (!attachmentDirectory.isDirectory() && !attachmentDirectory.mkdirs()) {
                    throw new MessagingException("Could not create " + attachmentDirectory);
                }
                File file = getAttachmentFile(attachmentId);
                InputStream in = part.getBody().getInputStream();
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // The body's stream is copied unchanged into the file, so file.length() below
                    // gives the stored size in bytes.
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                    throw new MessagingException("Could not store attachment " + name, e);
                } finally {
                    // Both streams are closed even after a failed copy, and closeQuietly ignores a
                    // null out.
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
                ContentValues stored = new ContentValues();
                stored.put("size", file.length());
                // The URI comes from AttachmentProvider for this account and attachment id;
                // LocalAttachmentBody later opens it through the content resolver.
                stored.put("content_uri", AttachmentProvider.getAttachmentUri(account, attachmentId).toString());
                db.update("attachments", stored, "id = ?", new String[]{String.valueOf(attachmentId)});
            }
        }

        /**
         * Callers hold the LocalStore lock, and store also runs this inside its transaction. Each
         * matching message loses its attachment files first, then its attachment rows, then its
         * own row.
         */
        private void removeMessage(String uid) {
            SQLiteDatabase db = db();
            Cursor cursor = db.query("messages", new String[]{"id"}, "folder_id = ? AND uid = ?",
                    new String[]{String.valueOf(id), uid}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    String messageId = cursor.getString(0);
                    Cursor attachments = db.query("attachments", new String[]{"id"}, "message_id = ?", new String[]{messageId}, null, null, null);
                    try {
                        while (attachments.moveToNext()) {
                            // A missing file is expected for attachments stored without content,
                            // so it is only logged at verbose level.
                            if (!getAttachmentFile(attachments.getLong(0)).delete()) {
                                Timber.v("No file for attachment %d", attachments.getLong(0));
                            }
                        }
                    } finally {
                        attachments.close();
                    }
                    db.delete("attachments", "message_id = ?", new String[]{messageId});
                    db.delete("messages", "id = ?", new String[]{messageId});
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Removes messages from this folder for good.
         */
        public void destroyMessages(String[] uids) {
            synchronized (LocalStore.this) {
                for (String uid : uids) {
                    removeMessage(uid);
                }
            }
        }

        @Override
        public Map<String, String> moveMessages(Message[] messages, Folder folder) {
            // The target must be a LocalFolder of this store. Only folder_id and uid of the rows
            // change, so texts and attachments move with them.
            LocalFolder target = (LocalFolder) folder;
            ContentValues values = new ContentValues();
            values.put("folder_id", target.id);
            synchronized (LocalStore.this) {
                for (Message message : messages) {
                    // In the target the uid becomes a temporary one, e.g. uid "17" from folder
                    // "Inbox" becomes "K9LOCAL:Inbox:17", until changeUid sets the server's uid.
                    values.put("uid", movedUid(name, message.getUid()));
                    db().update("messages", values, "folder_id = ? AND uid = ?", new String[]{String.valueOf(id), message.getUid()});
                }
            }
            // No uid map is returned; the new uids are known only once the server has copied the
            // messages.
            return null;
        }

        /**
         * Replaces the uid of a message in this folder, e.g. the temporary uid from moveMessages
         * with the one reported by ImapFolder.copyMessages; when no row matches, nothing changes.
         */
        public void changeUid(String uid, String newUid) {
            ContentValues values = new ContentValues();
            values.put("uid", newUid);
            synchronized (LocalStore.this) {
                db().update("messages", values, "folder_id = ? AND uid = ?", new String[]{String.valueOf(id), uid});
            }
        }

        @Override
        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            for (Message message : messages) {
                for (Flag flag : flags) {
                    // The flags are set on the message object first, and then its whole flag set
                    // is written, so every flag it already held is written as well.
                    message.setFlag(flag, value);
                }
                ContentValues values = new ContentValues();
                values.put("flags", flagsToString(message.getFlags()));
                synchronized (LocalStore.this) {
                    // The row is found by this folder's id and the message's uid, so a message of
                    // another folder updates nothing.
                    db().update("messages", values, "folder_id = ? AND uid = ?", new String[]{String.valueOf(id), message.getUid()});
                }
            }
        }

        @Override
        public boolean rename(String newName) {
            ContentValues values = new ContentValues();
            values.put("name", newName);
            synchronized (LocalStore.this) {
                // The in-memory name changes only when exactly one row was updated.
                if (db().update("folders", values, "id = ?", new String[]{String.valueOf(id)}) == 1) {
                    name = newName;
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes the folder with its messages.
         */
        @Override
        public void delete() {
            // The messages go first, together with their attachment files; the folder row is
            // removed afterwards in a separate locked step.
            destroyMessages(getMessagesUid().toArray(new String[0]));
            synchronized (LocalStore.this) {
                db().delete("folders", "id = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    /**
     * The uid a message moved from the folder has on the device until the server's uid of its copy replaces it
     * ({@link LocalFolder#changeUid}, or a sync of the folder); it matches no server uid.
     */
    public static String movedUid(String folder, String uid) {
        return "K9LOCAL:" + folder + ":" + uid;
    }

    private static String flagsToString(Set<Flag> flags) {
        // A leading comma plus one after each name gives e.g. ",SEEN,FLAGGED,", and "," for no
        // flags; the order follows the set's iteration.
        StringBuilder sb = new StringBuilder(",");
        for (Flag flag : flags) {
            sb.append(flag.name()).append(',');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- message

    /**
     * A message of the local store. Its texts and attachments are loaded by a fetch with BODY.
     */
    public class LocalMessage extends MimeMessage {
        /**
         * Row id in messages, used by loadBody to find the attachment rows.
         */
        private final long id;
        private final int attachmentCount;
        private final String htmlContent;
        private final String textContent;
        private final String preview;

        private LocalMessage(Cursor cursor, LocalFolder folder) {
            this.mFolder = folder;
            this.id = cursor.getLong(cursor.getColumnIndex("id"));
            this.mUid = cursor.getString(cursor.getColumnIndex("uid"));
            setSubject(cursor.getString(cursor.getColumnIndex("subject")));
            setSentDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            setHeader("From", cursor.getString(cursor.getColumnIndex("sender_list")));
            setHeader("To", cursor.getString(cursor.getColumnIndex("to_list")));
            setHeader("Cc", cursor.getString(cursor.getColumnIndex("cc_list")));
            setHeader("Bcc", cursor.getString(cursor.getColumnIndex("bcc_list")));
            setHeader("Reply-To", cursor.getString(cursor.getColumnIndex("reply_to_list")));
            String flags = cursor.getString(cursor.getColumnIndex("flags"));
            // split drops the trailing empty piece but keeps the leading one, so ",SEEN," gives ""
            // and "SEEN", and the isEmpty check skips the first.
            for (String flag : flags == null ? new String[0] : flags.split(",")) {
                if (!flag.isEmpty()) {
                    try {
                        // A stored name that Flag does not have is logged and skipped, so the
                        // remaining flags still load.
                        setFlag(Flag.valueOf(flag), true);
                    } catch (IllegalArgumentException | MessagingException e) {
                        Timber.w("Unknown flag %s", flag);
                    }
                }
            }
            this.attachmentCount = cursor.getInt(cursor.getColumnIndex("attachment_count"));
            this.htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
            this.textContent = cursor.getString(cursor.getColumnIndex("text_content"));
            this.preview = cursor.getString(cursor.getColumnIndex("preview"));
        }

        /**
         * attachment_count is set by store from the parts collected as attachments, including
         * those stored without content.
         */
        public boolean hasAttachments() {
            return attachmentCount > 0;
        }

        public String getPreview() {
            return preview;
        }

        /**
         * The HTML text, else the plain text (as plain text, see the content type).
         */
        @Override
        public String getBodyAsHtmlForDisplaying() {
            // Uses the same isEmpty test as getContentTypeOfBodyForDisplaying, so the returned
            // text and its content type always agree.
            return !TextUtils.isEmpty(htmlContent) ? htmlContent : textContent;
        }

        @Override
        public String getContentTypeOfBodyForDisplaying() {
            return !TextUtils.isEmpty(htmlContent) ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        }

        public String getBodyAsTextForDisplaying() {
            if (textContent != null) {
                return textContent;
            }
            // Falls back to the HTML stripped by Jsoup, and to "" when the message has neither
            // text.
            return htmlContent == null ? "" : Jsoup.parse(htmlContent).text();
        }

        /**
         * Builds the body as a multipart of the texts and the attachments.
         */
        void loadBody() throws MessagingException {
            // HTML goes first, then plain text, then the attachments in id order, which is the
            // order store inserted them in.
            MimeMultipart multipart = new MimeMultipart();
            if (htmlContent != null) {
                multipart.addBodyPart(new MimeBodyPart(new TextBody(htmlContent), "text/html"));
            }
            if (textContent != null) {
                multipart.addBodyPart(new MimeBodyPart(new TextBody(textContent), "text/plain"));
            }
            synchronized (LocalStore.this) {
                Cursor cursor = db().query("attachments", null, "message_id = ?", new String[]{String.valueOf(id)}, null, null, "id");
                try {
                    while (cursor.moveToNext()) {
                        // htmlContent is passed so that inline images referenced by cid: in the
                        // HTML are marked as shown in the body.
                        multipart.addBodyPart(attachmentPart(cursor, htmlContent));
                    }
                } finally {
                    cursor.close();
                }
            }
            // Replaces any body set before, so a second fetch rebuilds the multipart from the
            // rows.
            setBody(multipart);
        }
    }

    // ---------------------------------------------------------------- attachments

    /**
     * An attachment of a local message. Its body is null while the content is not on the device.
     */
    public static class LocalAttachmentBodyPart extends MimeBodyPart {
        private final long attachmentId;
        private final String name;
        private final long size;
        private final boolean shownInBody;

        public LocalAttachmentBodyPart(Body body, long attachmentId, String name, long size, boolean shownInBody)
                throws MessagingException {
            // No MIME type is given here; attachmentPart sets Content-Type and the other headers
            // after construction.
            super(body, null);
            this.attachmentId = attachmentId;
            this.name = name;
            this.size = size;
            this.shownInBody = shownInBody;
        }

        public long getAttachmentId() {
            return attachmentId;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public String getContentDisposition() {
            // Reads the Content-Disposition header that attachmentPart set from the row.
            return getDisposition();
        }

        /**
         * An inline part that the HTML text shows by its Content-ID, so it need not be listed as an
         * attachment again.
         */
        public boolean isProbablyDuplicatedInlineAttachment() {
            return shownInBody;
        }
    }

    /**
     * Content read through a content URI; written base64 encoded.
     */
    public static class LocalAttachmentBody implements Body {
        private final Uri uri;
        private final Context context;

        public LocalAttachmentBody(Uri uri, Context context) {
            this.uri = uri;
            this.context = context;
        }

        public Uri getContentUri() throws MessagingException {
            return uri;
        }

        @Override
        public InputStream getInputStream() throws MessagingException {
            try {
                // openInputStream may return null or throw an IOException, and both cases end as a
                // MessagingException.
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new MessagingException("No content for " + uri);
                }
                return in;
            } catch (IOException e) {
                throw new MessagingException("Could not open " + uri, e);
            }
        }

        @Override
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            InputStream in = getInputStream();
            // The wrapper's close only flushes, so closing the base64 encoder writes the last
            // bytes and padding without closing the caller's stream.
            OutputStream encoder = Base64.getMimeEncoder().wrap(new FilterOutputStream(out) {
                @Override
                public void close() throws IOException {
                    flush();
                }
            });
            try {
                IOUtils.copy(in, encoder);
            } finally {
                // The input is closed even when the copy fails, and the encoder is closed after it
                // in either case.
                Io.closeQuietly(in);
                encoder.close();
            }
            // A CRLF ends the encoded content, because the MIME encoder puts line breaks only
            // between lines and none after the last one.
            out.write('\r');
            out.write('\n');
        }
    }
}
