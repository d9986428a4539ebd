// Stand-in for the RestFS cloud storage API: userinfo, listings with ETags, children creation, uploads (Content-MD5 or by URI), downloads.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paths under /restfs/&lt;session&gt;/ (the session comes from the login, so the PACS serviceURI names the user):
 * GET/POST userinfo; GET, DELETE &lt;key&gt;; POST &lt;key&gt;/children; POST upload?resource=&lt;key&gt; (raw bytes with
 * Content-MD5, or {"uri":..} for files created with uploadType uri); GET download?resource=&lt;key&gt;.
 * Keys are "resource/&lt;id&gt;" or "resourceAlias/&lt;ROOT|MOUNT|TRASH|ATTACHMENT|PICTURE&gt;". Each user has one drive.
 */
final class RestFs implements StandInServer.Service {

    static final String API_KEY = "standin-restfs-key";
    static final String[] SYSTEM_FOLDERS = {"ROOT", "MOUNT", "TRASH", "ATTACHMENT", "PICTURE"};
    static final long MAX_FILE_SIZE = 2L << 30;

    private final Map<String, Drive> drives = new ConcurrentHashMap<>();
    private StandInServer server;

    static final class Node {
        final String key;
        final String type;
        String name;
        Node parent;
        final List<Node> children = new ArrayList<>();
        byte[] content = new byte[0];
        String uploadType;
        long created = System.currentTimeMillis();
        long modified = created;
        int version;
        String contentETag = hex(md5(content));
        long meta;

        Node(String key, String type, String name) {
            this.key = key;
            this.type = type;
            this.name = name;
        }

        boolean isFile() {
            return "file".equals(type);
        }
    }

    static final class Drive {
        final Map<String, Node> nodes = new HashMap<>();
        String language;
        long changes;
        long ids;
        long changed = System.currentTimeMillis();
        long uploaded;
        long downloaded;

        Node add(Node parent, Node node) {
            nodes.put(node.key, node);
            if (parent != null) {
                node.parent = parent;
                parent.children.add(node);
            }
            touch(node);
            return node;
        }

        /** A change gives the node and its container a new meta ETag. */
        void touch(Node node) {
            changed = System.currentTimeMillis();
            node.modified = changed;
            node.meta = ++changes;
            if (node.parent != null) {
                node.parent.meta = ++changes;
                node.parent.modified = changed;
            }
        }

