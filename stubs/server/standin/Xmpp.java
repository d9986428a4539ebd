// Stand-in for the messenger's XMPP server: Apache Vysper on localhost with the custom extensions the client speaks.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * XMPP on localhost:{@link Messenger#XMPP_PORT}, domain {@link Messenger#DOMAIN}, STARTTLS with a self-signed
 * certificate for localhost that this JVM trusts (javax.net.ssl.trustStore). SASL PLAIN: user = the jid of a token
 * answer (or its localpart), password = its jabber_token. On top of Vysper's core, ping and roster:
 * <ul>
 * <li>Every message with content is archived. A 1:1 message reaches the peer's sessions (from = sender's full jid)
 * tagged &lt;archived id by=peer/&gt;; a chat message is acknowledged to the sender with a stanza of the same id,
 * from = sender's bare jid, &lt;archived id by/&gt; and a delay stamp. A peer without sessions and with a push
 * token gets a push unless the message carries &lt;no-push xmlns='urn:1and1:xmpp:push'/&gt;.</li>
 * <li>History, urn:1and1:xmpp:mam: &lt;with&gt; or &lt;last_per_jid/&gt;, paged by before/after/max; results
 * are sent as messages from the user's bare jid with &lt;result queryid id&gt;&lt;forwarded&gt;, newest first,
 * then the IQ answers &lt;set xmlns='http://jabber.org/protocol/rsm1and1'&gt;&lt;last/&gt;&lt;last_page/&gt;&lt;/set&gt;
 * (last = the one sent last).</li>
 * <li>urn:1and1:xmpp:publickey (publish, query by juid and id; the id is the first 16 bytes of the key's SHA-256),
 * urn:1and1:xmpp:agenda add and urn:1and1:xmpp:buddies (users whose phone or email is in the address book),
 * urn:1and1:xmpp:profile get/set and profile#sync, urn:1and1:xmpp:push register, urn:1and1:xmpp:sms register
 * (delivers invitations waiting for the user's number) and invite, urn:1and1:xmpp:fileexchange upload/download URLs
 * of the {@link Messenger} file store.</li>
 * <li>Rooms room@muc_light.localhost without presence: muc#owner form submit creates/renames (owner = creator),
 * muc#admin sets member/none and lists owner/member; groupchat messages go to all members from room/sender;
 * changes go to members as mongooseim:muc:light(:config_change) groupchat notices, archived in the room.</li>
 * </ul>
 */
final class Xmpp {

    static final String PASSWORD = "standin-xmpp";
    static final String ROOMS = "muc_light." + Messenger.DOMAIN;
    static final String ENCRYPTED = "urn:1and1:xmpp:encrypted";
    static final String MAM = "urn:1and1:xmpp:mam";
    static final String RSM = "http://jabber.org/protocol/rsm1and1";
    static final String PUBLICKEY = "urn:1and1:xmpp:publickey";
    static final String BUDDIES = "urn:1and1:xmpp:buddies";
    static final String AGENDA = "urn:1and1:xmpp:agenda";
    static final String PROFILE = "urn:1and1:xmpp:profile";
    static final String PROFILE_SYNC = PROFILE + "#sync";
    static final String PUSH = "urn:1and1:xmpp:push";
    static final String SMS = "urn:1and1:xmpp:sms";
    static final String FILES = "urn:1and1:xmpp:fileexchange";
    static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    static final String MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    static final String ROOM_CONFIG = "http://jabber.org/protocol/muc#roomconfig";
    static final String LIGHT = "mongooseim:muc:light";
    static final String DATA = "jabber:x:data";
    static final String CLIENT = NamespaceURIs.JABBER_CLIENT;
    static final Set<String> NAMESPACES = Set.of(MAM, PUBLICKEY, BUDDIES, AGENDA, PROFILE, PROFILE_SYNC, PUSH, SMS, FILES,
            MUC_OWNER, MUC_ADMIN);
    static final int MAX_INVITATIONS = 20;

    /** One archived stanza: who may read it and with whom (peer jid or room) it was exchanged. */
    private static final class Entry {
        final long seq;
        final Stanza stanza;
        final long time = System.currentTimeMillis();
        final String sender;
        final String recipient;
        final String room;
        final Set<String> readers;

        Entry(long seq, Stanza stanza, String sender, String recipient, String room, Set<String> readers) {
            this.seq = seq;
            this.stanza = stanza;
            this.sender = sender;
            this.recipient = recipient;
            this.room = room;
            this.readers = readers;
        }

        String id() {
            return "a" + seq;
        }

        String peerOf(String user) {
            return room != null ? room : user.equals(sender) ? recipient : sender;
        }
    }

    private static final class Room {
        final String jid;
        String name = "";
        final Map<String, String> affiliations = new LinkedHashMap<>(); // jid -> owner | member

        Room(String jid, String owner) {
            this.jid = jid;
            affiliations.put(owner, "owner");
        }
    }

    /** An IQ error: type (modify, cancel, auth), condition and an optional application element. */
    private static final class IqError extends Exception {
        final String type;
        final String condition;
        final XMLElement detail;

        IqError(String type, String condition, XMLElement detail) {
            super(condition);
            this.type = type;
            this.condition = condition;
            this.detail = detail;
        }
    }

    private final Messenger messenger;
    private final List<Entry> archive = new ArrayList<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final List<String[]> invitations = new ArrayList<>(); // {inviter, phone, text, id}
    private XMPPServer server;

    Xmpp(Messenger messenger) {
        this.messenger = messenger;
    }

    /** The keystore of the server's certificate: one file per port shared by every JVM, made once with keytool. */
    static File keystore(int port) throws IOException, InterruptedException {
        File file = new File(System.getProperty("java.io.tmpdir"), "standin-xmpp-" + port + ".jks");
        if (!file.isFile()) {
            File temp = File.createTempFile("standin-xmpp", ".jks");
            temp.delete();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + Messenger.DOMAIN, "-ext", "SAN=dns:" + Messenger.DOMAIN, "-storetype", "JKS",
                    "-keystore", temp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        return file;
    }

    /** A server-side TLS context with the certificate of localhost that this JVM trusts. */
    static SSLContext serverTls() throws IOException, InterruptedException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore(Messenger.XMPP_PORT))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Lets this JVM's TLS clients trust the server's certificate (the stand-in's clients only reach localhost). */
    static void trust(int port) {
        try {
            File keystore = keystore(port);
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    void start(int port) throws Exception {
        trust(port);
        OpenStorageProviderRegistry providers = new OpenStorageProviderRegistry();
        providers.add(new MemoryRosterManager());
        providers.add(new Accounts());
        server = new XMPPServer(Messenger.DOMAIN);
        server.setStorageProviderRegistry(providers);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        server.addEndpoint(endpoint);
        server.setTLSCertificateInfo(new FileInputStream(keystore(port)), PASSWORD);
        server.start();
        // one worker: Vysper's queued processor runs a session's stanzas on ten threads, so a query could overtake the publish before it
        java.lang.reflect.Field executor = org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(server.getServerRuntimeContext().getStanzaProcessor(), java.util.concurrent.Executors.newSingleThreadExecutor());
        SerialXmppDecoder.install(endpoint);
        SSLContext tls = server.getServerRuntimeContext().getSslContext();
        ((DefaultServerRuntimeContext) server.getServerRuntimeContext()).setTlsContextFactory(() -> tls12(tls));
        server.addModule(new XmppPingModule());
        server.addModule(new Extensions());
    }

    /**
     * The server's TLS limited to TLSv1.2: MINA 2.0.2 loses application data that a TLSv1.3 client (Conscrypt, as
     * on Android) sends in the flight of its Finished message, so the reopened stream would never be answered.
     */
    private static SSLContext tls12(SSLContext tls) {
        return new SSLContext(new SSLContextSpi() {
            // Initialising this wrapper does nothing: the key managers, trust managers and random
            // it is given are ignored, unlike the init of a JDK provider's context. The wrapper
            // keeps using the key material of the wrapped context, which was initialised before.
            @Override
            protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return tls.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return tls12(tls.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls12(tls.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return tls.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return tls.getClientSessionContext();
            }
        }, tls.getProvider(), tls.getProtocol()) {
        };
    }

    private static SSLEngine tls12(SSLEngine engine) {
        engine.setEnabledProtocols(new String[]{"TLSv1.2"});
        return engine;
    }

    /** Closes every connection of the user, as a server restart or network loss would. */
    void drop(String jid) {
        if (server != null) {
            for (SessionContext session : server.getServerRuntimeContext().getResourceRegistry().getSessions(EntityImpl.parseUnchecked(jid))) {
                session.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
            }
        }
    }

    static String keyId(String publicKeyBase64) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKeyBase64));
            return Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(hash, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SASL PLAIN against the jabber tokens; a token belongs to one jid and stays valid until the account is disabled. */
    private final class Accounts implements UserAuthorization, AccountManagement {
        @Override
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return verifyCredentials(jid.getBareJID().getFullQualifiedName(), password, credentials);
        }

        @Override
        public boolean verifyCredentials(String username, String password, Object credentials) {
            String jid = messenger.jidForJabberToken(password);
            if (jid == null || !jid.equals(username.contains("@") ? username : username + "@" + Messenger.DOMAIN)) {
                return false;
            }
            messenger.accounts.get(jid).lastOnline = System.currentTimeMillis();
            return true;
        }

        @Override
        public void addUser(Entity username, String password) {
            throw new UnsupportedOperationException("accounts come from the registration service");
        }

        @Override
        public void changePassword(Entity username, String password) {
            throw new UnsupportedOperationException("passwords are jabber tokens");
        }

        @Override
        public boolean verifyAccountExists(Entity jid) {
            return messenger.accounts.containsKey(jid.getBareJID().getFullQualifiedName());
        }
    }

    /** Claims messages and the IQs of the custom namespaces before Vysper's own handlers. */
    private final class Extensions extends DefaultModule implements HandlerDictionary {
        @Override
        public String getName() {
            return "standin-messenger";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
            dictionary.add(this);
        }

        @Override
        public void register(StanzaHandler stanzaHandler) {
        }

        @Override
        public void seal() {
        }

        @Override
        public StanzaHandler get(Stanza stanza) {
            if ("message".equals(stanza.getName())) {
                return new Handler("message");
            }
            String type = stanza.getAttributeValue("type");
            boolean request = "get".equals(type) || "set".equals(type);
            return "iq".equals(stanza.getName()) && request && stanza.getVerifier().subElementsPresentExact(1)
                    && NAMESPACES.contains(stanza.getFirstInnerElement().getNamespaceURI()) ? new Handler("iq") : null;
        }
    }

    private final class Handler implements StanzaHandler {
        private final String name;

        Handler(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean verify(Stanza stanza) {
            return true;
        }

        @Override
        public boolean isSessionRequired() {
            return true;
        }

        @Override
        public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext context, boolean outbound,
                                               SessionContext session, SessionStateHolder holder) {
            if (!outbound) {
                session.getResponseWriter().write(stanza);
                return null;
            }
            Entity full = new EntityImpl(session.getInitiatingEntity().getBareJID(),
                    context.getResourceRegistry().getUniqueResourceForSession(session));
            Stanza response;
            try {
                if (name.equals("message")) {
                    message(stanza, session, full);
                    return null;
                }
                response = iq(stanza, stanza.getFirstInnerElement(), session, full).build();
            } catch (IqError e) {
                response = error(stanza, full, e);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = error(stanza, full, new IqError("wait", "internal-server-error", null));
            }
            return new ResponseStanzaContainerImpl(response);
        }
    }

    // ---- stanza helpers ----

    private static String bare(Entity entity) {
        return entity.getBareJID().getFullQualifiedName();
    }

    private static String jidOf(String localpartOrJid) {
        return localpartOrJid.contains("@") ? localpartOrJid : localpartOrJid + "@" + Messenger.DOMAIN;
    }

    private static String text(XMLElement element, String child) {
        for (XMLElement e : element.getInnerElements()) {
            if (e.getName().equals(child)) {
                return e.getInnerText() == null ? "" : e.getInnerText().getText();
            }
        }
        return null;
    }

    private static String stamp(long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    private static StanzaBuilder reply(Stanza iq, Entity to, String type) {
        StanzaBuilder builder = new StanzaBuilder("iq", CLIENT).addAttribute("type", type)
                .addAttribute("id", iq.getAttributeValue("id")).addAttribute("to", to.getFullQualifiedName());
        if (iq.getAttributeValue("to") != null) {
            builder.addAttribute("from", iq.getAttributeValue("to"));
        }
        return builder;
    }

    private static Stanza error(Stanza iq, Entity to, IqError e) {
        StanzaBuilder builder = reply(iq, to, "error").addPreparedElement(iq.getFirstInnerElement())
                .startInnerElement("error", CLIENT).addAttribute("type", e.type)
                .startInnerElement(e.condition, NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STANZAS).endInnerElement();
        if (e.detail != null) {
            builder.addPreparedElement(e.detail);
        }
        return builder.endInnerElement().build();
    }

    private static StanzaBuilder message(String from, String to, String type, String id) {
        StanzaBuilder builder = new StanzaBuilder("message", CLIENT).addAttribute("from", from).addAttribute("to", to);
        if (type != null) {
            builder.addAttribute("type", type);
        }
        return builder.addAttribute("id", id);
    }

    /** A copy of the stanza with new from/to (null keeps them) and an &lt;archived/&gt; tag. */
    private static Stanza tagged(Stanza stanza, String from, String to, Entry entry, String by) {
        return StanzaBuilder.createForward(stanza, from == null ? null : EntityImpl.parseUnchecked(from),
                        to == null ? null : EntityImpl.parseUnchecked(to))
                .startInnerElement("archived", CLIENT).addAttribute("id", entry.id()).addAttribute("by", by).endInnerElement()
                .build();
    }

    /** Writes the stanza to every session of a bare jid, or to the one of a full jid; false when there is none. */
    private boolean deliver(String jid, Stanza stanza) {
        List<SessionContext> sessions = server.getServerRuntimeContext().getResourceRegistry().getSessions(EntityImpl.parseUnchecked(jid));
        for (SessionContext session : sessions) {
            session.getResponseWriter().write(stanza);
        }
        return !sessions.isEmpty();
    }

    private Entry archive(Stanza stanza, String sender, String recipient, String room, Set<String> readers) {
        synchronized (archive) {
            Entry entry = new Entry(archive.size() + 1, stanza, sender, recipient, room, readers);
            archive.add(entry);
            return entry;
        }
    }

    private void ack(SessionContext session, Entity full, String type, String id, String from, Entry entry, String by) {
        session.getResponseWriter().write(message(from, full.getFullQualifiedName(), type, id)
                .startInnerElement("archived", CLIENT).addAttribute("id", entry.id()).addAttribute("by", by).endInnerElement()
                .startInnerElement("delay", "urn:xmpp:delay").addAttribute("stamp", stamp(entry.time)).endInnerElement()
                .build());
    }

    private void push(String jid, String from, Stanza stanza) {
        Messenger.Account account = messenger.accounts.get(jid);
        if (account == null || account.pushToken == null || !stanza.getInnerElementsNamed("no-push", PUSH).isEmpty()) {
            return;
        }
        synchronized (account) {
            ObjectNode push = account.pushes.addObject().put("token", account.pushToken).put("type", "MESSENGER").put("from", from);
            if (account.pushApp != null) {
                push.put("app", account.pushApp);
            }
        }
    }

    // ---- messages ----

    private void message(Stanza stanza, SessionContext session, Entity full) {
        String to = stanza.getAttributeValue("to");
        String type = stanza.getAttributeValue("type");
        String sender = bare(full);
        // A message without a to attribute, and any message of type error, is dropped here and
        // nothing is sent back. A server following RFC 6120 instead handles a message without 'to'
        // as if it were sent to the sender's own bare jid, and routes error messages like any
        // other stanza.
        if (to == null || "error".equals(type)) {
            return;
        }
        Entity target = EntityImpl.parseUnchecked(to);
        if (ROOMS.equals(target.getDomain())) {
            roomMessage(stanza, session, full, bare(target));
            return;
        }
        Stanza out = StanzaBuilder.createForwardStanza(stanza, full, target);
        if (stanza.getInnerElements().isEmpty()) {
            deliver(to, out);
            return;
        }
        String peer = bare(target);
        Entry entry = archive(out, sender, peer, null, Set.of(sender, peer));
        boolean content = "chat".equals(type);
        if (!deliver(to, tagged(out, null, null, entry, peer)) && content) {
            push(peer, sender, stanza);
        }
        if (content && stanza.getAttributeValue("id") != null) {
            ack(session, full, type, stanza.getAttributeValue("id"), sender, entry, sender);
        }
    }

    private void roomMessage(Stanza stanza, SessionContext session, Entity full, String roomJid) {
        String sender = bare(full);
        Room room = rooms.get(roomJid);
        Set<String> members;
        synchronized (rooms) {
            members = room == null ? Set.of() : new LinkedHashSet<>(room.affiliations.keySet());
        }
        if (!members.contains(sender)) {
            session.getResponseWriter().write(message(roomJid, full.getFullQualifiedName(), "error", stanza.getAttributeValue("id"))
                    .startInnerElement("error", CLIENT).addAttribute("type", "auth")
                    .startInnerElement("forbidden", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STANZAS).endInnerElement()
                    .endInnerElement().build());
            return;
        }
        String from = roomJid + "/" + sender;
        Entity to = EntityImpl.parseUnchecked(roomJid); // the sender's jid as resource: Vysper's parser refuses its '@'
        Stanza out = StanzaBuilder.createForwardStanza(stanza, new EntityImpl(to.getNode(), to.getDomain(), sender), to);
        Entry entry = archive(out, sender, null, roomJid, members);
        for (String member : members) {
            if (!member.equals(sender) && !deliver(member, tagged(out, null, member, entry, roomJid))) {
                push(member, sender, stanza);
            }
        }
        if (stanza.getAttributeValue("id") != null) {
            ack(session, full, "groupchat", stanza.getAttributeValue("id"), from, entry, roomJid);
        }
    }

    /** Archives a room notice (affiliation or config change) and sends it to the given members. */
    private void roomNotice(Room room, Set<String> recipients, StanzaBuilder notice) {
        Stanza out = notice.build();
        Entry entry = archive(out, room.jid, null, room.jid, recipients);
        for (String member : recipients) {
            deliver(member, tagged(out, null, member, entry, room.jid));
        }
    }

    // ---- IQs ----

    private StanzaBuilder iq(Stanza iq, XMLElement query, SessionContext session, Entity full) throws IqError {
        String user = bare(full);
        Messenger.Account me = messenger.accounts.get(user);
        boolean set = "set".equals(iq.getAttributeValue("type"));
        String ns = query.getNamespaceURI();
        StanzaBuilder result = reply(iq, full, "result");
        switch (ns + " " + query.getName()) {
            case PUBLICKEY + " key":
                return publishKey(me, query, result, set);
            case PUBLICKEY + " query":
                return queryKey(query, result);
            case MAM + " query":
                return history(iq, query, session, full, result);
            case AGENDA + " add":
                synchronized (me) {
                    for (XMLElement contact : query.getInnerElements().isEmpty() ? List.<XMLElement>of()
                            : query.getFirstInnerElement().getInnerElements()) {
                        for (XMLElement address : contact.getInnerElements()) {
                            String value = address.getInnerText() == null ? "" : address.getInnerText().getText();
                            if (me.agenda.stream().noneMatch(a -> a[0].equals(address.getName()) && a[1].equals(value))) {
                                me.agenda.add(new String[]{address.getName(), value});
                            }
                        }
                    }
                }
                return buddies(me, result, true);
            case BUDDIES + " query":
                return buddies(me, result, !query.getInnerElementsNamed("buddies").isEmpty());
            case PROFILE + " query":
                return set ? updateProfile(me, query, result) : profile(query, result);
            case PROFILE_SYNC + " query":
                result.startInnerElement("query", PROFILE_SYNC);
                for (XMLElement juid : query.getInnerElements()) {
                    String localpart = juid.getInnerText() == null ? "" : juid.getInnerText().getText();
                    Messenger.Account account = messenger.accounts.get(jidOf(localpart));
                    if (account != null && !String.valueOf(account.profileVersion).equals(juid.getAttributeValue("version"))) {
                        result.startInnerElement("juid", PROFILE_SYNC).addAttribute("version", String.valueOf(account.profileVersion))
                                .addText(localpart).endInnerElement();
                    }
                }
                return result.endInnerElement();
            case PUSH + " register":
                String token = text(query, "token");
                if (token == null || token.isBlank()) {
                    throw new IqError("modify", "bad-request", null);
                }
                synchronized (me) {
                    me.pushToken = token;
                    me.pushApp = text(query, "app");
                }
                return result;
            case SMS + " register":
                smsRegister(me);
                return result;
            case SMS + " invite":
                return invite(iq, me, query, result);
            case FILES + " upload":
                result.startInnerElement("upload", FILES);
                for (XMLElement file : query.getInnerElements()) {
                    String size = file.getAttributeValue("size");
                    Long bytes = size == null ? null : Long.valueOf(size);
                    boolean chunked = bytes != null && bytes > Messenger.CHUNK_SIZE;
                    result.startInnerElement("file", FILES).addAttribute("id", file.getAttributeValue("id"))
                            .addAttribute("url", messenger.uploadUrl(user, bytes)).addAttribute("chunked", String.valueOf(chunked))
                            .addAttribute("chunksize", String.valueOf(chunked ? Messenger.CHUNK_SIZE : 0)).endInnerElement();
                }
                return result.endInnerElement();
            case FILES + " download":
                result.startInnerElement("download", FILES);
                for (XMLElement file : query.getInnerElements()) {
                    String url = messenger.downloadUrl(file.getAttributeValue("store"), file.getAttributeValue("ref"));
                    if (url == null) {
                        throw new IqError("cancel", "item-not-found", null);
                    }
                    result.startInnerElement("file", FILES).addAttribute("store", file.getAttributeValue("store"))
                            .addAttribute("ref", file.getAttributeValue("ref")).addAttribute("url", url).endInnerElement();
                }
                return result.endInnerElement();
            case MUC_OWNER + " query":
            case MUC_ADMIN + " query":
                return room(iq, query, user, set, result);
            default:
                throw new IqError("cancel", "feature-not-implemented", null);
        }
    }

    private StanzaBuilder publishKey(Messenger.Account me, XMLElement key, StanzaBuilder result, boolean set) throws IqError {
        String value = key.getInnerText() == null ? "" : key.getInnerText().getText().trim();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (!set || bytes.length != 32) {
            throw new IqError("modify", "bad-request", null);
        }
        synchronized (me) {
            String id = keyId(value);
            me.publicKeys.remove(id);
            me.publicKeys.put(id, value);
        }
        return result;
    }

    private StanzaBuilder queryKey(XMLElement query, StanzaBuilder result) throws IqError {
        String juid = text(query, "juid");
        String id = text(query, "id");
        Messenger.Account account = juid == null ? null : messenger.accounts.get(jidOf(juid));
        Map.Entry<String, String> key = null;
        if (account != null) {
            synchronized (account) {
                for (Map.Entry<String, String> e : account.publicKeys.entrySet()) {
                    if (id == null || id.equals(e.getKey())) {
                        key = Map.entry(e.getKey(), e.getValue());
                    }
                }
            }
        }
        if (key == null) {
            throw new IqError("cancel", "item-not-found", null);
        }
        return result.startInnerElement("key", PUBLICKEY).addAttribute("id", key.getKey()).addText(key.getValue()).endInnerElement();
    }

    private StanzaBuilder history(Stanza iq, XMLElement query, SessionContext session, Entity full, StanzaBuilder result) throws IqError {
        String user = bare(full);
        String with = text(query, "with");
        XMLElement paging = query.getInnerElementsNamed("set").isEmpty() ? null : query.getInnerElementsNamed("set").get(0);
        long before = paging == null ? Long.MAX_VALUE : seq(text(paging, "before"), Long.MAX_VALUE);
        long after = paging == null ? 0 : seq(text(paging, "after"), 0);
        String max = paging == null ? null : text(paging, "max");
        List<Entry> found = new ArrayList<>();
        synchronized (archive) {
            Map<String, Entry> lastPerJid = new LinkedHashMap<>();
            for (Entry entry : archive) {
                if (entry.readers.contains(user) && (with == null || entry.peerOf(user).equals(with))) {
                    lastPerJid.remove(entry.peerOf(user));
                    lastPerJid.put(entry.peerOf(user), entry);
                    if (with != null) {
                        found.add(entry);
                    }
                }
            }
            if (with == null) {
                found.addAll(lastPerJid.values());
                found.sort((a, b) -> Long.compare(a.seq, b.seq));
            }
        }
        found.removeIf(entry -> entry.seq >= before || entry.seq <= after);
        int limit = max == null ? found.size() : Math.min(found.size(), Integer.parseInt(max));
        boolean lastPage = limit == found.size();
        found = paging != null && text(paging, "after") != null ? found.subList(0, limit) : found.subList(found.size() - limit, found.size());
        for (int i = found.size() - 1; i >= 0; i--) { // newest first, as the client pages backwards
            Entry entry = found.get(i);
            session.getResponseWriter().write(new StanzaBuilder("message", CLIENT).addAttribute("from", user)
                    .addAttribute("to", full.getFullQualifiedName()).addAttribute("id", Messenger.random())
                    .startInnerElement("result", MAM).addAttribute("queryid", query.getAttributeValue("queryid")).addAttribute("id", entry.id())
                    .startInnerElement("forwarded", "urn:xmpp:forward:0")
                    .startInnerElement("delay", "urn:xmpp:delay").addAttribute("stamp", stamp(entry.time)).endInnerElement()
                    .addPreparedElement(entry.stanza).endInnerElement().endInnerElement().build());
        }
        result.startInnerElement("set", RSM);
        if (!found.isEmpty()) {
            result.startInnerElement("last", RSM).addText(found.get(0).id()).endInnerElement(); // the last one sent
        }
        return result.startInnerElement("last_page", RSM).addText(String.valueOf(lastPage)).endInnerElement().endInnerElement();
    }

    private static long seq(String archiveId, long absent) throws IqError {
        if (archiveId == null) {
            return absent;
        }
        try {
            return Long.parseLong(archiveId.substring(1));
        } catch (RuntimeException e) {
            throw new IqError("modify", "bad-request", null);
        }
    }

    private StanzaBuilder buddies(Messenger.Account me, StanzaBuilder result, boolean withBuddies) {
        StringBuilder version = new StringBuilder();
        StanzaBuilder list = new StanzaBuilder("buddies", BUDDIES);
        List<String[]> agenda;
        synchronized (me) {
            agenda = new ArrayList<>(me.agenda);
        }
        for (String[] address : agenda) {
            for (Messenger.Account account : messenger.accounts.values()) {
                boolean match = address[0].equals("phone") ? Messenger.normalize(account.phone).equals(Messenger.normalize(address[1]))
                        : account.email != null && Messenger.normalize(address[1]).equals(Messenger.normalize(account.email));
                if (match && account != me && !account.disabled) {
                    list.startInnerElement("buddy", BUDDIES).addAttribute("jid", account.jid)
                            .startInnerElement(address[0], BUDDIES).addText(address[1]).endInnerElement().endInnerElement();
                    version.append(account.jid).append(address[1]);
                }
            }
        }
        result.startInnerElement("query", BUDDIES).startInnerElement("version", BUDDIES)
                .addText(Integer.toHexString(version.toString().hashCode())).endInnerElement();
        if (withBuddies) {
            result.addPreparedElement(list.build());
        }
        return result.endInnerElement();
    }

    private StanzaBuilder profile(XMLElement query, StanzaBuilder result) throws IqError {
        String juid = text(query, "juid");
        Messenger.Account account = juid == null ? null : messenger.accounts.get(jidOf(juid));
        if (account == null) {
            throw new IqError("cancel", "item-not-found", null);
        }
        XMLElement keys = query.getInnerElementsNamed("keys").isEmpty() ? null : query.getInnerElementsNamed("keys").get(0);
        return profileResult(account, result, String.valueOf(account.profileVersion).equals(text(query, "vsn")), keys);
    }

    private StanzaBuilder profileResult(Messenger.Account account, StanzaBuilder result, boolean unchanged, XMLElement keys) {
        result.startInnerElement("query", PROFILE);
        synchronized (account) {
            result.startInnerElement("juid", PROFILE).addText(account.jid.substring(0, account.jid.indexOf('@'))).endInnerElement();
            result.startInnerElement("vsn", PROFILE).addText(String.valueOf(account.profileVersion)).endInnerElement();
            if (!unchanged) {
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("nickname", account.nickname);
                fields.put("enabled", String.valueOf(!account.disabled));
                fields.put("last_online", account.lastOnline == 0 ? null : stamp(account.lastOnline));
                fields.put("phone", account.phone);
                fields.put("picture", account.picture);
                fields.put("status", account.status);
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    boolean asked = keys == null || !keys.getInnerElementsNamed(field.getKey()).isEmpty()
                            || !List.of("phone", "picture", "status").contains(field.getKey());
                    if (field.getValue() != null && asked) {
                        result.startInnerElement(field.getKey(), PROFILE).addText(field.getValue()).endInnerElement();
                    }
                }
            }
        }
        return result.endInnerElement();
    }

    private StanzaBuilder updateProfile(Messenger.Account me, XMLElement query, StanzaBuilder result) {
        synchronized (me) {
            for (XMLElement field : query.getInnerElements()) {
                String value = field.getInnerText() == null ? "" : field.getInnerText().getText().trim();
                value = value.isEmpty() ? null : value;
                if (field.getName().equals("nickname")) {
                    me.nickname = value;
                } else if (field.getName().equals("status")) {
                    me.status = value;
                } else if (field.getName().equals("picture")) {
                    me.picture = value;
                }
            }
            me.profileVersion++;
        }
        return profileResult(me, result, false, null);
    }

    /** Delivers the SMS invitations sent to the user's number before the user joined, from their inviters. */
    private void smsRegister(Messenger.Account me) {
        List<String[]> waiting = new ArrayList<>();
        synchronized (invitations) {
            for (String[] invitation : new ArrayList<>(invitations)) {
                if (Messenger.normalize(invitation[1]).equals(Messenger.normalize(me.phone))) {
                    waiting.add(invitation);
                    invitations.remove(invitation);
                }
            }
        }
        synchronized (me) {
            me.smsRegistered = true;
        }
        for (String[] invitation : waiting) {
            Stanza out = message(invitation[0], me.jid, "chat", invitation[3])
                    .startInnerElement("body", CLIENT).addText(invitation[2]).endInnerElement()
                    .startInnerElement("sms", SMS).endInnerElement().build();
            Entry entry = archive(out, invitation[0], me.jid, null, Set.of(invitation[0], me.jid));
            deliver(me.jid, tagged(out, null, null, entry, me.jid));
        }
    }

    private StanzaBuilder invite(Stanza iq, Messenger.Account me, XMLElement query, StanzaBuilder result) throws IqError {
        String phone = text(query, "phone");
        String text = text(query, "text");
        if (!Messenger.isPhoneNumber(phone)) {
            throw new IqError("modify", "bad-request", null);
        }
        Messenger.Account member = messenger.accountByPhone(phone);
        if (member != null) {
            throw new IqError("cancel", "not-allowed", new StanzaBuilder("user-jid", SMS).addText(member.jid).build());
        }
        synchronized (invitations) {
            if (invitations.stream().filter(i -> i[0].equals(me.jid)).count() >= MAX_INVITATIONS) {
                throw new IqError("auth", "forbidden", null);
            }
            invitations.add(new String[]{me.jid, phone, text == null ? "" : text, iq.getAttributeValue("id")});
        }
        messenger.sms(phone, text == null ? "" : text);
        return result;
    }

    private StanzaBuilder room(Stanza iq, XMLElement query, String user, boolean set, StanzaBuilder result) throws IqError {
        Entity to = iq.getAttributeValue("to") == null ? null : EntityImpl.parseUnchecked(iq.getAttributeValue("to"));
        if (to == null || !ROOMS.equals(to.getDomain()) || !to.isNodeSet()) {
            throw new IqError("modify", "bad-request", null);
        }
        String roomJid = bare(to);
        synchronized (rooms) {
            Room room = rooms.get(roomJid);
            boolean owner = query.getNamespaceURI().equals(MUC_OWNER);
            if (room == null && owner && set) {
                room = new Room(roomJid, user);
                rooms.put(roomJid, room);
            }
            if (room == null || !room.affiliations.containsKey(user)) {
                throw new IqError(room == null ? "cancel" : "auth", room == null ? "item-not-found" : "forbidden", null);
            }
            if (owner && set) {
                for (XMLElement field : query.getInnerElements().isEmpty() ? List.<XMLElement>of() : query.getFirstInnerElement().getInnerElements()) {
                    if ("roomname".equals(field.getAttributeValue("var"))) {
                        room.name = text(field, "value") == null ? "" : text(field, "value");
                    }
                }
                roomNotice(room, new LinkedHashSet<>(room.affiliations.keySet()), message(room.jid, room.jid, "groupchat", Messenger.random())
                        .startInnerElement("x", LIGHT + ":config_change").startInnerElement("jid", LIGHT + ":config_change").addText(user).endInnerElement()
                        .startInnerElement("query", MUC_OWNER).addPreparedElement(form(room, "form")).endInnerElement().endInnerElement());
                return result;
            } else if (owner) {
                return result.startInnerElement("query", MUC_OWNER).addPreparedElement(form(room, "form")).endInnerElement();
            } else if (set) {
                changeAffiliations(room, query, user);
                return result;
            }
            result.startInnerElement("query", MUC_ADMIN);
            for (XMLElement item : query.getInnerElements()) {
                for (Map.Entry<String, String> affiliation : room.affiliations.entrySet()) {
                    if (affiliation.getValue().equals(item.getAttributeValue("affiliation"))) {
                        result.startInnerElement("item", MUC_ADMIN).addAttribute("affiliation", affiliation.getValue())
                                .addAttribute("jid", affiliation.getKey()).addAttribute("role", "none").endInnerElement();
                    }
                }
            }
            return result.endInnerElement();
        }
    }

    private static XMLElement form(Room room, String type) {
        return new StanzaBuilder("x", DATA).addAttribute("type", type)
                .startInnerElement("field", DATA).addAttribute("var", "FORM_TYPE").addAttribute("type", "hidden")
                .startInnerElement("value", DATA).addText(ROOM_CONFIG).endInnerElement().endInnerElement()
                .startInnerElement("field", DATA).addAttribute("var", "roomname").addAttribute("type", "text-single")
                .startInnerElement("value", DATA).addText(room.name).endInnerElement().endInnerElement().build();
    }

    /** Members may add members and leave; only the owner removes others. A leaving owner hands over to the next member. */
    private void changeAffiliations(Room room, XMLElement query, String user) throws IqError {
        Map<String, String> changes = new LinkedHashMap<>();
        Set<String> recipients = new LinkedHashSet<>(room.affiliations.keySet());
        for (XMLElement item : query.getInnerElements()) {
            String jid = item.getAttributeValue("jid");
            String affiliation = item.getAttributeValue("affiliation");
            if (jid == null || !messenger.accounts.containsKey(jid)) {
                throw new IqError("cancel", "item-not-found", null);
            }
            if ("member".equals(affiliation) && !room.affiliations.containsKey(jid)) {
                room.affiliations.put(jid, "member");
                changes.put(jid, "member");
                recipients.add(jid);
            } else if ("none".equals(affiliation) && room.affiliations.containsKey(jid)) {
                if (!jid.equals(user) && !"owner".equals(room.affiliations.get(user))) {
                    throw new IqError("auth", "forbidden", null);
                }
                boolean wasOwner = "owner".equals(room.affiliations.remove(jid));
                changes.put(jid, "none");
                if (wasOwner && !room.affiliations.isEmpty()) {
                    String next = room.affiliations.keySet().iterator().next();
                    room.affiliations.put(next, "owner");
                    changes.put(next, "owner");
                }
            } else if (!"member".equals(affiliation) && !"none".equals(affiliation)) {
                throw new IqError("modify", "bad-request", null);
            }
        }
        if (room.affiliations.isEmpty()) {
            rooms.remove(room.jid);
        }
        if (!changes.isEmpty()) {
            StanzaBuilder notice = message(room.jid, room.jid, "groupchat", Messenger.random()).startInnerElement("x", LIGHT);
            for (Map.Entry<String, String> change : changes.entrySet()) {
                notice.startInnerElement("item", LIGHT).addAttribute("affiliation", change.getValue())
                        .addAttribute("jid", change.getKey()).endInnerElement();
            }
            roomNotice(room, recipients, notice.endInnerElement());
        }
    }
}
