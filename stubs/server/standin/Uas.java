// Stand-in for the login server (UAS): password login, token login, login-token creation, and the service context (PACS).
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * POST /uas/users (username, password[, locked]) registers an account; /uas/login and /uas/tokenlogin answer 302:
 * to /pacs/&lt;session&gt; on success, or with X-UI-Enhanced-Status 20 (bad credentials) / 21 (locked).
 * A login to a one-time token service id ("ott-&lt;brand&gt;") answers a one-time token instead: Location .../uas/ott?ott=&lt;token&gt;.
 * POST /uas/logintoken creates a permanent login token (201, raw token). GET /pacs/&lt;session&gt; is the service context.
 * The app reaches its login server as https://&lt;store URI host&gt;/login and /tokenlogin: those two (and the brochures'
 * page images, {@link Brochures#image}) are served over TLS on
 * {@link #TLS_PORT} (the port of the brand table's store URIs) with the certificate this JVM trusts ({@link Xmpp#trust}).
 */
final class Uas implements StandInServer.Service {

    static final String TOKEN_PREFIX = "urn:password:mobiletoken:";
    static final String IDENTIFIER_PREFIX = "urn:identifier:mailto:";
    static final int BAD_CREDENTIALS = 20;
    static final int LOCKED = 21;
    static final int TLS_PORT = StandInServer.PORT + 1;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // user -> {password, locked}
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // login token -> user
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session -> user
    private final Map<String, String> oneTimeTokens = new ConcurrentHashMap<>(); // one-time token -> user
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        accounts.put(System.getProperty("standin.user", "demo@localhost"),
                new String[]{System.getProperty("standin.password", "demo"), "false"});
        RadicaleServer.addressBook(System.getProperty("standin.user", "demo@localhost"));
        server.handle("/uas/users", this::users);
        server.handle("/uas/login", ex -> login(ex, false));
        server.handle("/uas/tokenlogin", ex -> login(ex, true));
        server.handle("/uas/logintoken", this::createToken);
        server.handle("/pacs/", this::pacs);
        try {
            HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 0);
            SSLContext ssl = Xmpp.serverTls();
            tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
            tls.createContext("/login", ex -> closing(ex, () -> login(ex, false)));
            tls.createContext("/tokenlogin", ex -> closing(ex, () -> login(ex, true)));
            tls.createContext("/img/", ex -> closing(ex, () -> Brochures.image(ex)));
            tls.start();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            System.err.println("stand-in UAS over TLS not started on port " + TLS_PORT + ": " + e);
        }
    }

    private interface Action {
        void run() throws IOException;
    }

    private static void closing(HttpExchange ex, Action action) throws IOException {
        try {
            action.run();
        } finally {
            ex.close();
        }
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        pacs.put("serviceContextURI", StandInServer.BASE + "/pacs/" + session);
    }

    /** The user of a one-time token (login to a one-time token service id), once; else null. */
    String redeem(String ott) {
        return ott == null ? null : oneTimeTokens.remove(ott);
    }

    /** The user of a permanent login token (with or without its URN prefix), or null. */
    String tokenUser(String token) {
        return token == null ? null : tokens.get(token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : token);
    }

    /** The user logged in with this session, or null. */
    String user(String session) {
        return session == null ? null : sessions.get(session);
    }

    private void users(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        String user = form.get("username");
        String password = form.get("password");
        if (!"POST".equals(ex.getRequestMethod()) || isEmpty(user) || isEmpty(password)) {
            StandInServer.send(ex, 400);
            return;
        }
        boolean created = accounts.putIfAbsent(user, new String[]{password, String.valueOf(Boolean.parseBoolean(form.get("locked")))}) == null;
        if (created) {
            RadicaleServer.addressBook(user);
        }
        StandInServer.send(ex, created ? 201 : 409);
    }

    private void login(HttpExchange ex, boolean withToken) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        if (!"POST".equals(ex.getRequestMethod()) || isEmpty(form.get("serviceID"))) {
            StandInServer.send(ex, 400);
            return;
        }
        String user;
        if (withToken) {
            String token = form.getOrDefault("logintoken", "");
            user = tokens.get(token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : token);
            if (user != null && form.containsKey("username") && !form.get("username").equals(user)) {
                user = null;
            }
        } else {
            user = form.get("username");
            String[] account = user == null ? null : accounts.get(user);
            if (account == null || !account[0].equals(form.get("password"))) {
                user = null;
            }
        }
        int status = user == null ? BAD_CREDENTIALS : Boolean.parseBoolean(accounts.get(user)[1]) ? LOCKED : 0;
        if (status != 0) {
            ex.getResponseHeaders().set("X-UI-Enhanced-Status", String.valueOf(status));
            ex.getResponseHeaders().set("Location", StandInServer.BASE + "/uas/loginfailed?status=" + status);
        } else if (form.get("serviceID").startsWith("ott-")) {
            String ott = random();
            oneTimeTokens.put(ott, user);
            ex.getResponseHeaders().set("Location", StandInServer.BASE + "/uas/ott?ott=" + ott);
        } else {
            String session = random();
            sessions.put(session, user);
            ex.getResponseHeaders().set("Location", StandInServer.BASE + "/pacs/" + session);
        }
        StandInServer.send(ex, 302);
    }

    private void createToken(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        String urn = form.getOrDefault("identifierUrn", "");
        String user = urn.startsWith(IDENTIFIER_PREFIX) ? urn.substring(IDENTIFIER_PREFIX.length()) : null;
        String[] account = user == null ? null : accounts.get(user);
        if (!"POST".equals(ex.getRequestMethod()) || isEmpty(form.get("identifier"))) {
            StandInServer.send(ex, 400);
        } else if (account == null || !account[0].equals(form.get("password"))) {
            ex.getResponseHeaders().set("X-UI-Enhanced-Status", String.valueOf(BAD_CREDENTIALS));
            StandInServer.send(ex, 401);
        } else if (Boolean.parseBoolean(account[1])) {
            ex.getResponseHeaders().set("X-UI-Enhanced-Status", String.valueOf(LOCKED));
            StandInServer.send(ex, 403);
        } else {
            String token = random();
            tokens.put(token, user);
            StandInServer.send(ex, 201, "text/plain", token.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pacs(HttpExchange ex) throws IOException {
        String session = StandInServer.segments(ex, "/pacs/").stream().findFirst().orElse(null);
        if (user(session) == null) {
            StandInServer.send(ex, 401);
        } else {
            StandInServer.sendJson(ex, 200, server.pacs(session));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String random() {
        return new BigInteger(80, RANDOM).toString(36);
    }
}
