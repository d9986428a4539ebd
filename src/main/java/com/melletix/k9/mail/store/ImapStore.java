/*
 * Reaches an IMAP server through Jakarta Mail and adapts its folders and messages to the app's
 * Folder and Message types. The constructor turns the account's store URI into host, port,
 * credentials and a Session whose properties set timeouts, peeking, STARTTLS and a socket factory.
 * One shared connection is opened lazily by connected() and reopened whenever it has dropped.
 * Every folder operation goes through serverFolder, which maps the app's "/" paths to the server's
 * separator, and message operations need the ImapFolder to be opened first. Jakarta exceptions are
 * rewrapped as the app's MessagingException, with the folder or uid in the text.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;


import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * An IMAP server; the protocol is left to Jakarta Mail. The store URI is
 * imap[+ssl|+tls][+]://user:password@host[:port]; "+ssl" connects with SSL (port 993), "+tls" switches to TLS with
 * STARTTLS, and a trailing "+" requires a trusted certificate. Folder paths use "/" between levels.
 */
public class ImapStore extends Store {
    /**
     * Milliseconds, kept as text because Session properties are read as strings; it sets both the
     * connect timeout and the read timeout.
     */
    private static final String TIMEOUT = "30000";

    private final String host;
    private final int port;
    private final String protocol;
    private final String username;
    private final String password;
    private final Session session;
    /**
     * The one server connection shared by every ImapFolder of this store; null until the first
     * connected() call, and replaced when it is found disconnected.
     */
    private jakarta.mail.Store store;

    public ImapStore(Account account) throws MessagingException {
        super(account);
        URI uri;
        try {
            uri = new URI(account.getStoreUri());
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid ImapStore URI", e);
        }
        String scheme = uri.getScheme();
        // The markers are searched anywhere in the scheme, so "imap+ssl+" and "imap+tls+" are read
        // as SSL and STARTTLS, with the stricter certificate check added by the trailing "+".
        boolean ssl = scheme.contains("+ssl");
        boolean tls = scheme.contains("+tls");
        host = uri.getHost();
        port = uri.getPort() != -1 ? uri.getPort() : ssl ? 993 : 143;
        // Jakarta Mail keys its properties by protocol name, so every property below is written
        // under "mail.imaps." for SSL and under "mail.imap." otherwise, and getStore later uses
        // the same name.
        protocol = ssl ? "imaps" : "imap";
        String[] credentials = Store.decodeCredentials(uri, "store");
        username = credentials[0];
        password = credentials[1];
        Properties properties = new Properties();
        properties.put("mail." + protocol + ".connectiontimeout", TIMEOUT);
        properties.put("mail." + protocol + ".timeout", TIMEOUT);
        // reading a message leaves its \Seen flag as it was
        properties.put("mail." + protocol + ".peek", "true");
        // With "+tls" the connection must upgrade through STARTTLS. Without it both properties are
        // "false", so a plain "imap" scheme never upgrades.
        properties.put("mail." + protocol + ".starttls.enable", String.valueOf(tls));
        properties.put("mail." + protocol + ".starttls.required", String.valueOf(tls));
        // A custom socket factory is set only when SSL or STARTTLS is used.
        // TrustManagerFactory.socketFactory is told whether the scheme ends with "+".
        if (ssl || tls) {
            try {
                properties.put("mail." + protocol + ".ssl.socketFactory", TrustManagerFactory.socketFactory(host, scheme.endsWith("+")));
            } catch (GeneralSecurityException e) {
                throw new MessagingException("No TLS for " + host, e);
            }
        }
        // Session.getInstance builds a new session on each call, so the properties set above apply
        // to this account only.
        session = Session.getInstance(properties);
    }

    /**
     * The connected server, logged in again when the connection was lost.
     */
    private synchronized jakarta.mail.Store connected() throws MessagingException {
        // Synchronized so that two threads finding the connection closed do not both log in; all
        // callers then get the same store object. A failed login is rethrown as the app's
        // AuthenticationFailedException, separate from other connection failures.
        try {
            if (store == null || !store.isConnected()) {
                store = session.getStore(protocol);
                store.connect(host, port, username, password);
            }
            return store;
        } catch (jakarta.mail.AuthenticationFailedException e) {
            throw new AuthenticationFailedException("Login failed: " + e.getMessage(), e);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Could not open IMAP connection to " + host, e);
        }
    }

