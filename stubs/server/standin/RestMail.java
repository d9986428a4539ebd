// Stand-in for the REST mail API: folders (ETag), mail lists, bodies, attachments, batch update/delete, submission as an event stream, drafts, quota, identities, push subscriptions.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per user (the login session names it) under /mail/&lt;session&gt;/, the PACS mailInfo baseURI; mailAccountInfo is
 * Account, Push is Push. Every request needs X-UI-APP (400), an unknown session answers 401 (the app logs in again).
 * Folder: GET the tree (ETag, 304 on If-None-Match), POST form folder.attribute.folderName creates (also under
 * Folder/&lt;id&gt;/Folder); Folder/&lt;id&gt;: POST {"folderName"} renames, {"parentFolderURI"} moves, DELETE deletes
 * (system folders 403); Folder/&lt;id&gt;/Mail: GET lists (orderBy=DATE desc|asc, amount, ETag), POST stores a draft
 * (201 + Location, 409 over quota), DELETE empties (moveToTrash). Mail/&lt;id&gt;/Body by Accept (html or plain text),
 * Mail/&lt;id&gt;/Attachment/&lt;n&gt;[/TemporaryURI]. POST MailBatchUpdate (JSON flags or folderURI, mailURIs) and
 * MailBatchDelete (form mailURI..., moveToTrash) answer 204, 404 for an unknown mail. POST MailSubmission answers
 * an event stream: "event: success", or "event: error" with status/message lines; the mail goes to the sender's
 * SENT folder and every recipient's INBOX. Account/Quota, Account/EmailAddress (PUT sets the sender name),
 * Push/Subscription (PUT/DELETE). Mail URIs are relative to a mail list, as the app resolves them: ../../Mail/&lt;id&gt;.
 * Outside sessions: GET /mailtmp/&lt;token&gt; (temporary attachment URIs), GET /mailpush?pushReceiverURN= (that device's
 * subscriptions and the pushes queued for it, drained), PUT /mailquota/&lt;user&gt; {maxBytes, maxMailSizeBytes}.
 */
final class RestMail implements StandInServer.Service {

