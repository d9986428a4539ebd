// Stand-in for the usage tracking pixel servers: records every GET it receives.
package standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GET /track/... is recorded (URI, Cookie, User-Agent, Accept-Language); a request without the sink's "visitor"
 * cookie gets one with Set-Cookie. GET /tracklog answers the recorded requests, oldest first (at most 1000 kept).
 */
final class TrackingSink implements StandInServer.Service {

    private final ArrayNode log = StandInServer.JSON.createArrayNode();
    private final AtomicLong visitors = new AtomicLong();

    @Override
    public void register(StandInServer server) {
        server.handle("/track/", this::track);
        server.handle("/tracklog", ex -> {
            synchronized (log) {
                StandInServer.sendJson(ex, 200, log);
            }
        });
    }

    void track(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        synchronized (log) {
            if (log.size() >= 1000) {
                log.remove(0);
            }
            log.addObject().put("uri", ex.getRequestURI().toString()).put("cookie", cookie)
                    .put("userAgent", ex.getRequestHeaders().getFirst("User-Agent"))
                    .put("acceptLanguage", ex.getRequestHeaders().getFirst("Accept-Language"));
        }
        if (cookie == null || !cookie.contains("visitor=")) {
            String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1));
            ex.getResponseHeaders().add("Set-Cookie", "visitor=v" + visitors.incrementAndGet() + "; Path=/; Expires=" + expires);
        }
        StandInServer.send(ex, 204);
    }
}