    private jakarta.mail.Folder serverFolder(String name) throws MessagingException {
        try {
            jakarta.mail.Store server = connected();
            // Paths are kept with "/" and rewritten for the server: with a "." separator,
            // "Work/Old" becomes "Work.Old". getFolder only makes a handle, and whether the folder
            // exists is checked later.
            return server.getFolder(name.replace('/', server.getDefaultFolder().getSeparator()));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("No folder " + name + " on " + host, e);
        }
    }

    @Override
    public ImapFolder getFolder(String name) {
        // Only builds an object; nothing is asked of the server until the folder is used.
        return new ImapFolder(name);
    }

    @Override
    public List<ImapFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        List<ImapFolder> folders = new ArrayList<ImapFolder>();
        try {
            // list("*") on the root returns folders at every depth. Each full name has the server
            // separator turned back into "/", the reverse of serverFolder.
            jakarta.mail.Folder root = connected().getDefaultFolder();
            for (jakarta.mail.Folder folder : root.list("*")) {
                folders.add(getFolder(folder.getFullName().replace(root.getSeparator(), '/')));
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Could not list the folders of " + host, e);
        }
        return folders;
    }

    @Override
    public void checkSettings() throws MessagingException {
        // A successful login is the whole check; failures come out as the exceptions thrown by
        // connected().
        connected();
    }

    /**
     * Keeps the cause and appends its message, e.g. "open Inbox: " followed by the server's text.
     */
    private static MessagingException failed(String what, Exception e) {
        return new MessagingException(what + ": " + e.getMessage(), e);
    }

    /**
     * A folder of the server; messages are known by their IMAP uids.
     */
    public class ImapFolder extends Folder {
        /**
         * Path in the app's "/" form, fixed for the life of the object.
         */
        private final String name;
        /**
         * The Jakarta folder opened by open(); null before the first open, and kept after close()
         * but no longer open.
         */
        private jakarta.mail.Folder folder;
        /**
         * Mode asked for at the last successful open; null when closed, which isOpen() also
         * checks.
         */
        private OpenMode mode;

