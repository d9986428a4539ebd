// Stand-in for the news magazine's web pages: plain HTML pages listing the articles put there.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * POST /magazine/articles {"category", "title", "text"} adds an article and answers {"id"}. GET /magazine/ answers a
 * page with the links of all articles, GET /magazine/&lt;category&gt; one with those of the category (newest first),
 * GET /magazine/article/&lt;id&gt; the article's page.
 */
final class Magazine implements StandInServer.Service {

    private final List<JsonNode> articles = new ArrayList<>();

    @Override
    public void register(StandInServer server) {
        server.handle("/magazine/", this::serve);
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/magazine/");
        synchronized (articles) {
            if (path.equals(List.of("articles")) && ex.getRequestMethod().equals("POST")) {
                articles.add(StandInServer.jsonBody(ex));
                StandInServer.sendJson(ex, 201, StandInServer.JSON.createObjectNode().put("id", articles.size() - 1));
            } else if (path.size() == 2 && path.get(0).equals("article") && path.get(1).matches("\\d{1,9}")
                    && Integer.parseInt(path.get(1)) < articles.size()) {
                JsonNode article = articles.get(Integer.parseInt(path.get(1)));
                page(ex, article.path("title").asText(), "<p>" + html(article.path("text").asText()) + "</p>");
            } else if (path.size() < 2 && ex.getRequestMethod().equals("GET")) {
                StringBuilder links = new StringBuilder("<ul>");
                for (int id = articles.size() - 1; id >= 0; id--) {
                    if (path.isEmpty() || path.get(0).equals(articles.get(id).path("category").asText())) {
                        links.append("<li><a href=\"/magazine/article/").append(id).append("\">")
                                .append(html(articles.get(id).path("title").asText())).append("</a></li>");
                    }
                }
                page(ex, path.isEmpty() ? "Magazin" : path.get(0), links.append("</ul>").toString());
            } else {
                StandInServer.send(ex, 404);
            }
        }
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
        StandInServer.send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
