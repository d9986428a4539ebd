/*
 * Connects to a POP3 server as a mail store whose single folder is the inbox. The constructor
 * parses the account's store URI once into host, port, security flags and credentials, which every
 * Pop3Folder of the store shares. Opening a folder connects, optionally upgrades to TLS, logs in
 * with USER and PASS, and then reads the message count (STAT) and the uid-to-number map (UIDL).
 * Listing, fetching (RETR) and deleting (DELE) go through that map and need an open folder.
 * Closing sends QUIT, the point at which the server removes messages marked with DELE.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A POP3 server (RFC 1939) with its one folder, the inbox. The store URI is
 * pop3[+ssl|+tls][+]://user:password@host[:port]; "+ssl" connects with SSL, "+tls" switches to TLS
 * with STLS, and a trailing "+" requires a trusted certificate.
 */
public class Pop3Store extends Store {
    /**
     * Used both as the connect timeout and as the socket read timeout, in milliseconds, so a
     * silent server makes a call fail after 30 s with an IOException.
     */
    private static final int SOCKET_TIMEOUT = 30000;
    /**
     * The only folder name for which exists() is true, compared ignoring case; checkSettings and
     * getPersonalNamespaces open and list it.
     */
    private static final String INBOX = "INBOX";

    private final String host;
    private final int port;
    private final boolean ssl;
    private final boolean tls;
    /**
     * Passed to TrustManagerFactory for every TLS socket; false there means any server chain is
     * accepted.
     */
    private final boolean secure;
    private final String username;
    private final String password;

    public Pop3Store(Account account) throws MessagingException {
        super(account);
        URI uri;
        try {
            uri = new URI(account.getStoreUri());
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid Pop3Store URI", e);
        }
        String scheme = uri.getScheme();
        // Flags come from substrings of the scheme: "pop3+ssl+" gives ssl and secure, "pop3+tls"
        // gives tls without secure, and "pop3+" gives neither, because secure also needs ssl or
        // tls.
        ssl = scheme.contains("+ssl");
        tls = scheme.contains("+tls");
        secure = (ssl || tls) && scheme.endsWith("+");
        host = uri.getHost();
        // An explicit URI port wins; otherwise 995 for +ssl and 110 for plain and +tls, since STLS
        // upgrades a connection made on the plain port.
        port = uri.getPort() != -1 ? uri.getPort() : ssl ? 995 : 110;
        // Element 0 is sent with USER and element 1 with PASS in open().
        String[] credentials = Store.decodeCredentials(uri, "store");
        username = credentials[0];
        password = credentials[1];
    }

    @Override
    public Pop3Folder getFolder(String name) {
        // Any name yields a new folder object with its own connection state; open() rejects every
        // name but the inbox.
        return new Pop3Folder(name);
    }

    @Override
    public List<Pop3Folder> getPersonalNamespaces(boolean forceListAll) {
        return Collections.singletonList(getFolder(INBOX));
    }

    @Override
    public void checkSettings() throws MessagingException {
        // Checks the settings with a full open (connect, TLS, login, STAT, UIDL); any failure
        // propagates from open, and on success close() sends QUIT.
        Pop3Folder folder = getFolder(INBOX);
        folder.open(Folder.OpenMode.READ_WRITE);
        folder.close();
    }

    /**
     * The inbox of the server. Messages are numbered by the server for one session; the uids
     * (UIDL) stay.
     */
    public class Pop3Folder extends Folder {
        private final String name;
        private Socket socket;
        private InputStream in;
        private OutputStream out;
        /**
         * Null while closed; it is set only as the last step of a successful open, so a failure
         * part-way leaves isOpen() false.
         */
        private OpenMode mode;
        /**
         * Taken from STAT at open time and not refreshed until the folder is opened again.
         */
        private int messageCount;
        /**
         * UIDL uid mapped to this session's message number; the LinkedHashMap keeps the server's
         * listing order, which getMessages follows. A repeated uid keeps the number from its last
         * line.
         */
        private final Map<String, Integer> numbersByUid = new LinkedHashMap<String, Integer>();