        ImapFolder(String name) {
            super(ImapStore.this.account);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean exists() throws MessagingException {
            try {
                // Connects if needed. A handle for a missing path reports false instead of
                // failing.
                return serverFolder(name).exists();
            } catch (jakarta.mail.MessagingException e) {
                throw failed("exists " + name, e);
            }
        }

        @Override
        public synchronized void open(OpenMode mode) throws MessagingException {
            // A folder already open read-write serves both modes, and one open in the requested
            // mode is kept. Only a switch from read-only to read-write closes and reopens it.
            if (isOpen()) {
                if (this.mode == mode || this.mode == OpenMode.READ_WRITE) {
                    return;
                }
                close();
            }
            try {
                // A fresh handle is fetched on each open, so a connection lost since the last open
                // is reopened through serverFolder.
                folder = serverFolder(name);
                folder.open(mode == OpenMode.READ_WRITE ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY);
                this.mode = mode;
            } catch (jakarta.mail.MessagingException e) {
                throw failed("open " + name, e);
            }
        }

        @Override
        public synchronized void close() {
            try {
                if (isOpen()) {
                    // close(false) leaves messages marked \Deleted in place; they are removed only
                    // through expunge().
                    folder.close(false);
                }
            } catch (jakarta.mail.MessagingException e) {
                // the folder is given up anyway
            }
            // Cleared even when closing failed, so the object counts as closed afterwards.
            mode = null;
        }

        @Override
        public boolean isOpen() {
            // All three must hold, because the server side can close the folder on its own and the
            // mode alone does not prove it is still open.
            return mode != null && folder != null && folder.isOpen();
        }

        @Override
        public OpenMode getMode() {
            return mode;
        }

        private jakarta.mail.Folder opened() throws MessagingException {
            // Every message operation goes through this guard. It fails instead of opening the
            // folder itself, so callers must call open() first.
            if (!isOpen()) {
                throw new MessagingException("Folder " + name + " is not open");
            }
            return folder;
        }

        @Override
        public int getRemoteMessageCount() throws MessagingException {
            try {
                return opened().getMessageCount();
            } catch (jakarta.mail.MessagingException e) {
                throw failed("count " + name, e);
            }
        }

        @Override
        public int getUnreadMessageCount() throws MessagingException {
            try {
                return opened().getUnreadMessageCount();
            } catch (jakarta.mail.MessagingException e) {
                throw failed("count " + name, e);
            }
        }

        @Override
        public int getFlaggedMessageCount() {
            // Returns -1 instead of asking the server for a count.
            return -1;
        }

        @Override
        public Message getMessage(String uid) throws MessagingException {
            // Matches the prefix that LocalStore.movedUid puts on the uids of moved messages.
            if (uid.startsWith("K9LOCAL:")) {
                return null; // the device's uid of a copy whose server uid is not known yet
            }
            try {
                // The uid is parsed as a number. When the server returns null there is no message
                // with that uid in the folder, and null is returned.
                jakarta.mail.Message message = ((UIDFolder) opened()).getMessageByUID(Long.parseLong(uid));
                return message == null ? null : new ImapMessage(uid, this, message);
            } catch (jakarta.mail.MessagingException e) {
                throw failed("message " + uid, e);
            }
        }

        @Override
        public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {
            // Asks for sequence numbers 1 to the server's count. An empty folder gives
            // getMessages(1, 0), which the end < start check turns into an empty result.
            return getMessages(1, getRemoteMessageCount(), 0, listener);
        }

        /**
         * The messages numbered start to end; earliestDate is not used.
         */
        @Override
        public Message[] getMessages(int start, int end, long earliestDate, MessageRetrievalListener listener)
                throws MessagingException {
            List<Message> messages = new ArrayList<Message>();
            try {
                // start and end are IMAP sequence numbers counted from 1, the oldest message; e.g.
                // 1 and 25 ask for the first 25.
                jakarta.mail.Message[] found = end < start ? new jakarta.mail.Message[0] : opened().getMessages(start, end);
                // One fetch brings all the uids in a single round trip instead of one request per
                // getUID call.
                jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(found, fp);
                for (jakarta.mail.Message message : found) {
                    messages.add(new ImapMessage(String.valueOf(((UIDFolder) folder).getUID(message)), this, message));
                }
            } catch (jakarta.mail.MessagingException e) {
                throw failed("messages of " + name, e);
            }
            return messages.toArray(new Message[messages.size()]);
        }

        /**
         * Reads the flags, and the whole message when the profile asks for the body.
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
            for (int i = 0; i < messages.length; i++) {
                ImapMessage message = (ImapMessage) messages[i];
                try {
                    // Only SEEN, FLAGGED and ANSWERED are copied to the app message; other server
                    // flags are not read here.
                    Flags flags = message.server.getFlags();
                    message.setFlag(Flag.SEEN, flags.contains(Flags.Flag.SEEN));
                    message.setFlag(Flag.FLAGGED, flags.contains(Flags.Flag.FLAGGED));
                    message.setFlag(Flag.ANSWERED, flags.contains(Flags.Flag.ANSWERED));
                    if (fp.contains(FetchProfile.Item.BODY)) {
                        // The whole raw message is buffered in memory and then parsed by the app's
                        // MIME parser.
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        message.server.writeTo(data);
                        message.parse(new ByteArrayInputStream(data.toByteArray()));
                    }
                } catch (jakarta.mail.MessagingException | IOException e) {
                    // The first message that fails ends the whole fetch, and the listener has
                    // heard only of the messages before it.
                    throw failed("fetch " + message.getUid(), e);
                }
                // The listener gets the index and the total, e.g. 0 and 3 for the first of three
                // messages.
                if (listener != null) {
                    listener.messageFinished(message, i, messages.length);
                }
            }
        }

        @Override
        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            Flags serverFlags = new Flags();
            // Flags with no IMAP counterpart are skipped; if none remain, an empty flag set is
            // sent.
            for (Flag flag : flags) {
                if (flag == Flag.SEEN) {
                    serverFlags.add(Flags.Flag.SEEN);
                } else if (flag == Flag.FLAGGED) {
                    serverFlags.add(Flags.Flag.FLAGGED);
                } else if (flag == Flag.ANSWERED) {
                    serverFlags.add(Flags.Flag.ANSWERED);
                } else if (flag == Flag.DELETED) {
                    serverFlags.add(Flags.Flag.DELETED);
                }
            }
            try {
                opened().setFlags(server(messages), serverFlags, value);
            } catch (jakarta.mail.MessagingException e) {
                throw failed("flags in " + name, e);
            }
        }

        private jakarta.mail.Message[] server(Message[] messages) {
            // Each message must be an ImapMessage made by this store, or the cast fails.
            jakarta.mail.Message[] server = new jakarta.mail.Message[messages.length];
            for (int i = 0; i < messages.length; i++) {
                server[i] = ((ImapMessage) messages[i]).server;
            }
            return server;
        }

        /**
         * Copies the messages into the folder, which is created when the server does not have it; the server tells
         * the copies' uids when it offers UIDPLUS.
         */
        @Override
        public Map<String, String> copyMessages(Message[] messages, Folder folder) throws MessagingException {
            try {
                // Here folder is the parameter, the destination; the source is this object's
                // folder field, reached through opened().
                jakarta.mail.Folder destination = serverFolder(folder.getName());
                if (!destination.exists()) {
                    destination.create(jakarta.mail.Folder.HOLDS_MESSAGES);
                }
                // copyUIDMessages returns null when the server does not offer UIDPLUS, and an
                // entry can be null for a message whose new uid was not reported.
                AppendUID[] copies = ((IMAPFolder) opened()).copyUIDMessages(server(messages), destination);
                Map<String, String> uids = new HashMap<String, String>();
                // Source and copy are paired by position: source uid "17" copied as uid 402 puts
                // "17" with "402". Messages without a reported uid are left out of the map.
                for (int i = 0; copies != null && i < copies.length; i++) {
                    if (copies[i] != null) {
                        uids.put(messages[i].getUid(), String.valueOf(copies[i].uid));
                    }
                }
                return uids;
            } catch (jakarta.mail.MessagingException e) {
                throw failed("copy from " + name + " to " + folder.getName(), e);
            }
        }

        @Override
        public Map<String, String> moveMessages(Message[] messages, Folder folder) throws MessagingException {
            // The copy runs first, and deletion uses no trash, so a failing copy throws before
            // anything is removed here.
            Map<String, String> uids = copyMessages(messages, folder);
            delete(messages, null);
            return uids;
        }

        /**
         * Moves the messages to the trash when it is given and not this folder, else removes them for good.
         */
        @Override
        public Map<String, String> delete(Message[] messages, String trashFolderName) throws MessagingException {
            if (trashFolderName == null || trashFolderName.equals(name)) {
                // Expunge removes every message of the folder marked \Deleted, not only the ones
                // passed here.
                setFlags(messages, new Flag[]{Flag.DELETED}, true);
                expunge();
                return null;
            } else {
                return moveMessages(messages, getFolder(trashFolderName));
            }
        }

        @Override
        public void expunge() throws MessagingException {
            try {
                opened().expunge();
            } catch (jakarta.mail.MessagingException e) {
                throw failed("expunge " + name, e);
            }
        }

        @Override
        public boolean supportsFetchingFlags() {
            return true;
        }

        @Override
        public boolean create() throws MessagingException {
            try {
                // The folder is created to hold both messages and subfolders; false means the
                // server did not create it.
                return serverFolder(name).create(jakarta.mail.Folder.HOLDS_MESSAGES | jakarta.mail.Folder.HOLDS_FOLDERS);
            } catch (jakarta.mail.MessagingException e) {
                throw failed("create " + name, e);
            }
        }

        @Override
        public boolean rename(String newName) throws MessagingException {
            try {
                // Both names are mapped to the server's separator before the rename.
                return serverFolder(name).renameTo(serverFolder(newName));
            } catch (jakarta.mail.MessagingException e) {
                throw failed("rename " + name, e);
            }
        }

        @Override
        public void delete() throws MessagingException {
            try {
                // delete(true) also removes subfolders. A false result becomes an exception of the
                // app's own type, which the catch below does not rewrap.
                if (!serverFolder(name).delete(true)) {
                    throw new MessagingException("Folder " + name + " was not deleted", true);
                }
            } catch (jakarta.mail.MessagingException e) {
                throw failed("delete " + name, e);
            }
        }
    }

    /**
     * Ties an app message to the Jakarta message it came from; fetch, setFlags and copyMessages
     * act on the server field.
     */
    static class ImapMessage extends MimeMessage {
        final jakarta.mail.Message server;

        ImapMessage(String uid, ImapFolder folder, jakarta.mail.Message server) {
            this.mUid = uid;
            this.mFolder = folder;
            this.server = server;
        }

        /**
         * Overridden so that code in this package can call the protected parse: ImapFolder.fetch
         * uses it on the downloaded bytes.
         */
        @Override
        protected void parse(InputStream in) throws IOException, MessagingException {
            super.parse(in);
        }
    }
}
