// Stand-in for the app's backends (login, service context, RestFS, config, brochures, tracking...): one in-process HTTP server on localhost.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import sun.misc.Unsafe;

/**
 * Serves every stand-in backend on http://localhost:{@link #PORT} (the port the shipped res strings name; system
 * property standin.port overrides it). {@link #start()} starts it once per JVM; when the port is already held by a
 * stand-in server (another JVM or test sandbox), that one is used, so tests set up their state over HTTP only.
 * A part adds its endpoints as one more {@link Service} class in {@link #services}.
 */
public final class StandInServer {

    public static final int PORT = Integer.getInteger("standin.port", 18643);
    public static final String BASE = "http://localhost:" + PORT;
    public static final ObjectMapper JSON = new ObjectMapper();

    /** Each backend registers its paths here; PACS categories come from {@link Service#pacs}. */
    final List<Service> services = List.of(
            new Uas(),
            new RestFs(),
            new Pgp(),
            new JsonStore("/forceupdate/", true),
            new JsonStore("/appconfig/", false),
            new Brochures(),
            new TrackingSink(),
            new Coms(),
            new RestMail(),
            new Messenger(),
            new MessengerHsp(),
            new OAuth(),
            new AdService(),
            new Interceptions(),
            new Magazine(),
            new UserData(),
            new JsonStore("/pcl", true),
            new MailServer());

    public interface Service {
        /** Registers this service's contexts on the server. */
        void register(StandInServer server);

        /** Adds this service's categories to the service context (PACS) of a logged-in session. */
        default void pacs(ObjectNode pacs, String session) {
        }
    }

    private static String baseUrl;
    private static boolean shared;
    private HttpServer http;

    private StandInServer() {
    }

    /**
     * Starts the server once per JVM (or finds the one already on the port) and returns its base URL; when the JVM
     * that held the port has ended, this one takes the port over.
     */
    public static synchronized String start() throws IOException {
        if (baseUrl == null || (shared && !answers())) {
            StandInServer server = new StandInServer();
            try {
                server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (!answers()) {
                    throw e;
                }
                shared = true;
                return baseUrl = BASE;
            }
            shared = false;
            server.http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            server.handle("/standin", ex -> send(ex, 200, "text/plain", "standin".getBytes(StandardCharsets.UTF_8)));
            for (Service service : server.services) {
                service.register(server);
            }
            server.http.start();
            RadicaleServer.start();
            baseUrl = BASE;
        }
        return baseUrl;
    }

    private static boolean answers() {
        try {
            return "standin".equals(new String(call("GET", BASE + "/standin", null, null), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    /** {@link #start()} for callers that cannot throw IOException. */
    public static String baseUrl() {
        try {
            return start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server at " + start());
        Thread.currentThread().join();
    }

    /** This server's service of the given type. */
    <T extends Service> T service(Class<T> type) {
        for (Service s : services) {
            if (type.isInstance(s)) {
                return type.cast(s);
            }
        }
        return null;
    }

    /** Adds a context; an uncaught exception becomes a 500 with its message. */
    public void handle(String path, HttpHandler handler) {
        http.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException | IOException e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    /** The service context of a session: every service adds its categories. */
    ObjectNode pacs(String session) {
        ObjectNode pacs = JSON.createObjectNode();
        for (Service s : services) {
            s.pacs(pacs, session);
        }
        return pacs;
    }

    // ---- small helpers shared by the services ----

    public static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static JsonNode jsonBody(HttpExchange ex) throws IOException {
        return JSON.readTree(body(ex));
    }

    /** Decodes an x-www-form-urlencoded string (a form body or a query). */
    public static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static Map<String, String> form(HttpExchange ex) throws IOException {
        return form(new String(body(ex), StandardCharsets.UTF_8));
    }

    public static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0 || status == 204 || status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Sets a response header with exactly that spelling: the JDK server would write "Etag" or "Content-type", and the
     * app matches some names case-sensitively, as real servers spell them. The header map is reached without opening
     * the module.
     */
    @SuppressWarnings("unchecked")
    public static void exactHeader(HttpExchange ex, String name, String value) {
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            long offset = unsafe.objectFieldOffset(Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) unsafe.getObject(ex.getResponseHeaders(), offset)).put(name, List.of(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void send(HttpExchange ex, int status) throws IOException {
        send(ex, status, null, null);
    }

    public static void sendJson(HttpExchange ex, int status, JsonNode json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(json));
    }

    /** For tests and the start command: sends a request to this server and answers the body (status 400 and up throw). */
    public static String request(String method, String path, String contentType, String body, String... headers) throws IOException {
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return new String(call(method, start() + path, contentType, bytes, headers), StandardCharsets.UTF_8);
    }

    /** Sends a request to a URL on this machine (the server reaches no outside hosts); headers are name, value pairs. */
    static byte[] call(String method, String url, String contentType, byte[] body, String... headers) throws IOException {
        URL u = new URL(url);
        if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
            throw new IOException("not a localhost URL: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try {
            if (c.getResponseCode() >= 400) {
                throw new IOException(method + " " + url + " answered " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            c.disconnect();
        }
    }

    /** The path segments after a context path, e.g. "/restfs/s1/resource/r2" under "/restfs/" gives [s1, resource, r2]. */
    static List<String> segments(HttpExchange ex, String context) {
        List<String> list = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().substring(context.length()).split("/")) {
            if (!s.isEmpty()) {
                list.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        return list;
    }
}
