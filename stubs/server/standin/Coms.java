// Stand-in for the COMS contacts REST service: a paged contact list per user with an ETag, behind the session of a login.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The address book of a session is /coms/&lt;session&gt;/ (PACS contactInfo.addressbookURI). GET Contact?!offset=&amp;!amount=
 * [&amp;!FILTER=fields] answers {"contact":[...]} with an ETag of the book's revision, or 304 when If-None-Match names it.
 * POST Contact with one contact or {"contact":[...]} adds them (201, the stored contacts with their "uri"
 * "Contact/&lt;id&gt;"); PUT Contact/&lt;id&gt; replaces one, DELETE Contact/&lt;id&gt; removes it. Each change makes a new revision.
 */
final class Coms implements StandInServer.Service {

    private final Map<String, Book> books = new ConcurrentHashMap<>(); // user -> address book
    private StandInServer server;

    private static final class Book {
        final TreeMap<Long, ObjectNode> contacts = new TreeMap<>();
        long nextId = 1;
        long revision = 1;
    }

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/coms/", this::serve);
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        pacs.with("contactInfo").put("addressbookURI", StandInServer.BASE + "/coms/" + session + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/coms/");
        String user = server.service(Uas.class).user(path.isEmpty() ? null : path.get(0));
        if (user == null || path.size() < 2 || !path.get(1).equals("Contact")) {
            StandInServer.send(ex, user == null ? 401 : 404);
            return;
        }
        Book book = books.computeIfAbsent(user, u -> new Book());
        String method = ex.getRequestMethod();
        synchronized (book) {
            if (path.size() == 2 && method.equals("GET")) {
                list(ex, book);
            } else if (path.size() == 2 && method.equals("POST")) {
                JsonNode body = StandInServer.jsonBody(ex);
                ObjectNode result = StandInServer.JSON.createObjectNode();
                ArrayNode added = result.putArray("contact");
                for (JsonNode contact : body.has("contact") ? body.get("contact") : StandInServer.JSON.createArrayNode().add(body)) {
                    long id = book.nextId++;
                    ObjectNode stored = ((ObjectNode) contact.deepCopy()).put("uri", "Contact/" + id);
                    book.contacts.put(id, stored);
                    added.add(stored);
                }
                book.revision++;
                StandInServer.sendJson(ex, 201, result);
            } else if (path.size() == 3 && (method.equals("PUT") || method.equals("DELETE"))) {
                long id = Long.parseLong(path.get(2));
                if (!book.contacts.containsKey(id)) {
                    StandInServer.send(ex, 404);
                    return;
                }
                if (method.equals("PUT")) {
                    book.contacts.put(id, ((ObjectNode) StandInServer.jsonBody(ex)).put("uri", "Contact/" + id));
                } else {
                    book.contacts.remove(id);
                }
                book.revision++;
                StandInServer.send(ex, 204);
            } else {
                StandInServer.send(ex, 405);
            }
        }
    }

    private void list(HttpExchange ex, Book book) throws IOException {
        String etag = "\"" + book.revision + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            StandInServer.send(ex, 304);
            return;
        }
        Map<String, String> query = StandInServer.query(ex);
        int offset = Integer.parseInt(query.getOrDefault("!offset", "0"));
        int amount = Integer.parseInt(query.getOrDefault("!amount", "500"));
        Set<String> fields = query.containsKey("!FILTER") ? new HashSet<>(Arrays.asList(query.get("!FILTER").split(","))) : null;
        ObjectNode result = StandInServer.JSON.createObjectNode();
        ArrayNode page = result.putArray("contact");
        List<ObjectNode> all = new ArrayList<>(book.contacts.values());
        for (ObjectNode contact : all.subList(Math.min(offset, all.size()), Math.min(offset + amount, all.size()))) {
            ObjectNode copy = contact.deepCopy();
            if (fields != null) {
                copy.retain(fields).put("uri", contact.get("uri").asText());
            }
            page.add(copy);
        }
        StandInServer.sendJson(ex, 200, result);
    }
}