        Pop3Folder(String name) {
            super(Pop3Store.this.account);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean exists() {
            return INBOX.equalsIgnoreCase(name);
        }

        @Override
        public synchronized void open(OpenMode mode) throws MessagingException {
            // A second open is a no-op even with another mode; the first mode stays in effect.
            if (isOpen()) {
                return;
            }
            if (!exists()) {
                throw new MessagingException("Folder " + name + " does not exist on a POP3 server", true);
            }
            try {
                // For +ssl an unconnected SSL socket is connected directly, and its handshake runs
                // on the first read of the greeting; +tls starts plain and is wrapped after STLS.
                socket = ssl ? sslSocket(new Socket()) : new Socket();
                socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
                socket.setSoTimeout(SOCKET_TIMEOUT);
                // The streams must come from the current socket, so they are taken again after
                // every socket change.
                setStreams();
                // A null command sends nothing, so only the greeting is read, and it must start
                // with +OK.
                response(null);
                if (tls) {
                    response("STLS");
                    // The connected plain socket is wrapped and its handshake is done at once; the
                    // streams are then rebuilt, because the old ones would bypass the TLS layer.
                    socket = sslSocket(socket);
                    setStreams();
                }
                try {
                    response("USER " + username);
                    response("PASS " + password);
                } catch (MessagingException e) {
                    // A server error reply to USER or PASS is reported as a login failure, with
                    // the server's line in the message.
                    throw new AuthenticationFailedException("Login failed: " + e.getMessage(), e);
                }
                // A STAT reply such as "+OK 2 320" gives "2"; a malformed reply raises a
                // RuntimeException, which the handler below wraps.
                messageCount = Integer.parseInt(response("STAT").split(" ")[1]);
                // Cleared before refilling, so uids of an earlier session do not stay mapped.
                numbersByUid.clear();
                for (String line : multiLine("UIDL")) {
                    String[] parts = line.split(" ");
                    // A UIDL line "3 abc" maps uid "abc" to message number 3.
                    numbersByUid.put(parts[1], Integer.parseInt(parts[0]));
                }
                this.mode = mode;
            } catch (SSLException e) {
                closeSocket();
                throw new CertificateValidationException(e.getMessage(), e);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                closeSocket();
                throw new MessagingException("Could not open POP3 connection to " + host, e);
            } catch (MessagingException e) {
                closeSocket();
                throw e;
            }
        }

        private Socket sslSocket(Socket plain) throws GeneralSecurityException, IOException {
            SSLSocketFactory factory = TrustManagerFactory.socketFactory(host, secure);
            // For an unconnected socket, a fresh SSL socket is returned and the one passed in is
            // not used.
            if (!plain.isConnected()) {
                return factory.createSocket();
            }
            // With autoClose true, closing the TLS socket also closes the plain one underneath.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(plain, host, port, true);
            sslSocket.startHandshake();
            return sslSocket;
        }

        private void setStreams() throws IOException {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        @Override
        public synchronized void close() {
            if (isOpen()) {
                try {
                    // QUIT makes the server remove the messages marked with DELE; it is skipped
                    // when the folder is not open.
                    response("QUIT");
                } catch (IOException | MessagingException e) {
                    // the session ends anyway
                }
            }
            // Runs in every case, so socket and mode are reset even when QUIT failed.
            closeSocket();
        }

        private void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // nothing left to do
            }
            socket = null;
            // Clearing mode makes isOpen() false even if socket.close() threw.
            mode = null;
        }

        @Override
        public boolean isOpen() {
            // isClosed() only reflects a close on this side, so a connection dropped by the server
            // still counts as open until a read or write fails.
            return mode != null && socket != null && !socket.isClosed();
        }

