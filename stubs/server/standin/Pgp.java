// Stand-in for the PGP services: settings, private key safe, keyring safe (ETag-guarded) and the public key directory.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per user under /pgp/&lt;user&gt;/ (the PACS "PGP" serviceURI): GET/PUT settings (JSON privateKeySafeActive,
 * keyringSyncActive); GET/PUT safes/privatekey (410 while empty); GET/PUT/DELETE safes/keyring: GET answers 410
 * while empty, 304 when If-None-Match names the current ETag, else 200 with ETag; PUT needs If-Match with the
 * current ETag once the safe holds something (412 otherwise), 409 while the sync is off, 413 above {@link #MAX_SIZE}.
 * Public directory under /pgpdirectory/directories/global/publickeys?email=: PUT publishes armored keys for the
 * address, GET answers 400 without email, 410 for an unknown address, 304 on a matching If-None-Match, else 200
 * with ETag. Every request needs the X-UI-APP header (400 otherwise).
 */
final class Pgp implements StandInServer.Service {

    static final int MAX_SIZE = 1 << 20;
    private static final String DIRECTORY = "/pgpdirectory/directories/global/publickeys";

    private static final class Account {
        final ObjectNode settings = StandInServer.JSON.createObjectNode()
                .put("privateKeySafeActive", false).put("keyringSyncActive", false);
        byte[] privateKey;
        byte[] keyring;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> directory = new ConcurrentHashMap<>(); // email -> armored key rings
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/pgp/", this::pgp);
        server.handle(DIRECTORY, this::directory);
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        String user = server.service(Uas.class).user(session);
        if (user != null) {
            pacs.putObject("PGP").put("serviceURI", serviceUri(user)).put("pgpAccountId", user);
            pacs.putObject("PGPDirectory").put("baseURI", StandInServer.BASE + "/pgpdirectory");
        }
    }

    static String serviceUri(String user) {
        return StandInServer.BASE + "/pgp/" + URLEncoder.encode(user, StandardCharsets.UTF_8);
    }

    private void pgp(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/pgp/");
        if (ex.getRequestHeaders().getFirst("X-UI-APP") == null || path.size() < 2) {
            StandInServer.send(ex, 400);
            return;
        }
        Account account = accounts.computeIfAbsent(path.get(0), u -> new Account());
        String method = ex.getRequestMethod();
        synchronized (account) {
            switch (String.join("/", path.subList(1, path.size()))) {
                case "settings":
                    if ("PUT".equals(method)) {
                        account.settings.setAll((ObjectNode) StandInServer.jsonBody(ex));
                        StandInServer.send(ex, 204);
                    } else {
                        StandInServer.sendJson(ex, 200, account.settings);
                    }
                    break;
                case "safes/privatekey":
                    if ("PUT".equals(method)) {
                        account.privateKey = StandInServer.body(ex);
                        StandInServer.send(ex, 204);
                    } else if (account.privateKey == null) {
                        StandInServer.send(ex, 410);
                    } else {
                        StandInServer.send(ex, 200, "application/octet-stream", account.privateKey);
                    }
                    break;
                case "safes/keyring":
                    keyring(ex, account, method);
                    break;
                default:
                    StandInServer.send(ex, 404);
            }
        }
    }

    private void keyring(HttpExchange ex, Account account, String method) throws IOException {
        String etag = account.keyring == null ? null : etag(account.keyring);
        if (!account.settings.path("keyringSyncActive").asBoolean()) {
            StandInServer.send(ex, 409);
        } else if ("PUT".equals(method)) {
            byte[] body = StandInServer.body(ex);
            String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
            if (ifMatch == null ? etag != null : !ifMatch.equals(etag)) {
                StandInServer.send(ex, 412);
            } else if (body.length > MAX_SIZE) {
                StandInServer.send(ex, 413);
            } else {
                account.keyring = body;
                StandInServer.exactHeader(ex, "ETag", etag(body));
                StandInServer.send(ex, 200);
            }
        } else if ("DELETE".equals(method)) {
            account.keyring = null;
            StandInServer.send(ex, 204);
        } else if (etag == null) {
            StandInServer.send(ex, 410);
        } else {
            StandInServer.exactHeader(ex, "ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                StandInServer.send(ex, 304);
            } else {
                StandInServer.send(ex, 200, "application/octet-stream", account.keyring);
            }
        }
    }

    private void directory(HttpExchange ex) throws IOException {
        String email = StandInServer.query(ex).get("email");
        if (ex.getRequestHeaders().getFirst("X-UI-APP") == null || email == null || email.isEmpty()) {
            StandInServer.send(ex, 400);
            return;
        }
        email = email.toLowerCase();
        if ("PUT".equals(ex.getRequestMethod())) {
            directory.put(email, StandInServer.body(ex));
            StandInServer.send(ex, 204);
            return;
        }
        byte[] keys = directory.get(email);
        if (keys == null) {
            StandInServer.send(ex, 410);
            return;
        }
        String etag = etag(keys);
        StandInServer.exactHeader(ex, "ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            StandInServer.send(ex, 304);
        } else {
            StandInServer.send(ex, 200, "application/pgp-keys", keys);
        }
    }

    private static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
