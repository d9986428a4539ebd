// Stand-in for the static JSON config backends (force-update list, app config): documents published with PUT, served with GET.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PUT &lt;context&gt;&lt;name&gt; stores a JSON document (an array or an object, as the store expects; else 400);
 * GET &lt;context&gt;&lt;name&gt; answers it, or 404 when nothing was published under that name.
 */
final class JsonStore implements StandInServer.Service {

    private final String context;
    private final boolean array;
    private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();

    JsonStore(String context, boolean array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public void register(StandInServer server) {
        server.handle(context, this::serve);
    }

    private void serve(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getRawPath().substring(context.length());
        if (ex.getRequestMethod().equals("PUT")) {
            JsonNode document = StandInServer.jsonBody(ex);
            boolean valid = !name.isEmpty() && (array ? document.isArray() : document.isObject());
            if (valid) {
                documents.put(name, document);
            }
            StandInServer.send(ex, valid ? 204 : 400);
        } else if (ex.getRequestMethod().equals("GET") && documents.containsKey(name)) {
            StandInServer.sendJson(ex, 200, documents.get(name));
        } else {
            StandInServer.send(ex, 404);
        }
    }
}