    static final long MAX_BYTES = 1L << 30;
    static final long MAX_MAIL_SIZE = 20L << 20;
    private static final String[][] SYSTEM_FOLDERS = {{"INBOX", "INBOX"}, {"Entwürfe", "DRAFTS"}, {"Gesendet", "SENT"},
            {"Papierkorb", "TRASH"}, {"Spam", "SPAM"}, {"Unbekannt", "SPAM_UNKNOWN"}};
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s<>\"]+@[^@\\s<>\"]+");
    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    static final class Folder {
        final long id;
        final String type;
        String name;
        Folder parent;

        Folder(long id, String name, String type, Folder parent) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.parent = parent;
        }

        String fullName() {
            return parent == null ? name : parent.fullName() + "/" + name;
        }

        boolean system() {
            return !"USER_DEFINED".equals(type);
        }

        boolean within(Folder other) {
            return this == other || (parent != null && parent.within(other));
        }
    }

    record Attachment(String contentType, String filename, byte[] data) {
    }

    static final class Mail {
        long id;
        Folder folder;
        ObjectNode header;
        String html;
        String text;
        String pgpType;
        List<Attachment> attachments = new ArrayList<>();
        boolean read, flagged, replied, forwarded, spam;

        long size() {
            long size = header.toString().length() + length(html) + length(text);
            for (Attachment a : attachments) {
                size += a.data().length;
            }
            return size;
        }

        Mail copy(long id, Folder folder) {
            Mail copy = new Mail();
            copy.id = id;
            copy.folder = folder;
            copy.header = header.deepCopy();
            copy.html = html;
            copy.text = text;
            copy.pgpType = pgpType;
            copy.attachments = attachments;
            return copy;
        }
    }

    static final class Box {
        final String user;
        final Map<Long, Folder> folders = new LinkedHashMap<>();
        final Map<Long, Mail> mails = new LinkedHashMap<>();
        final List<JsonNode> subscriptions = new ArrayList<>();
        long ids;
        long maxBytes = MAX_BYTES;
        long maxMailSize = MAX_MAIL_SIZE;
        String personal;

        Box(String user) {
            this.user = user;
            for (String[] folder : SYSTEM_FOLDERS) {
                add(null, folder[0], folder[1]);
            }
        }

        Folder add(Folder parent, String name, String type) {
            Folder folder = new Folder(++ids, name, type, parent);
            folders.put(folder.id, folder);
            return folder;
        }

        Mail add(Mail mail, Folder folder) {
            Mail copy = mail.copy(++ids, folder);
            mails.put(copy.id, copy);
            return copy;
        }

        Folder system(String type) {
            return folders.values().stream().filter(f -> f.type.equals(type)).findFirst().orElse(null);
        }

        long usedBytes() {
            return mails.values().stream().mapToLong(Mail::size).sum();
        }

        void remove(Folder folder) {
            folders.values().removeIf(f -> f.within(folder));
            mails.values().removeIf(m -> m.folder.within(folder));
        }
    }

    private final Map<String, Box> boxes = new ConcurrentHashMap<>();
    private final Map<String, Attachment> temporary = new ConcurrentHashMap<>();
    private final Map<String, ArrayNode> pushes = new LinkedHashMap<>(); // push receiver URN -> queued pushes
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/mail/", this::serve);
        server.handle("/mailtmp/", ex -> {
            Attachment a = temporary.get(String.join("/", StandInServer.segments(ex, "/mailtmp/")));
            if (a == null) {
                StandInServer.send(ex, 404);
            } else {
                send(ex, 200, a.contentType(), a.data());
            }
        });
        server.handle("/mailpush", this::pushes);
        server.handle("/mailquota/", ex -> {
            if (!"PUT".equals(ex.getRequestMethod())) {
                StandInServer.send(ex, 404);
                return;
            }
            JsonNode body = StandInServer.jsonBody(ex);
            Box box = box(String.join("/", StandInServer.segments(ex, "/mailquota/")));
            synchronized (box) {
                box.maxBytes = body.path("maxBytes").asLong(box.maxBytes);
                box.maxMailSize = body.path("maxMailSizeBytes").asLong(box.maxMailSize);
            }
            StandInServer.send(ex, 204);
        });
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        if (server.service(Uas.class).user(session) != null) {
            String base = StandInServer.BASE + "/mail/" + session + "/";
            pacs.putObject("mailInfo").put("baseURI", base).put("mailSubmissionURI", base + "MailSubmission")
                    .put("batchUpdateURI", base + "MailBatchUpdate");
            pacs.putObject("mailAccountInfo").put("baseURI", base + "Account");
            pacs.putObject("Push").put("baseURI", base + "Push").put("serviceURI", base + "Push")
                    .put("subscriptionURI", base + "Push/Subscription");
        }
    }

    Box box(String user) {
        return boxes.computeIfAbsent(user.toLowerCase(), Box::new);
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/mail/");
        String user = path.isEmpty() ? null : server.service(Uas.class).user(path.get(0));
        if (ex.getRequestHeaders().getFirst("X-UI-APP") == null) {
            StandInServer.send(ex, 400);
            return;
        } else if (user == null) {
            StandInServer.send(ex, 401);
            return;
        }
        Box box = box(user);
        List<String> p = path.subList(1, path.size());
        String r = ex.getRequestMethod();
        for (String s : p) {
            r += " " + (s.matches("\\d+") ? "#" : s);
        }
        long id = p.size() > 1 && p.get(1).matches("\\d+") ? Long.parseLong(p.get(1)) : -1;
        if (r.equals("POST MailSubmission")) {
            submit(ex, box);
            return;
        }
        synchronized (box) {
            Folder folder = box.folders.get(id);
            Mail mail = box.mails.get(id);
            int index = p.size() > 3 && p.get(3).matches("\\d+") ? Integer.parseInt(p.get(3)) : -1;
            if ((r.contains("Folder #") && folder == null) || (r.contains("Mail #") && (mail == null || index >= mail.attachments.size()))) {
                StandInServer.send(ex, 404);
                return;
            }
            switch (r) {
                case "GET Folder":
                    ObjectNode list = StandInServer.JSON.createObjectNode().put("foldersURI", "Folder");
                    folders(box, null, list.putArray("folder"));
                    sendTagged(ex, "application/vnd.ui.trinity.folders+json; charset=UTF-8", list);
                    break;
                case "POST Folder":
                case "POST Folder # Folder":
                    createFolder(ex, box, folder);
                    break;
                case "POST Folder #":
                    updateFolder(ex, box, folder);
                    break;
                case "DELETE Folder #":
                    if (folder.system()) {
                        StandInServer.send(ex, 403);
                        return;
                    }
                    box.remove(folder);
                    StandInServer.send(ex, 204);
                    break;
                case "GET Folder # Mail":
                    listMails(ex, box, folder);
                    break;
                case "POST Folder # Mail":
                    storeDraft(ex, box, folder);
                    break;
                case "DELETE Folder # Mail":
                    boolean emptyToTrash = "true".equals(StandInServer.query(ex).get("moveToTrash"));
                    new ArrayList<>(box.mails.values()).stream().filter(m -> m.folder == folder).forEach(m -> remove(box, m, emptyToTrash));
                    StandInServer.send(ex, 204);
                    break;
                case "GET Mail # Body":
                    boolean html = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("html");
                    send(ex, 200, (html ? "text/html" : "text/plain") + "; charset=UTF-8",
                            (html ? html(mail) : text(mail)).getBytes(StandardCharsets.UTF_8));
                    break;
                case "GET Mail # Attachment #":
                    send(ex, 200, mail.attachments.get(index).contentType(), mail.attachments.get(index).data());
                    break;
                case "GET Mail # Attachment # TemporaryURI":
                    String token = UUID.randomUUID().toString();
                    temporary.put(token, mail.attachments.get(index));
                    send(ex, 200, "text/plain; charset=UTF-8", (StandInServer.BASE + "/mailtmp/" + token).getBytes(StandardCharsets.UTF_8));
                    break;
                case "POST MailBatchUpdate":
                    batchUpdate(ex, box);
                    break;
                case "POST MailBatchDelete":
                    String form = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
                    List<Mail> mails = mails(box, values(form, "mailURI"));
                    boolean toTrash = "true".equals(StandInServer.form(form).get("moveToTrash"));
                    if (mails != null) {
                        mails.forEach(m -> remove(box, m, toTrash));
                    }
                    StandInServer.send(ex, mails == null ? 404 : 204);
                    break;
                case "GET Account Quota":
                    sendJson(ex, StandInServer.JSON.createObjectNode().put("usedBytes", box.usedBytes())
                            .put("maxBytes", box.maxBytes).put("maxMailSizeBytes", box.maxMailSize));
                    break;
                case "GET Account EmailAddress":
                    ObjectNode addresses = StandInServer.JSON.createObjectNode();
                    identity(box, addresses.putArray("address").addObject());
                    sendJson(ex, addresses);
                    break;
                case "PUT Push Subscription":
                    JsonNode subscription = StandInServer.jsonBody(ex);
                    String urn = subscription.path("pushReceiverURN").asText("");
                    String clientId = subscription.path("clientId").asText("");
                    if (urn.isEmpty() || clientId.isEmpty()) {
                        StandInServer.send(ex, 400);
                        return;
                    }
                    box.subscriptions.removeIf(s -> s.path("clientId").asText().equals(clientId) && s.path("pushReceiverURN").asText().equals(urn));
                    box.subscriptions.add(subscription);
                    StandInServer.send(ex, 204);
                    break;
                case "DELETE Push Subscription":
                    String receiver = StandInServer.query(ex).getOrDefault("pushReceiverURN", "");
                    box.subscriptions.removeIf(s -> s.path("pushReceiverURN").asText().equals(receiver));
                    StandInServer.send(ex, 204);
                    break;
                default:
                    if (r.startsWith("PUT Account EmailAddress ") && p.size() == 3 && p.get(2).equalsIgnoreCase(box.user)) {
                        JsonNode identity = StandInServer.jsonBody(ex);
                        box.personal = identity.hasNonNull("personal") ? identity.get("personal").asText() : null;
                        StandInServer.send(ex, 204);
                    } else {
                        StandInServer.send(ex, 404);
                    }
            }
        }
    }

    /** The folder tree, each folder with its counts and its children under folders.folder. */
    private void folders(Box box, Folder parent, ArrayNode into) {
        for (Folder f : box.folders.values()) {
            if (f.parent != parent) {
                continue;
            }
            String uri = "Folder/" + f.id;
            long used = 0;
            int unread = 0;
            int total = 0;
            for (Mail m : box.mails.values()) {
                if (m.folder == f) {
                    used += m.size();
                    total++;
                    unread += m.read ? 0 : 1;
                }
            }
            ObjectNode json = into.addObject().put("folderIdentifier", String.valueOf(f.id)).put("folderURI", uri)
                    .put("mailsURI", uri + "/Mail").put("removalUri", uri);
            json.putObject("quota").put("usedBytes", used).put("unreadMessages", unread).put("totalMessages", total);
            ObjectNode attribute = json.putObject("attribute").put("folderName", f.name).put("folderFullname", f.fullName())
                    .put("folderType", f.type);
            attribute.putArray("flags");
            attribute.put("systemFolder", f.system()).put("pop3Include", false);
            ArrayNode children = StandInServer.JSON.createArrayNode();
            folders(box, f, children);
            if (children.size() > 0) {
                json.putObject("folders").put("foldersURI", uri + "/Folder").set("folder", children);
            }
        }
    }

    private void createFolder(HttpExchange ex, Box box, Folder parent) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        String name = form.getOrDefault("folder.attribute.folderName", "").trim();
        if (!validName(name) || !"USER_DEFINED".equals(form.getOrDefault("folder.attribute.folderType", "USER_DEFINED"))) {
            StandInServer.send(ex, 400);
        } else if (sibling(box, parent, name) != null) {
            StandInServer.send(ex, 409);
        } else {
            Folder folder = box.add(parent, name, "USER_DEFINED");
            ex.getResponseHeaders().set("Location", "Folder/" + folder.id);
            StandInServer.send(ex, 201);
        }
    }

    /** {"folderName": new name} renames, {"parentFolderURI": ".../Folder/&lt;id&gt;"} moves the folder below another. */
    private void updateFolder(HttpExchange ex, Box box, Folder folder) throws IOException {
        JsonNode body = StandInServer.jsonBody(ex);
        String name = body.has("folderName") ? body.get("folderName").asText().trim() : folder.name;
        Folder parent = body.has("parentFolderURI") ? box.folders.get(idAfter(body.get("parentFolderURI").asText(), "Folder")) : folder.parent;
        Folder other = sibling(box, parent, name);
        if (folder.system()) {
            StandInServer.send(ex, 403);
        } else if (body.has("parentFolderURI") && parent == null) {
            StandInServer.send(ex, 404);
        } else if (!validName(name) || (parent != null && parent.within(folder))) {
            StandInServer.send(ex, 400);
        } else if (other != null && other != folder) {
            StandInServer.send(ex, 409);
        } else {
            folder.name = name;
            folder.parent = parent;
            StandInServer.send(ex, 204);
        }
    }

    private void listMails(HttpExchange ex, Box box, Folder folder) throws IOException {
        Map<String, String> query = StandInServer.query(ex);
        String orderBy = query.getOrDefault("orderBy", "DATE desc");
        int amount;
        try {
            amount = Integer.parseInt(query.getOrDefault("amount", "25"));
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount < 0 || !(orderBy.equals("DATE desc") || orderBy.equals("DATE asc"))) {
            StandInServer.send(ex, 400);
            return;
        }
        List<Mail> mails = new ArrayList<>();
        for (Mail m : box.mails.values()) {
            if (m.folder == folder) {
                mails.add(m);
            }
        }
        Comparator<Mail> byDate = Comparator.comparingLong((Mail m) -> m.header.path("date").asLong()).thenComparingLong(m -> m.id);
        mails.sort(orderBy.endsWith("asc") ? byDate : byDate.reversed());
        ObjectNode json = StandInServer.JSON.createObjectNode().put("totalCount", mails.size())
                .put("mailsURI", "Folder/" + folder.id + "/Mail");
        ArrayNode list = json.putArray("mail");
        for (Mail m : mails.subList(0, Math.min(amount, mails.size()))) {
            String uri = "../../Mail/" + m.id;
            ObjectNode item = list.addObject().put("mailURI", uri).put("mailBodyURI", uri + "/Body");
            item.set("mailHeader", m.header);
            ObjectNode attribute = item.putObject("attribute").put("read", m.read).put("spam", m.spam).put("replied", m.replied)
                    .put("forwarded", m.forwarded).put("flagged", m.flagged).put("hasHtmlDisplayPart", m.html != null);
            if (m.pgpType != null) {
                attribute.putObject("pgpType").put("value", m.pgpType);
            }
            ArrayNode attachments = item.putObject("attachments").putArray("attachment");
            for (int i = 0; i < m.attachments.size(); i++) {
                Attachment a = m.attachments.get(i);
                attachments.addObject().put("contentType", a.contentType()).put("filename", a.filename())
                        .put("attachmentURI", uri + "/Attachment/" + i).put("temporaryURIfactoryURI", uri + "/Attachment/" + i + "/TemporaryURI")
                        .put("estimatedSize", a.data().length).put("inline", false);
            }
        }
        sendTagged(ex, "application/vnd.ui.trinity.messages+json; charset=UTF-8", json);
    }

    private void storeDraft(HttpExchange ex, Box box, Folder folder) throws IOException {
        Mail draft;
        try {
            draft = parse(StandInServer.jsonBody(ex), box);
        } catch (IllegalArgumentException e) {
            StandInServer.send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (box.usedBytes() + draft.size() > box.maxBytes) {
            StandInServer.send(ex, 409);
        } else {
            Mail stored = box.add(draft, folder);
            stored.read = true;
            ex.getResponseHeaders().set("Location", "../../Mail/" + stored.id);
            StandInServer.send(ex, 201);
        }
    }

    /** {"read"|"flagged"|"replied"|"forwarded"|"reported": bool, "mailURIs": [..]} or {"folderURI": .., "mailURIs": [..]}. */
    private void batchUpdate(HttpExchange ex, Box box) throws IOException {
        JsonNode body = StandInServer.jsonBody(ex);
        List<String> uris = new ArrayList<>();
        body.path("mailURIs").forEach(uri -> uris.add(uri.asText()));
        List<Mail> mails = mails(box, uris);
        Folder target = body.has("folderURI") ? box.folders.get(idAfter(body.get("folderURI").asText(), "Folder")) : null;
        if (mails == null || (body.has("folderURI") && target == null)) {
            StandInServer.send(ex, 404);
            return;
        }
        for (Mail m : mails) {
            m.folder = target != null ? target : m.folder;
            m.read = body.path("read").asBoolean(m.read);
            m.flagged = body.path("flagged").asBoolean(m.flagged);
            m.replied = body.path("replied").asBoolean(m.replied);
            m.forwarded = body.path("forwarded").asBoolean(m.forwarded);
            m.spam = body.path("reported").asBoolean(m.spam);
        }
        StandInServer.send(ex, 204);
    }

    /** Stores the mail in the sender's SENT folder and every recipient's INBOX; answers 200 with an event stream. */
    private void submit(HttpExchange ex, Box sender) throws IOException {
        int status = 0;
        String message = null;
        Mail mail = null;
        Set<String> recipients = new LinkedHashSet<>();
        try {
            mail = parse(StandInServer.jsonBody(ex), sender);
            for (String field : new String[]{"to", "cc", "bcc"}) {
                for (JsonNode address : mail.header.path(field)) {
                    recipients.add(address(address.asText()));
                }
            }
            if (recipients.isEmpty()) {
                throw new IllegalArgumentException("NO_RECIPIENTS");
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            message = e.getMessage();
        }
        Mail sent = null;
        if (status == 0) {
            synchronized (sender) {
                if (mail.size() > sender.maxMailSize) {
                    status = 413;
                    message = "MAIL_TOO_BIG";
                } else if (sender.usedBytes() + mail.size() > sender.maxBytes) {
                    status = 409;
                    message = "QUOTA_EXCEEDED";
                } else {
                    sent = sender.add(mail, sender.system("SENT"));
                    sent.read = true;
                }
            }
        }
        if (sent != null) {
            mail.header.putArray("bcc");
            for (String recipient : recipients) {
                deliver(box(recipient), mail);
            }
        }
        String events = sent != null ? "event: success\ndata: {\"mailURI\":\"../../Mail/" + sent.id + "\"}\n\n"
                : "event: error\nstatus: " + status + "\nmessage: " + message + "\n\n";
        send(ex, 200, "text/event-stream; charset=UTF-8", events.getBytes(StandardCharsets.UTF_8));
    }

    /** A received mail lands in the INBOX; every push subscription of the mailbox naming that folder gets a push. */
    private void deliver(Box box, Mail mail) {
        synchronized (box) {
            Folder inbox = box.system("INBOX");
            box.add(mail, inbox);
            for (JsonNode s : box.subscriptions) {
                if (!s.has("folderIds") || Arrays.asList(s.path("folderIds").asText().split(",")).contains(String.valueOf(inbox.id))) {
                    synchronized (pushes) {
                        pushes.computeIfAbsent(s.path("pushReceiverURN").asText(), urn -> StandInServer.JSON.createArrayNode()).addObject()
                                .put("type", s.path("notificationType").asText("MAIL")).put("clientId", s.path("clientId").asText())
                                .put("folderId", String.valueOf(inbox.id));
                    }
                }
            }
        }
    }

    /**
     * Reads a minimal mail message: {mailHeader{from (else the sender's address),to[],cc[],bcc[],subject,date}, pgpType{value}?, htmlBody|plaintextBody,
     * attachments[{contentType, filename, base64data | attachmentURI (fetched) | attachmentRef "&lt;mail&gt;/Attachment/&lt;n&gt;"}]}.
     */
    private Mail parse(JsonNode json, Box sender) throws IOException {
        JsonNode header = json.path("mailHeader");
        Mail mail = new Mail();
        mail.header = StandInServer.JSON.createObjectNode().put("subject", header.path("subject").asText(""))
                .put("date", header.path("date").asLong(0) > 0 ? header.path("date").asLong() : System.currentTimeMillis())
                .put("from", header.path("from").asText(sender.user));
        for (String field : new String[]{"to", "cc", "bcc"}) {
            ArrayNode addresses = mail.header.putArray(field);
            header.path(field).forEach(addresses::add);
        }
        mail.html = json.has("htmlBody") ? json.get("htmlBody").asText() : null;
        mail.text = json.has("plaintextBody") ? json.get("plaintextBody").asText() : null;
        mail.html = mail.html == null && mail.text == null ? "" : mail.html;
        mail.pgpType = json.path("pgpType").path("value").asText(null);
        for (JsonNode a : json.path("attachments")) {
            byte[] data;
            if (a.has("base64data")) {
                data = a.get("base64data").binaryValue();
            } else if (a.has("attachmentURI")) {
                try {
                    data = StandInServer.call("GET", a.get("attachmentURI").asText(), null, null);
                } catch (IOException e) {
                    throw new IllegalArgumentException("ATTACHMENT_NOT_FOUND");
                }
            } else {
                String[] ref = a.path("attachmentRef").asText("").split("/");
                synchronized (sender) {
                    Mail original = ref.length == 3 && ref[0].matches("\\d+") ? sender.mails.get(Long.parseLong(ref[0])) : null;
                    int index = ref.length == 3 && ref[2].matches("\\d+") ? Integer.parseInt(ref[2]) : -1;
                    if (original == null || index < 0 || index >= original.attachments.size()) {
                        throw new IllegalArgumentException("ATTACHMENT_NOT_FOUND");
                    }
                    data = original.attachments.get(index).data();
                }
            }
            mail.attachments.add(new Attachment(a.path("contentType").asText("application/octet-stream"),
                    a.path("filename").asText("attachment"), data));
        }
        return mail;
    }

    private void pushes(HttpExchange ex) throws IOException {
        String urn = StandInServer.query(ex).getOrDefault("pushReceiverURN", "");
        ObjectNode json = StandInServer.JSON.createObjectNode();
        ArrayNode subscriptions = json.putArray("subscriptions");
        for (Box box : boxes.values()) {
            synchronized (box) {
                box.subscriptions.stream().filter(s -> s.path("pushReceiverURN").asText().equals(urn)).forEach(subscriptions::add);
            }
        }
        ArrayNode queued;
        synchronized (pushes) {
            queued = pushes.remove(urn);
        }
        json.set("pushes", queued != null ? queued : StandInServer.JSON.createArrayNode());
        sendJson(ex, json);
    }

    private static void identity(Box box, ObjectNode address) {
        int at = box.user.indexOf('@');
        address.put("state", "ACTIVE").put("localpart", at < 0 ? box.user : box.user.substring(0, at))
                .put("domain", at < 0 ? "" : box.user.substring(at + 1))
                .put("uri", "EmailAddress/" + URLEncoder.encode(box.user, StandardCharsets.UTF_8)).put("type", "PRIMARY")
                .put("locked", false).put("defaultSenderAddress", true).put("defaultReceiverAddress", true).put("pgpEnabled", false);
        if (box.personal != null) {
            address.put("personal", box.personal);
        }
    }

    /** Moves a mail to the trash, or deletes it when asked to or when it is in the trash already. */
    private static void remove(Box box, Mail mail, boolean toTrash) {
        Folder trash = box.system("TRASH");
        if (toTrash && mail.folder != trash) {
            mail.folder = trash;
        } else {
            box.mails.remove(mail.id);
        }
    }

    /** The mails the URIs name, or null when one is unknown. */
    private static List<Mail> mails(Box box, List<String> uris) {
        List<Mail> mails = new ArrayList<>();
        for (String uri : uris) {
            Mail mail = box.mails.get(idAfter(uri, "Mail"));
            if (mail == null) {
                return null;
            }
            mails.add(mail);
        }
        return mails;
    }

    private static Folder sibling(Box box, Folder parent, String name) {
        return box.folders.values().stream().filter(f -> f.parent == parent && f.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static boolean validName(String name) {
        return !name.isEmpty() && !name.contains("/");
    }

    /** The number after the last path segment named marker, e.g. 42 for "../../Mail/42", or -1. */
    static long idAfter(String uri, String marker) {
        String[] parts = uri.trim().split("/");
        for (int i = parts.length - 2; i >= 0; i--) {
            if (parts[i].equals(marker)) {
                return parts[i + 1].matches("\\d+") ? Long.parseLong(parts[i + 1]) : -1;
            }
        }
        return -1;
    }

    /** The plain address of "Name &lt;a@b&gt;" or "a@b", lower case; throws for anything else. */
    private static String address(String text) {
        Matcher angle = Pattern.compile("<([^>]*)>").matcher(text);
        String address = (angle.find() ? angle.group(1) : text).trim();
        if (!ADDRESS.matcher(address).matches()) {
            throw new IllegalArgumentException("INVALID_RECIPIENT");
        }
        return address.toLowerCase();
    }

    /** All values of a key in a form body whose keys repeat (mailURI=a&amp;mailURI=b). */
    private static List<String> values(String form, String key) {
        List<String> values = new ArrayList<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String html(Mail mail) {
        return mail.html != null ? mail.html : mail.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private static String text(Mail mail) {
        return mail.text != null ? mail.text : mail.html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static long length(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Answers 200 with an ETag of the content, or 304 when If-None-Match names it. */
    private static void sendTagged(HttpExchange ex, String contentType, JsonNode json) throws IOException {
        byte[] body = StandInServer.JSON.writeValueAsBytes(json);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        StandInServer.exactHeader(ex, "ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            StandInServer.send(ex, 304);
        } else {
            send(ex, 200, contentType, body);
        }
    }

    private static void sendJson(HttpExchange ex, JsonNode json) throws IOException {
        send(ex, 200, JSON_TYPE, StandInServer.JSON.writeValueAsBytes(json));
    }

    /** The app reads Content-Type of a body case-sensitively, so the header keeps that spelling. */
    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        StandInServer.exactHeader(ex, "Content-Type", contentType);
        StandInServer.send(ex, status, null, body);
    }
}
