// Stand-in for the messenger backends: number verification and account registration, tokens, the file store, and (via Xmpp) the chat server.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paths under /messenger/ (the shipped messenger_rest_url and registration_url_* strings point here); every request
 * needs the X-UI-APP (registration) or X-UI-Application (tokens, files) header, else 400.
 * <ul>
 * <li>POST registration/NumberVerificationCode {processId, mobileNumber}: 400 for a number that is not +digits;
 * else the code goes out by "SMS" (GET standin/sms?phone= shows the last SMS to a number).</li>
 * <li>GET registration/information/&lt;brand&gt;/Status/&lt;processId&gt; {"status":..} (RegistrationStatus names).</li>
 * <li>POST registration/MessengerAccountRegistration/&lt;processId&gt; {mobileNumber, numberVerificationCode,
 * publicKey, password}: a wrong code answers 400 (five wrong ones end the process); the right one creates the
 * account (or sets a new password for the number's account) and its public key.</li>
 * <li>POST tokens: {brand, phone, password} answers {jid, jabber_token, lts_token}; {brand, lts_token} answers
 * {jid, jabber_token, phone} (a mail customer's UAS login token serves as lts_token, see {@link MessengerHsp}). Errors: 400 {"error": user_not_found | token_invalid | user_disabled}, 401
 * {"error":"invalid_credentials"}. The jabber_token is the XMPP password of the jid.</li>
 * <li>File store (URLs come from the XMPP file exchange IQs): POST files/upload?slot=.. with the bytes answers
 * {storeId, referenceId}; a chunked slot takes PUT files/upload?slot=..&amp;x_size=&amp;x_offset= and a closing POST
 * {"totalSize":n} answered with the X-UI-CDOS-StoreId/RefId headers; an unknown slot answers 403.
 * GET files/download?store=..&amp;ref=.. answers the bytes.</li>
 * <li>Controls for tests: POST standin/disable?jid= disables an account; POST standin/drop?jid= closes its XMPP
 * connections; GET standin/push?jid= lists the pushes sent to it.</li>
 * </ul>
 */
final class Messenger implements StandInServer.Service {

    static final String DOMAIN = "localhost";
    static final int XMPP_PORT = Integer.getInteger("standin.xmpp.port", 5222);
    static final int CHUNK_SIZE = 64 * 1024;
    static final int MAX_CODE_ATTEMPTS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A messenger user; the XMPP side keeps its profile, keys, address book and push token here too. */
    static final class Account {
        final String jid;
        final String phone;
        String password;
        String email;
        volatile boolean disabled;
        final Map<String, String> publicKeys = new LinkedHashMap<>(); // key id (base64) -> key (base64), newest last
        String nickname;
        String status;
        String picture; // base64
        long profileVersion = 1;
        long lastOnline;
        final List<String[]> agenda = new ArrayList<>(); // {phone|email, address}
        String pushToken;
        String pushApp;
        boolean smsRegistered;
        final ArrayNode pushes = StandInServer.JSON.createArrayNode();

        Account(String jid, String phone) {
            this.jid = jid;
            this.phone = phone;
        }
    }

    private static final class Process {
        final String phone;
        final String code = String.format("%06d", RANDOM.nextInt(1000000));
        String status = "PHONE_NUMBER_VERIFICATION_CODE_REQUESTED";
        int wrongAttempts;

        Process(String phone) {
            this.phone = phone;
        }
    }

    /** An upload slot handed out by the file exchange IQ; complete once stored under storeId/referenceId. */
    static final class Upload {
        final String owner;
        final Long size;
        final boolean chunked;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String storeId;
        String referenceId;

        Upload(String owner, Long size) {
            this.owner = owner;
            this.size = size;
            this.chunked = size != null && size > CHUNK_SIZE;
        }
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>(); // jid -> account
    private final Map<String, Process> processes = new ConcurrentHashMap<>();
    private final Map<String, String> ltsTokens = new ConcurrentHashMap<>(); // lts token -> jid
    private final Map<String, String> jabberTokens = new ConcurrentHashMap<>(); // jabber token -> jid
    private final Map<String, String> smsOutbox = new ConcurrentHashMap<>(); // phone -> last text
    final Map<String, Upload> uploads = new ConcurrentHashMap<>(); // slot -> upload
    private final Map<String, Upload> files = new ConcurrentHashMap<>(); // storeId/referenceId -> upload
    private Xmpp xmpp;
    private StandInServer server;

    Messenger() {
        Xmpp.trust(XMPP_PORT); // also when another JVM's stand-in server serves this machine
    }

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/messenger/registration/", this::registration);
        server.handle("/messenger/tokens", this::tokens);
        server.handle("/messenger/files/", this::files);
        server.handle("/messenger/standin/", this::controls);
        xmpp = new Xmpp(this);
        try {
            xmpp.start(XMPP_PORT);
        } catch (Exception e) {
            System.err.println("stand-in XMPP server not started on port " + XMPP_PORT + ": " + e);
        }
    }

    static String random() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return s.toString();
    }

    /** A phone number or address as compared by the server: without blanks, dashes, slashes and brackets. */
    static String normalize(String address) {
        return address == null ? "" : address.replaceAll("[\\s\\-/()]", "").toLowerCase();
    }

    static boolean isPhoneNumber(String phone) {
        return normalize(phone).matches("\\+[1-9][0-9]{6,14}");
    }

    Account accountByPhone(String phone) {
        for (Account account : accounts.values()) {
            if (normalize(account.phone).equals(normalize(phone))) {
                return account;
            }
        }
        return null;
    }

    /** The jid whose current XMPP password (jabber_token) this is, or null. */
    String jidForJabberToken(String token) {
        String jid = token == null ? null : jabberTokens.get(token);
        return jid == null || accounts.get(jid).disabled ? null : jid;
    }

    void sms(String phone, String text) {
        smsOutbox.put(phone.replaceAll("\\D", ""), text);
    }

    private static boolean hasHeader(HttpExchange ex, String name) throws IOException {
        if (ex.getRequestHeaders().getFirst(name) == null) {
            StandInServer.send(ex, 400);
            return false;
        }
        return true;
    }

    private void registration(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/messenger/registration/");
        if (!hasHeader(ex, "X-UI-APP")) {
            return;
        }
        if (ex.getRequestMethod().equals("POST") && path.equals(List.of("NumberVerificationCode"))) {
            JsonNode body = StandInServer.jsonBody(ex);
            String processId = body.path("processId").asText("");
            String phone = body.path("mobileNumber").asText();
            if (processId.isEmpty() || !isPhoneNumber(phone)) {
                StandInServer.send(ex, 400);
                return;
            }
            Process process = new Process(phone);
            processes.put(processId, process);
            sms(phone, "Your messenger code: " + process.code);
            StandInServer.sendJson(ex, 200, StandInServer.JSON.createObjectNode().put("status", process.status));
        } else if (ex.getRequestMethod().equals("GET") && path.size() == 4 && path.get(2).equals("Status")) {
            Process process = processes.get(path.get(3));
            StandInServer.sendJson(ex, 200, StandInServer.JSON.createObjectNode().put("status", process == null ? "NONE" : process.status));
        } else if (ex.getRequestMethod().equals("POST") && path.size() == 2 && path.get(0).equals("MessengerAccountRegistration")) {
            verify(ex, path.get(1), StandInServer.jsonBody(ex), null);
        } else {
            StandInServer.send(ex, 404);
        }
    }

    /** Verifies the code of a process; with the email of a mail customer (see {@link MessengerHsp}) no password is needed. */
    void verify(HttpExchange ex, String processId, JsonNode body, String email) throws IOException {
        Process process = processes.get(processId);
        if (process == null || !normalize(process.phone).equals(normalize(body.path("mobileNumber").asText()))) {
            StandInServer.send(ex, 404);
            return;
        }
        synchronized (process) {
            if (process.wrongAttempts >= MAX_CODE_ATTEMPTS || !process.code.equals(body.path("numberVerificationCode").asText())) {
                process.status = ++process.wrongAttempts >= MAX_CODE_ATTEMPTS
                        ? "PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS" : "PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT";
                StandInServer.sendJson(ex, 400, StandInServer.JSON.createObjectNode().put("status", process.status));
                return;
            }
            String password = body.path("password").asText("");
            if (password.isEmpty() && email == null) {
                StandInServer.send(ex, 400);
                return;
            }
            Account account;
            synchronized (accounts) {
                account = accountByPhone(process.phone);
                if (account == null) {
                    account = new Account(random() + "@" + DOMAIN, process.phone);
                    accounts.put(account.jid, account);
                }
            }
            synchronized (account) {
                if (email == null) {
                    account.password = password;
                } else {
                    account.email = email;
                }
                String publicKey = body.path("publicKey").asText("");
                if (publicKey.matches("[A-Za-z0-9+/]{43}=")) {
                    account.publicKeys.put(Xmpp.keyId(publicKey), publicKey);
                }
            }
            process.status = email == null ? "SILENT_ACCOUNT_CREATION_SUCCEEDED" : "EXISTING_ACCOUNT_CREATION_SUCCEEDED";
            StandInServer.sendJson(ex, 200, StandInServer.JSON.createObjectNode().put("status", process.status));
        }
    }

    private void tokens(HttpExchange ex) throws IOException {
        if (!hasHeader(ex, "X-UI-Application")) {
            return;
        }
        JsonNode body = StandInServer.jsonBody(ex);
        if (!ex.getRequestMethod().equals("POST") || body.path("brand").asText("").isEmpty()) {
            StandInServer.send(ex, 400);
            return;
        }
        ObjectNode result = StandInServer.JSON.createObjectNode();
        Account account;
        if (body.hasNonNull("lts_token")) {
            String jid = ltsTokens.get(body.get("lts_token").asText());
            // a mail customer's login token stands for the messenger account registered with the customer's email
            String mailUser = server.service(Uas.class).tokenUser(body.get("lts_token").asText());
            account = jid != null ? accounts.get(jid) : accounts.values().stream().filter(a -> mailUser != null && mailUser.equals(a.email))
                    .findFirst().orElse(null);
            if (account == null) {
                tokenError(ex, 400, mailUser == null ? "token_invalid" : "user_not_found");
                return;
            }
            result.put("phone", account.phone);
        } else {
            account = accountByPhone(body.path("phone").asText());
            if (account == null) {
                tokenError(ex, 400, "user_not_found");
                return;
            }
            if (account.password == null || !account.password.equals(body.path("password").asText())) {
                tokenError(ex, 401, "invalid_credentials");
                return;
            }
            String lts = random();
            ltsTokens.put(lts, account.jid);
            result.put("lts_token", lts);
        }
        if (account.disabled) {
            tokenError(ex, 400, "user_disabled");
            return;
        }
        String jabberToken = random();
        jabberTokens.put(jabberToken, account.jid);
        StandInServer.sendJson(ex, 200, result.put("jid", account.jid).put("jabber_token", jabberToken));
    }

    private static void tokenError(HttpExchange ex, int status, String error) throws IOException {
        StandInServer.sendJson(ex, status, StandInServer.JSON.createObjectNode().put("error", error));
    }

    /** A new upload slot for a file of the given (encrypted) size; its URL is what the file exchange IQ hands out. */
    String uploadUrl(String owner, Long size) {
        String slot = random();
        uploads.put(slot, new Upload(owner, size));
        return StandInServer.BASE + "/messenger/files/upload?slot=" + slot;
    }

    /** The download URL of a stored file, or null when nothing is stored under these ids. */
    String downloadUrl(String storeId, String referenceId) {
        return files.containsKey(storeId + "/" + referenceId)
                ? StandInServer.BASE + "/messenger/files/download?store=" + storeId + "&ref=" + referenceId : null;
    }

    private void files(HttpExchange ex) throws IOException {
        if (!hasHeader(ex, "X-UI-Application")) {
            return;
        }
        Map<String, String> query = StandInServer.query(ex);
        String method = ex.getRequestMethod();
        List<String> path = StandInServer.segments(ex, "/messenger/files/");
        if (path.equals(List.of("download")) && method.equals("GET")) {
            Upload file = files.get(query.get("store") + "/" + query.get("ref"));
            if (file == null) {
                StandInServer.send(ex, 404);
            } else {
                StandInServer.send(ex, 200, "application/octet-stream", file.data.toByteArray());
            }
            return;
        }
        Upload upload = path.equals(List.of("upload")) ? uploads.get(query.getOrDefault("slot", "")) : null;
        if (upload == null) {
            StandInServer.send(ex, path.equals(List.of("upload")) ? 403 : 404);
            return;
        }
        byte[] body = StandInServer.body(ex);
        synchronized (upload) {
            if (method.equals("PUT") && upload.chunked) {
                long offset = Long.parseLong(query.getOrDefault("x_offset", "-1"));
                if (Long.parseLong(query.getOrDefault("x_size", "-1")) != body.length || offset > upload.data.size() || offset < 0) {
                    StandInServer.send(ex, 400);
                    return;
                }
                byte[] kept = upload.data.toByteArray();
                upload.data.reset();
                upload.data.write(kept, 0, (int) offset);
                upload.data.write(body);
                StandInServer.send(ex, 200);
            } else if (method.equals("POST") && upload.chunked) {
                if (StandInServer.JSON.readTree(body).path("totalSize").asLong(-1) != upload.data.size()) {
                    StandInServer.send(ex, 400);
                    return;
                }
                store(upload);
                StandInServer.exactHeader(ex, "X-UI-CDOS-StoreId", upload.storeId);
                StandInServer.exactHeader(ex, "X-UI-CDOS-RefId", upload.referenceId);
                StandInServer.send(ex, 200);
            } else if (method.equals("POST")) { // the size asked for is the client's local copy's: a hint only
                upload.data.reset();
                upload.data.write(body);
                store(upload);
                StandInServer.sendJson(ex, 200, StandInServer.JSON.createObjectNode()
                        .put("storeId", upload.storeId).put("referenceId", upload.referenceId));
            } else {
                StandInServer.send(ex, 405);
            }
        }
    }

    private void store(Upload upload) {
        upload.storeId = "store-" + upload.owner.substring(0, upload.owner.indexOf('@'));
        upload.referenceId = random();
        files.put(upload.storeId + "/" + upload.referenceId, upload);
        uploads.values().remove(upload);
    }

    private void controls(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/messenger/standin/");
        Map<String, String> query = StandInServer.query(ex);
        Account account = accounts.get(query.getOrDefault("jid", ""));
        String phone = query.getOrDefault("phone", "").replaceAll("\\D", "");
        if (path.equals(List.of("sms")) && smsOutbox.containsKey(phone)) {
            StandInServer.send(ex, 200, "text/plain", smsOutbox.get(phone).getBytes(StandardCharsets.UTF_8));
        } else if (account == null) {
            StandInServer.send(ex, 404);
        } else if (path.equals(List.of("disable")) && ex.getRequestMethod().equals("POST")) {
            account.disabled = true;
            xmpp.drop(account.jid);
            StandInServer.send(ex, 204);
        } else if (path.equals(List.of("drop")) && ex.getRequestMethod().equals("POST")) {
            xmpp.drop(account.jid);
            StandInServer.send(ex, 204);
        } else if (path.equals(List.of("push"))) {
            synchronized (account) {
                StandInServer.sendJson(ex, 200, account.pushes);
            }
        } else {
            StandInServer.send(ex, 404);
        }
    }
}
