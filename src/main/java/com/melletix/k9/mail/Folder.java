package com.melletix.k9.mail;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageRetrievalListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A folder of a store. It is opened before its messages are read and closed afterwards. The
 * operations a store does not offer throw a permanent MessagingException.
 */
public abstract class Folder {

    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    /**
     * How important a folder is for syncing and push: first class folders are pushed.
     */
    public enum FolderClass {
        NO_CLASS, FIRST_CLASS, SECOND_CLASS
    }

    protected final Account mAccount;

    protected Folder(Account account) {
        this.mAccount = account;
    }

    public Account getAccount() {
        return mAccount;
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    public abstract void close();

    public abstract boolean isOpen();

    public abstract OpenMode getMode();

    public abstract String getName();

    public abstract boolean exists() throws MessagingException;

    public abstract int getRemoteMessageCount() throws MessagingException;

    /**
     * -1 when the store does not know.
     */
    public abstract int getUnreadMessageCount() throws MessagingException;

    /**
     * -1 when the store does not know.
     */
    public abstract int getFlaggedMessageCount() throws MessagingException;

    public abstract Message getMessage(String uid) throws MessagingException;

    public abstract Message[] getMessages(MessageRetrievalListener listener) throws MessagingException;

    /** The messages of the given uids that the folder has, one {@link #getMessage(String)} each. */
    public Message[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        List<Message> messages = new ArrayList<Message>();
        for (String uid : uids) {
            Message message = getMessage(uid);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages.toArray(new Message[messages.size()]);
    }

    /**
     * The messages numbered start to end (1 is the oldest), not older than earliestDate when that
     * is not 0.
     */
    public abstract Message[] getMessages(int start, int end, long earliestDate, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * Loads what the profile names into the given messages.
     */
    public abstract void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException;

    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException;

    public boolean create() throws MessagingException {
        throw unsupported("create");
    }

    public boolean rename(String newName) throws MessagingException {
        throw unsupported("rename");
    }

    public void delete() throws MessagingException {
        throw unsupported("delete");
    }

    public String getParentFolderName() {
        return null;
    }

    public boolean setParentFolder(Folder newParent) throws MessagingException {
        throw unsupported("setParentFolder");
    }

    public void appendMessages(Message[] messages) throws MessagingException {
        throw unsupported("appendMessages");
    }

    /**
     * Answers the uids of the copies by the messages' uids, or null when the store does not tell them; so do
     * {@link #moveMessages} and {@link #delete(Message[], String)}.
     */
    public Map<String, String> copyMessages(Message[] messages, Folder folder) throws MessagingException {
        throw unsupported("copyMessages");
    }

    public Map<String, String> moveMessages(Message[] messages, Folder folder) throws MessagingException {
        throw unsupported("moveMessages");
    }

    /**
     * Deletes the messages, moving them to the trash folder when it is given.
     */
    public Map<String, String> delete(Message[] messages, String trashFolderName) throws MessagingException {
        setFlags(messages, new Flag[]{Flag.DELETED}, true);
        return null;
    }

    /**
     * Sets the flags on all messages of the folder.
     */
    public void setFlags(Flag[] flags, boolean value) throws MessagingException {
        setFlags(getMessages(null), flags, value);
    }

    /**
     * Removes messages flagged as deleted for good.
     */
    public void expunge() throws MessagingException {
        throw unsupported("expunge");
    }

    public boolean supportsFetchingFlags() {
        return false;
    }

    /**
     * The server's uid of a message that was appended without one, or null.
     */
    public String getUidFromMessageId(Message message) throws MessagingException {
        return null;
    }

    private MessagingException unsupported(String operation) {
        return new MessagingException(operation + " is not supported by folder " + getName(), true);
    }

    @Override
    public String toString() {
        return getName();
    }
}
