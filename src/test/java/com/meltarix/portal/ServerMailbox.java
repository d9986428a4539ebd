package com.meltarix.portal;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meltarix.portal.k9ui.restmail.RESTPushRegistrar;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * A user's mailbox on the stand-in server as another mail client sees it: logs in over HTTP (UAS, PACS) and
 * sends, lists and looks at mails, the way the tests put mail in and read what the app did.
 */
public final class ServerMailbox {

    private final String base;

    /** Logs the user in with the test password and keeps the mail base URI of that session. */
    public ServerMailbox(String user) throws IOException {
        JsonNode pacs = StandInServer.JSON.readTree(StandInServer.request("POST", "/uas/login",
                "application/x-www-form-urlencoded", "serviceID=mail&username=" + user + "&password=" + MailJobs.PASSWORD));
        base = pacs.path("mailInfo").path("baseURI").asText().substring(StandInServer.BASE.length());
    }

    /** Sends a mail from this user; attachments are name, content pairs. */
    public void send(String to, String subject, String text, String... attachments) throws IOException {
        ObjectNode mail = StandInServer.JSON.createObjectNode();
        mail.putObject("mailHeader").put("subject", subject).putArray("to").add(to);
        mail.put("plaintextBody", text);
        for (int i = 0; i + 1 < attachments.length; i += 2) {
            mail.withArray("attachments").addObject().put("filename", attachments[i]).put("contentType", "text/plain")
                    .put("base64data", attachments[i + 1].getBytes("UTF-8"));
        }
        String events = StandInServer.request("POST", base + "MailSubmission", "application/json", mail.toString(), "X-UI-APP", "test/1");
        if (!events.contains("event: success")) {
            throw new IOException(events);
        }
    }

    /** The mails (as the server lists them) of the folder of that type, e.g. INBOX, SENT, DRAFTS, TRASH, SPAM. */
    public List<JsonNode> mails(String folderType) throws IOException {
        List<JsonNode> mails = new ArrayList<>();
        for (JsonNode mail : get(folder(folderType).path("mailsURI").asText() + "?amount=100").path("mail")) {
            mails.add(mail);
        }
        return mails;
    }

    /** The folder of that type, or (for USER_DEFINED folders) of that name. */
    public JsonNode folder(String typeOrName) throws IOException {
        for (JsonNode folder : get("Folder").path("folder")) {
            JsonNode attribute = folder.path("attribute");
            if (attribute.path("folderType").asText().equals(typeOrName) || attribute.path("folderName").asText().equals(typeOrName)) {
                return folder;
            }
        }
        throw new IOException("no folder " + typeOrName);
    }

    /** The subjects of the mails in that folder. */
    public List<String> subjects(String folderType) throws IOException {
        List<String> subjects = new ArrayList<>();
        for (JsonNode mail : mails(folderType)) {
            subjects.add(mail.path("mailHeader").path("subject").asText());
        }
        return subjects;
    }

    /** The mail with that subject in that folder, or null. */
    public JsonNode mail(String folderType, String subject) throws IOException {
        for (JsonNode mail : mails(folderType)) {
            if (mail.path("mailHeader").path("subject").asText().equals(subject)) {
                return mail;
            }
        }
        return null;
    }

    /** The content of a mail's attachment, by the URI the mail list gives it (relative to a folder's mail list). */
    public byte[] bytes(String attachmentUri) throws IOException {
        return StandInServer.request("GET", base + attachmentUri.replace("../../", ""), null, null, "X-UI-APP", "test/1")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** GETs a path below the mail base URI and answers its JSON. */
    public JsonNode get(String path) throws IOException {
        return StandInServer.JSON.readTree(StandInServer.request("GET", base + path, null, null, "X-UI-APP", "test/1"));
    }

    /** Whether the stand-in has the device's subscription for the account; adds the pushes it queued for the account. */
    public static boolean pushSubscribed(String device, String clientId, List<JsonNode> pushes) {
        try {
            JsonNode state = StandInServer.JSON.readTree(StandInServer.request("GET",
                    "/mailpush?pushReceiverURN=" + URLEncoder.encode(device, StandardCharsets.UTF_8.name()), null, null));
            boolean subscribed = false;
            for (JsonNode subscription : state.path("subscriptions")) {
                subscribed |= clientId.equals(subscription.path("clientId").asText());
            }
            for (JsonNode push : state.path("pushes")) {
                if (clientId.equals(push.path("clientId").asText())) {
                    pushes.add(push);
                }
            }
            return subscribed;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Once the app's device has its push subscription for the account, has the delivery bring a mail and hands the push
     * the stand-in queued for it to the app, as cloud messaging does: a broadcast to the app's package.
     */
    public static void pushed(Context app, String clientId, Callable<?> delivery) throws Exception {
        String device = RESTPushRegistrar.getCloudMessagingURN(app);
        List<JsonNode> pushes = new ArrayList<>();
        MailJobs.waitFor(() -> pushSubscribed(device, clientId, pushes));
        delivery.call();
        MailJobs.waitFor(() -> pushSubscribed(device, clientId, pushes) && !pushes.isEmpty());
        JsonNode push = pushes.get(0);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", push.path("type").asText()).putExtra("clientId", push.path("clientId").asText())
                .putExtra("folderId", push.path("folderId").asText()));
        MailJobs.settle();
    }
}