        void remove(Node node) {
            for (Node child : new ArrayList<>(node.children)) {
                remove(child);
            }
            nodes.remove(node.key);
            if (node.parent != null) {
                node.parent.children.remove(node);
                touch(node.parent);
            }
        }
    }

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/restfs/", this::serve);
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        String service = StandInServer.BASE + "/restfs/" + session + "/";
        pacs.putObject("RestFS").put("baseURI", StandInServer.BASE + "/restfs/").put("serviceURI", service);
        pacs.putObject("SmartDrive").put("coreBaseURI", service).put("serviceURI", service).put("coreDataURI", service)
                .put("coreDownloadURI", service + "download").put("coreUploadURI", service + "upload");
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/restfs/");
        String session = path.isEmpty() ? null : path.get(0);
        String user = server.service(Uas.class).user(session);
        if (user == null) {
            StandInServer.send(ex, 401);
            return;
        }
        Drive drive = drives.computeIfAbsent(user, u -> new Drive());
        String method = ex.getRequestMethod();
        String first = path.size() > 1 ? path.get(1) : "";
        // upload and download URIs are handed out to the client, so they need no API key
        if (first.equals("download") && method.equals("GET")) {
            download(ex, drive);
        } else if (first.equals("upload") && method.equals("POST")) {
            upload(ex, drive, session);
        } else if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-UI-API-KEY"))) {
            StandInServer.send(ex, 403);
        } else if (path.size() == 2 && first.equals("userinfo")) {
            userinfo(ex, drive, user, method);
        } else if (path.size() == 3 && method.equals("GET")) {
            list(ex, drive, session, first + "/" + path.get(2));
        } else if (path.size() == 3 && method.equals("DELETE")) {
            delete(ex, drive, first + "/" + path.get(2));
        } else if (path.size() == 4 && path.get(3).equals("children") && method.equals("POST")) {
            createChildren(ex, drive, session, first + "/" + path.get(2));
        } else {
            StandInServer.send(ex, 404);
        }
    }

    private void userinfo(HttpExchange ex, Drive drive, String user, String method) throws IOException {
        synchronized (drive) {
            if (method.equals("POST") && drive.language == null) {
                JsonNode body = StandInServer.jsonBody(ex);
                drive.language = body.path("account").path("lang").asText("en");
                Node root = drive.add(null, new Node("resourceAlias/ROOT", "aliascontainer", "ROOT"));
                for (String folder : SYSTEM_FOLDERS) {
                    if (!folder.equals("ROOT")) {
                        drive.add(root, new Node("resourceAlias/" + folder, "aliascontainer", folder));
                    }
                }
            } else if (method.equals("POST")) {
                StandInServer.send(ex, 409);
                return;
            } else if (drive.language == null) {
                StandInServer.send(ex, 404);
                return;
            }
            String etag = "u" + drive.changes;
            if (notModified(ex, etag)) {
                return;
            }
            long size = 0;
            for (Node n : drive.nodes.values()) {
                size += n.content.length;
            }
            ObjectNode info = StandInServer.JSON.createObjectNode();
            info.putObject("account").put("language", drive.language).put("lastAccessMillis", drive.changed)
                    .put("systemVersion", 1).put("schemaVersion", 1).put("osServiceId", user);
            ObjectNode aliases = info.putObject("aliases");
            for (String folder : SYSTEM_FOLDERS) {
                aliases.put(folder, "resourceAlias/" + folder);
            }
            info.putObject("limits").put("fileSize", MAX_FILE_SIZE).put("pathLength", 1024)
                    .put("resourcesPerContainer", 10000).put("maxGuestsPerRequest", 50);
            ObjectNode quotas = info.putObject("quotas");
            quotas.putObject("contentSize").put("current", size).put("max", 10 * MAX_FILE_SIZE);
            quotas.putObject("numberResource").put("current", drive.nodes.size()).put("max", 100000);
            quotas.putObject("userTrafficDownload").put("current", drive.downloaded).put("max", 100 * MAX_FILE_SIZE);
            quotas.putObject("userTrafficUpload").put("current", drive.uploaded).put("max", 100 * MAX_FILE_SIZE);
            quotas.putObject("guestTraffic").put("current", 0).put("max", 10 * MAX_FILE_SIZE);
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            StandInServer.sendJson(ex, method.equals("POST") ? 201 : 200, info);
        }
    }

    private void list(HttpExchange ex, Drive drive, String session, String key) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        int length = Integer.parseInt(StandInServer.query(ex).getOrDefault("length", "100"));
        synchronized (drive) {
            Node node = drive.nodes.get(key);
            if (node == null) {
                StandInServer.send(ex, 404);
            } else if (!notModified(ex, "m" + node.meta)) {
                ex.getResponseHeaders().set("ETag", "\"m" + node.meta + "\"");
                StandInServer.sendJson(ex, 200, info(node, session, query.contains("option=download"), length));
            }
        }
    }

    /** {"ui:fs": {...resource, children: [...]}, "ui:link": {...}} */
    private ObjectNode info(Node node, String session, boolean links, int children) {
        ObjectNode info = StandInServer.JSON.createObjectNode();
        String metaETag = "m" + node.meta;
        ObjectNode fs = info.putObject("ui:fs").put("resourceURI", uri(session, node.key)).put("name", node.name)
                .put("resourceType", node.type).put("size", node.content.length).put("version", node.version)
                .put("contentETag", node.isFile() ? node.contentETag : metaETag).put("metaETag", metaETag)
                .put("creationMillis", node.created).put("modificationMillis", node.modified);
        ArrayNode list = fs.putArray("children");
        for (int i = 0; i < node.children.size() && i < children; i++) {
            list.add(info(node.children.get(i), session, links, 0));
        }
        if (node.isFile()) {
            ObjectNode link = info.putObject("ui:link").put("uploadURI", uri(session, "upload", node.key));
            if (links && node.version > 0) {
                link.put("downloadURI", uri(session, "download", node.key));
            }
        }
        return info;
    }

    private void delete(HttpExchange ex, Drive drive, String key) throws IOException {
        synchronized (drive) {
            Node node = drive.nodes.get(key);
            if (node == null) {
                StandInServer.send(ex, 404);
            } else if (!key.startsWith("resource/")) {
                StandInServer.send(ex, 403);
            } else {
                drive.remove(node);
                StandInServer.send(ex, 204);
            }
        }
    }

    /** Body [{path, resourceType, uploadType, forceOverwrite, size}]; answers {name: {statusCode, reason, headers: {Location}, entity}}. */
    private void createChildren(HttpExchange ex, Drive drive, String session, String key) throws IOException {
        JsonNode body = StandInServer.jsonBody(ex);
        ObjectNode result = StandInServer.JSON.createObjectNode();
        boolean allCreated = true;
        synchronized (drive) {
            Node parent = drive.nodes.get(key);
            if (parent == null || parent.isFile() || !body.isArray()) {
                StandInServer.send(ex, parent == null ? 404 : 400);
                return;
            }
            for (JsonNode param : body) {
                String name = param.path("path").asText("");
                String type = param.path("resourceType").asText("file");
                ObjectNode part = result.putObject(name);
                Node existing = null;
                for (Node child : parent.children) {
                    if (child.name.equalsIgnoreCase(name)) {
                        existing = child;
                    }
                }
                int status;
                Node node = null;
                if (name.isEmpty() || name.contains("/") || !(type.equals("file") || type.equals("container"))) {
                    status = 400;
                } else if (param.path("size").asLong(0) > MAX_FILE_SIZE) {
                    status = 413;
                } else if (existing != null && !(param.path("forceOverwrite").asBoolean() && existing.isFile() && type.equals("file"))) {
                    status = 409;
                } else {
                    status = 201;
                    node = existing != null ? existing
                            : drive.add(parent, new Node("resource/r" + ++drive.ids, type, name));
                    node.uploadType = param.path("uploadType").asText("simple");
                }
                allCreated &= status == 201;
                part.put("statusCode", status).put("reason", status == 201 ? "Created" : status == 409 ? "Conflict" : "Bad Request");
                if (node != null) {
                    part.putObject("headers").put("Location", uri(session, node.key));
                    if (node.isFile()) {
                        part.putObject("entity").put("uploadURI", uri(session, "upload", node.key))
                                .put("downloadURI", uri(session, "download", node.key));
                    }
                }
            }
        }
        StandInServer.sendJson(ex, allCreated ? 201 : 207, result);
    }

    private void upload(HttpExchange ex, Drive drive, String session) throws IOException {
        Map<String, String> query = StandInServer.query(ex);
        Node node;
        synchronized (drive) {
            node = drive.nodes.get(query.getOrDefault("resource", ""));
        }
        if (node == null || !node.isFile()) {
            StandInServer.send(ex, 404);
            return;
        }
        byte[] content = StandInServer.body(ex);
        if ("uri".equals(node.uploadType)) {
            String source = StandInServer.JSON.readTree(content).path("uri").asText("");
            try {
                content = StandInServer.call("GET", source, null, null); // outside the lock: the source may be this drive
            } catch (IOException | IllegalArgumentException e) {
                StandInServer.send(ex, 400, "text/plain", ("cannot read " + source).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else {
            String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
            String size = query.get("x_size");
            if (md5 == null || !md5.equals(Base64.getEncoder().encodeToString(md5(content)))
                    || (size != null && Long.parseLong(size) != content.length)) {
                StandInServer.send(ex, 400, "text/plain", "Content-MD5 or x_size does not match the body".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        synchronized (drive) {
            boolean first = node.version == 0;
            node.content = content;
            node.version++;
            node.contentETag = hex(md5(content));
            drive.uploaded += content.length;
            drive.touch(node);
            StandInServer.sendJson(ex, first ? 201 : 200, info(node, session, true, 0));
        }
    }

    private void download(HttpExchange ex, Drive drive) throws IOException {
        synchronized (drive) {
            Node node = drive.nodes.get(StandInServer.query(ex).getOrDefault("resource", ""));
            if (node == null || !node.isFile() || node.version == 0) {
                StandInServer.send(ex, 404);
            } else if (!notModified(ex, node.contentETag)) {
                drive.downloaded += node.content.length;
                ex.getResponseHeaders().set("ETag", "\"" + node.contentETag + "\"");
                StandInServer.send(ex, 200, "application/octet-stream", node.content);
            }
        }
    }

    /** Answers 304 when If-None-Match names the current ETag. */
    private static boolean notModified(HttpExchange ex, String etag) throws IOException {
        String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").equals(etag)) {
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            StandInServer.send(ex, 304);
            return true;
        }
        return false;
    }

    private static String uri(String session, String key) {
        return StandInServer.BASE + "/restfs/" + session + "/" + key;
    }

    private static String uri(String session, String action, String key) {
        return uri(session, action) + "?resource=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
    }

    private static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