        @Override
        public OpenMode getMode() {
            return mode;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Reads up to LF and drops every CR, including any inside the line; "+OK\r\n" gives
            // "+OK".
            while ((b = in.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
            }
            // Only end of stream with no bytes read throws; a partial last line is returned as it
            // is, and a bare LF gives "".
            if (b == -1 && line.size() == 0) {
                throw new IOException("Connection closed by server");
            }
            // ISO-8859-1 maps each byte to one char, so fetch can write the bytes back unchanged.
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        /**
         * Sends the command (none for the greeting) and returns the "+OK" line.
         */
        private String response(String command) throws IOException, MessagingException {
            if (command != null) {
                // Each command ends with CRLF and is sent as UTF-8.
                out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            String line = readLine();
            // Any reply not starting with +OK, usually -ERR, becomes a MessagingException carrying
            // the server's line.
            if (!line.startsWith("+OK")) {
                throw new MessagingException(line);
            }
            return line;
        }

        /**
         * The lines of a multi-line answer, without the final "." and with dot-stuffing removed.
         */
        private List<String> multiLine(String command) throws IOException, MessagingException {
            response(command);
            List<String> lines = new ArrayList<String>();
            // Collects lines until one that is exactly "."; "..x" is returned as ".x".
            for (String line = readLine(); !line.equals("."); line = readLine()) {
                lines.add(line.startsWith("..") ? line.substring(1) : line);
            }
            return lines;
        }

        private void checkOpen() throws MessagingException {
            if (!isOpen()) {
                throw new MessagingException("Folder " + name + " is not open");
            }
        }

        @Override
        public int getRemoteMessageCount() throws MessagingException {
            checkOpen();
            return messageCount;
        }

        @Override
        public int getUnreadMessageCount() {
            return -1;
        }

        @Override
        public int getFlaggedMessageCount() {
            return -1;
        }

        @Override
        public Message getMessage(String uid) throws MessagingException {
            checkOpen();
            // Returns null for a uid not listed by UIDL in this session; the message stays empty
            // until it is fetched.
            return numbersByUid.containsKey(uid) ? new Pop3Message(uid, this) : null;
        }

        @Override
        public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {
            // Asks for numbers 1 to the STAT count, which covers the whole mailbox of this
            // session.
            return getMessages(1, messageCount, 0, listener);
        }

        /**
         * POP3 has no dates before a message is read, so earliestDate is not used.
         */
        @Override
        public Message[] getMessages(int start, int end, long earliestDate, MessageRetrievalListener listener)
                throws MessagingException {
            checkOpen();
            List<Message> messages = new ArrayList<Message>();
            for (Map.Entry<String, Integer> entry : numbersByUid.entrySet()) {
                // Both bounds are inclusive: with numbers 1 to 4, start 2 and end 3 select two
                // messages, returned in UIDL order.
                if (entry.getValue() >= start && entry.getValue() <= end) {
                    messages.add(new Pop3Message(entry.getKey(), this));
                }
            }
            return messages.toArray(new Message[messages.size()]);
        }

        /**
         * Reads whole messages (RETR), whatever the profile asks for.
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
            checkOpen();
            for (int i = 0; i < messages.length; i++) {
                // Only messages of this store can be fetched; any other Message type throws
                // ClassCastException.
                Pop3Message message = (Pop3Message) messages[i];
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    for (String line : multiLine("RETR " + numbersByUid.get(message.getUid()))) {
                        // Each line is rejoined with CRLF, and ISO-8859-1 restores the bytes as
                        // received, so the parser gets the message without its dot-stuffing.
                        data.write(line.getBytes(StandardCharsets.ISO_8859_1));
                        data.write('\r');
                        data.write('\n');
                    }
                    message.parse(new ByteArrayInputStream(data.toByteArray()));
                } catch (IOException e) {
                    // An IOException stops the loop; messages fetched before it stay parsed.
                    throw new MessagingException("Could not read message " + message.getUid(), e);
                }
                if (listener != null) {
                    // The listener gets the index within the array and the array's length.
                    listener.messageFinished(message, i, messages.length);
                }
            }
        }

        /**
         * Only deleting is known to POP3; the messages are removed when the session ends.
         */
        @Override
        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            checkOpen();
            for (Flag flag : flags) {
                // Only setting DELETED acts; other flags, and clearing DELETED, are ignored
                // without error.
                if (flag == Flag.DELETED && value) {
                    for (Message message : messages) {
                        Integer number = numbersByUid.get(message.getUid());
                        // Uids unknown to this session are skipped.
                        if (number != null) {
                            try {
                                // DELE only marks the message, and an error reply stops the loop
                                // with a MessagingException.
                                response("DELE " + number);
                            } catch (IOException e) {
                                throw new MessagingException("Could not delete message " + message.getUid(), e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets MimeMessage's uid and folder fields directly; the body is filled later by fetch.
     */
    static class Pop3Message extends MimeMessage {
        Pop3Message(String uid, Pop3Folder folder) {
            this.mUid = uid;
            this.mFolder = folder;
        }

        @Override
        protected void parse(InputStream in) throws IOException, MessagingException {
            // Only delegates; declaring the override in this package lets Pop3Folder.fetch call
            // the protected parse.
            super.parse(in);
        }
    }
}
