// Stand-in for the ad server (PACS category AdService): booked campaigns served as interstitial HTML, banners of the ad SDK stand-ins (by placement) or native message ads.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /ads/campaigns {"targeting":{param: value, ...}, "html": creative[, "nma": {subject, sender, position, ...}]}
 * books a campaign and answers {"id"}. An ad request GET /ads/?param=... matches the campaigns whose every targeting
 * param has that value, newest first: with vers=nma2 it answers their "nma" objects as a JSON list (uuid and contentUrl,
 * the creative's URL unless the nma names one, added), else the HTML of the newest one (an empty body when none matches).
 * GET /ads/creative/&lt;id&gt; answers a campaign's creative, GET /ads/banner?bid=&lt;id&gt; the same as {"options":{"body"}}.
 * DELETE /ads/campaigns withdraws the campaigns booked so far.
 */
final class AdService implements StandInServer.Service {

    private final List<JsonNode> campaigns = new ArrayList<>();
    private int withdrawn;

    @Override
    public void register(StandInServer server) {
        server.handle("/ads/", this::serve);
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        pacs.putObject("AdService").put("baseURI", StandInServer.BASE + "/ads");
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/ads/");
        synchronized (campaigns) {
            if (path.equals(List.of("campaigns")) && ex.getRequestMethod().equals("POST")) {
                JsonNode campaign = StandInServer.jsonBody(ex);
                campaigns.add(campaign);
                StandInServer.sendJson(ex, 201, StandInServer.JSON.createObjectNode().put("id", campaigns.size() - 1));
            } else if (path.equals(List.of("campaigns")) && ex.getRequestMethod().equals("DELETE")) {
                withdrawn = campaigns.size();
                StandInServer.send(ex, 204);
            } else if (path.size() == 2 && path.get(0).equals("creative") && path.get(1).matches("\\d{1,9}")
                    && Integer.parseInt(path.get(1)) < campaigns.size()) {
                StandInServer.send(ex, 200, "text/html; charset=UTF-8",
                        campaigns.get(Integer.parseInt(path.get(1))).path("html").asText().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(List.of("banner")) && StandInServer.query(ex).getOrDefault("bid", "").matches("\\d{1,9}")
                    && Integer.parseInt(StandInServer.query(ex).get("bid")) < campaigns.size()) {
                ObjectNode banner = StandInServer.JSON.createObjectNode();
                banner.putObject("options").put("body", campaigns.get(Integer.parseInt(StandInServer.query(ex).get("bid"))).path("html").asText());
                StandInServer.sendJson(ex, 200, banner);
            } else if (path.isEmpty() && ex.getRequestMethod().equals("GET")) {
                request(ex, StandInServer.query(ex));
            } else {
                StandInServer.send(ex, 404);
            }
        }
    }

    private void request(HttpExchange ex, Map<String, String> query) throws IOException {
        ArrayNode nmas = StandInServer.JSON.createArrayNode();
        for (int id = campaigns.size() - 1; id >= withdrawn; id--) {
            JsonNode campaign = campaigns.get(id);
            boolean matches = true;
            for (Map.Entry<String, JsonNode> param : (Iterable<Map.Entry<String, JsonNode>>) campaign.path("targeting")::fields) {
                matches &= param.getValue().asText().equals(query.get(param.getKey()));
            }
            if (!matches) {
                continue;
            }
            if (!"nma2".equals(query.get("vers"))) {
                StandInServer.send(ex, 200, "text/html; charset=UTF-8", campaign.path("html").asText().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (campaign.has("nma")) {
                ObjectNode nma = campaign.get("nma").deepCopy();
                nmas.add(nma.put("uuid", "nma-" + id).put("contentUrl", nma.path("contentUrl").asText(StandInServer.BASE + "/ads/creative/" + id)));
            }
        }
        if ("nma2".equals(query.get("vers"))) {
            StandInServer.sendJson(ex, 200, nmas);
        } else {
            StandInServer.send(ex, 200, "text/html; charset=UTF-8", new byte[0]);
        }
    }
}
