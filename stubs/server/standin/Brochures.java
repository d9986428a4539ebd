// Stand-in for the brochure (free reader) API: zip code lookup and brochures with their nearest store, behind Basic auth.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every path under /brochures/ needs Basic credentials {@link #USER}/{@link #PASSWORD} (else 401 with a challenge).
 * POST zipcodes {title, latitude, longitude, ...} publishes a zip code; GET zipcodes?title=&lt;zip&gt; answers
 * {"result":{"zipcodes":[...]}}. POST offers/brochures {...} publishes a brochure and answers its id; GET
 * offers/brochures/&lt;id&gt;?geo=lat,lng&amp;with_store=true answers it with the store of its "stores" nearest to geo
 * as "store". GET tracking/... is recorded by the {@link TrackingSink}. Page images are served over TLS ({@link Uas}):
 * GET /img/&lt;id&gt;_&lt;width&gt;x&lt;height&gt;_fill&lt;RRGGBB&gt;.&lt;png|jpg&gt; answers an image of that size and colour.
 */
final class Brochures implements StandInServer.Service {

    static final String USER = "standin-reader";
    static final String PASSWORD = "standin-reader-pass";

    private StandInServer server;
    private final List<JsonNode> zipCodes = new ArrayList<>();
    private final Map<Integer, ObjectNode> brochures = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/brochures/", this::serve);
    }

    private void serve(HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"brochures\"");
            StandInServer.send(ex, 401);
            return;
        }
        List<String> path = StandInServer.segments(ex, "/brochures/");
        String method = ex.getRequestMethod();
        if (path.equals(List.of("zipcodes")) && method.equals("POST")) {
            JsonNode zip = StandInServer.jsonBody(ex);
            synchronized (zipCodes) {
                zipCodes.add(zip);
            }
            StandInServer.send(ex, zip.hasNonNull("title") ? 201 : 400);
        } else if (path.equals(List.of("zipcodes")) && method.equals("GET")) {
            ObjectNode result = StandInServer.JSON.createObjectNode();
            ArrayNode found = result.putObject("result").putArray("zipcodes");
            String title = StandInServer.query(ex).getOrDefault("title", "");
            synchronized (zipCodes) {
                for (JsonNode zip : zipCodes) {
                    if (zip.path("title").asText().equals(title)) {
                        found.add(zip);
                    }
                }
            }
            StandInServer.sendJson(ex, 200, result);
        } else if (path.equals(List.of("offers", "brochures")) && method.equals("POST")) {
            ObjectNode brochure = (ObjectNode) StandInServer.jsonBody(ex);
            int id = brochure.path("id").asInt(brochures.size() + 1);
            brochures.put(id, brochure.put("id", id));
            StandInServer.sendJson(ex, 201, StandInServer.JSON.createObjectNode().put("id", id));
        } else if (path.size() == 3 && path.subList(0, 2).equals(List.of("offers", "brochures")) && method.equals("GET")) {
            ObjectNode brochure = brochures.get(Integer.valueOf(path.get(2)));
            if (brochure == null) {
                StandInServer.send(ex, 404);
                return;
            }
            brochure = brochure.deepCopy();
            Map<String, String> query = StandInServer.query(ex);
            String[] geo = query.getOrDefault("geo", "0,0").split(",");
            if ("true".equals(query.get("with_store"))) {
                brochure.set("store", nearest(brochure.path("stores"), Double.parseDouble(geo[0]), Double.parseDouble(geo[1])));
                brochure.remove("stores");
            }
            StandInServer.sendJson(ex, 200, brochure);
        } else if (!path.isEmpty() && path.get(0).equals("tracking") && method.equals("GET")) {
            server.service(TrackingSink.class).track(ex);
        } else {
            StandInServer.send(ex, 404);
        }
    }

    static void image(HttpExchange ex) throws IOException {
        Matcher name = Pattern.compile("/img/\\d+_(\\d{1,4})x(\\d{1,4})_fill(\\p{XDigit}{6})\\.(png|jpg)").matcher(ex.getRequestURI().getPath());
        if (!name.matches()) {
            StandInServer.send(ex, 404);
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(name.group(1)), Integer.parseInt(name.group(2)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(name.group(3), 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, name.group(4), out);
        StandInServer.send(ex, 200, "image/" + name.group(4).replace("jpg", "jpeg"), out.toByteArray());
    }

    private static JsonNode nearest(JsonNode stores, double lat, double lng) {
        JsonNode best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonNode store : stores) {
            double dLat = store.path("latitude").asDouble() - lat;
            double dLng = store.path("longitude").asDouble() - lng;
            if (dLat * dLat + dLng * dLng < bestDistance) {
                bestDistance = dLat * dLat + dLng * dLng;
                best = store;
            }
        }
        return best;
    }
}
