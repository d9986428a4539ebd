// Stand-in for the interception service (PACS category Interception): pages a user must see once, opened with a one-time token.
package standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /interceptions/&lt;session&gt; {"interceptionType"} opens an interception for the session's user; GET answers
 * the user's open ones as [{interceptionFrontendUrl, interceptionType}]. The front end GET /interceptions/page/&lt;n&gt;
 * ?ott=&lt;one-time token of that user&gt;&amp;tgt=&lt;url&gt; shows the page (a link to tgt) and closes the interception;
 * another token answers 403.
 */
final class Interceptions implements StandInServer.Service {

    private final List<ObjectNode> interceptions = new ArrayList<>(); // {user, interceptionType, interceptionFrontendUrl, open}
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/interceptions/", this::serve);
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        pacs.putObject("Interception").put("serviceURI", StandInServer.BASE + "/interceptions/" + session);
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/interceptions/");
        synchronized (interceptions) {
            if (path.size() == 2 && path.get(0).equals("page") && path.get(1).matches("\\d{1,9}")
                    && Integer.parseInt(path.get(1)) < interceptions.size()) {
                page(ex, interceptions.get(Integer.parseInt(path.get(1))), StandInServer.query(ex));
                return;
            }
            String user = path.size() == 1 ? server.service(Uas.class).user(path.get(0)) : null;
            if (user == null) {
                StandInServer.send(ex, path.size() == 1 ? 401 : 404);
            } else if (ex.getRequestMethod().equals("POST")) {
                String type = StandInServer.jsonBody(ex).path("interceptionType").asText();
                if (!type.isEmpty()) {
                    interceptions.add(StandInServer.JSON.createObjectNode().put("user", user).put("interceptionType", type)
                            .put("interceptionFrontendUrl", StandInServer.BASE + "/interceptions/page/" + interceptions.size()).put("open", true));
                }
                StandInServer.send(ex, type.isEmpty() ? 400 : 201);
            } else {
                ArrayNode open = StandInServer.JSON.createArrayNode();
                for (ObjectNode interception : interceptions) {
                    if (interception.path("open").asBoolean() && interception.path("user").asText().equals(user)) {
                        open.addObject().put("interceptionFrontendUrl", interception.path("interceptionFrontendUrl").asText())
                                .put("interceptionType", interception.path("interceptionType").asText());
                    }
                }
                StandInServer.sendJson(ex, 200, open);
            }
        }
    }

    private void page(HttpExchange ex, ObjectNode interception, Map<String, String> query) throws IOException {
        if (!interception.path("user").asText().equals(server.service(Uas.class).redeem(query.get("ott")))) {
            StandInServer.send(ex, 403);
            return;
        }
        interception.put("open", false);
        String html = "<html><body><p>" + interception.path("interceptionType").asText() + "</p><a href=\""
                + query.getOrDefault("tgt", "").replace("\"", "&quot;") + "\">OK</a></body></html>";
        StandInServer.send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
