// Stand-in for the OAuth2 token server: legacy login token exchange, refresh grant and token introspection.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /oauth/legacytoken (Basic client credentials; legacy_token = a login token of the UAS, token_type=mobile,
 * device_name, scope) answers a refresh token (and an access token) for the token's user, bound to that client and scope.
 * POST /oauth/token (same client; grant_type=refresh_token, refresh_token[, scope within the granted one]) answers a new
 * access token, valid for an hour. POST /oauth/introspect (token) answers {"active", "username", "scope", "client_id"} (RFC 7662);
 * an unknown or expired token is not active.
 * Errors are 400/401 with {"error"} as in RFC 6749.
 */
final class OAuth implements StandInServer.Service {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int EXPIRES_IN = 3600;

    /** A grant: user, client credentials, scope, the device it was issued to and when it expires (ms). */
    private record Grant(String user, String client, String scope, String device, long expires) {
    }

    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/oauth/legacytoken", this::legacyToken);
        server.handle("/oauth/token", this::token);
        server.handle("/oauth/introspect", this::introspect);
    }

    private void legacyToken(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        String client = client(ex);
        String user = server.service(Uas.class).tokenUser(form.get("legacy_token"));
        if (!"POST".equals(ex.getRequestMethod()) || !"mobile".equals(form.get("token_type")) || isEmpty(form.get("device_name"))
                || isEmpty(form.get("scope"))) {
            error(ex, 400, "invalid_request");
        } else if (client == null) {
            error(ex, 401, "invalid_client");
        } else if (user == null) {
            error(ex, 400, "invalid_grant");
        } else {
            Grant grant = new Grant(user, client, form.get("scope"), form.get("device_name"), Long.MAX_VALUE);
            String refreshToken = random();
            refreshTokens.put(refreshToken, grant);
            StandInServer.sendJson(ex, 200, accessToken(grant, grant.scope()).put("refresh_token", refreshToken));
        }
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        String client = client(ex);
        Grant grant = refreshTokens.get(form.getOrDefault("refresh_token", ""));
        String scope = form.get("scope") == null ? grant == null ? null : grant.scope() : form.get("scope");
        if (!"POST".equals(ex.getRequestMethod()) || !"refresh_token".equals(form.get("grant_type"))) {
            error(ex, 400, "invalid_request");
        } else if (client == null || grant != null && !grant.client().equals(client)) {
            error(ex, 401, "invalid_client");
        } else if (grant == null) {
            error(ex, 400, "invalid_grant");
        } else if (!List.of(grant.scope().split(" ")).containsAll(Arrays.asList(scope.split(" ")))) {
            error(ex, 400, "invalid_scope");
        } else {
            StandInServer.sendJson(ex, 200, accessToken(grant, scope));
        }
    }

    private void introspect(HttpExchange ex) throws IOException {
        Grant grant = accessTokens.get(StandInServer.form(ex).getOrDefault("token", ""));
        if (grant != null && grant.expires() < System.currentTimeMillis()) {
            grant = null;
        }
        ObjectNode json = StandInServer.JSON.createObjectNode().put("active", grant != null);
        if (grant != null) {
            json.put("username", grant.user()).put("scope", grant.scope()).put("client_id", grant.client().split(":", 2)[0]);
        }
        StandInServer.sendJson(ex, 200, json);
    }

    private ObjectNode accessToken(Grant grant, String scope) {
        String token = random();
        accessTokens.put(token, new Grant(grant.user(), grant.client(), scope, grant.device(), System.currentTimeMillis() + EXPIRES_IN * 1000L));
        return StandInServer.JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", EXPIRES_IN)
                .put("scope", scope);
    }

    /** The "id:secret" of the request's Basic authorization, or null. */
    private static String client(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String client = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return client.indexOf(':') > 0 ? client : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void error(HttpExchange ex, int status, String error) throws IOException {
        StandInServer.sendJson(ex, status, StandInServer.JSON.createObjectNode().put("error", error));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String random() {
        return new BigInteger(120, RANDOM).toString(36);
    }
}
