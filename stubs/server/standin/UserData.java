// Stand-in for the user data services of the service context (PACS): MobStat (a user's tracking key) and MobSI (demographic data).
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /mobstat/&lt;session&gt; answers {"key"}, the user's tracking key (made on first use); GET /mobsi/&lt;session&gt;
 * answers the demographic data kept for the user: none but {"details": {"hashedUasAccountId"}}.
 */
final class UserData implements StandInServer.Service {

    private final Map<String, String> keys = new ConcurrentHashMap<>(); // user -> MobStat key
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/mobstat/", ex -> serve(ex, "/mobstat/"));
        server.handle("/mobsi/", ex -> serve(ex, "/mobsi/"));
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        if (server.service(Uas.class).user(session) != null) {
            pacs.putObject("MobStat").put("baseURI", StandInServer.BASE + "/mobstat/").put("serviceURI", StandInServer.BASE + "/mobstat/")
                    .put("userDataURI", StandInServer.BASE + "/mobstat/" + session);
            pacs.putObject("MobSI").putObject("UserData").put("accountId", StandInServer.BASE + "/mobsi/" + session);
        }
    }

    private void serve(HttpExchange ex, String context) throws IOException {
        List<String> path = StandInServer.segments(ex, context);
        String user = path.size() == 1 ? server.service(Uas.class).user(path.get(0)) : null;
        if (user == null || !"GET".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, user == null ? 401 : 405);
            return;
        }
        ObjectNode answer = StandInServer.JSON.createObjectNode();
        if (context.equals("/mobstat/")) {
            answer.put("key", keys.computeIfAbsent(user, u -> UUID.randomUUID().toString()));
        } else {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(user.getBytes(StandardCharsets.UTF_8));
                answer.putObject("details").put("hashedUasAccountId", String.format("%064x", new BigInteger(1, hash)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer.sendJson(ex, 200, answer);
    }
}
