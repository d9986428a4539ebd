/*
 * Robolectric tests that write mail through the compose screen and check the outcome both on the
 * device and on the server. On the device they read MailProviderClient cursors and notifications;
 * on the server they read ServerMailbox and send StandInServer requests. Shared helpers chain the
 * steps: compose opens the compose screen from HostActivity and fills it, send taps send and
 * returns the next started activity, body fetches a mail's HTML from the server, and mails lists
 * the local mails of a folder type. To make sending or saving fail, a PUT to /mailquota sets a
 * limit for the user after login and before composing. ManualSetupTest reuses compose and send.
 */
package com.meltarix.portal.k9ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.mail.MailListFragmentActionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import standin.StandInServer;

/** Writing mail as a person does: compose from the host screen, then send, attach or keep it as a draft. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailComposeActivityTest {


    @Test
    public void sentMailLeavesTheOutboxAndReachesTheRecipient() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        Activity compose = compose(MailJobs.logIn(me), friend, "Hello friend", "How are you?");

        Activity sent = send(compose);

        // The sent screen confirms only after the send ran, so this wait comes before the outbox
        // and server checks; an empty outbox then means the mail did not stay queued on the
        // device.
        MailJobs.waitFor(() -> MailJobs.texts(sent.getWindow().getDecorView()).contains(sent.getString(R.string.message_been_sent)));
        try (Cursor outbox = mails(4)) {
            assertEquals(0, outbox.getCount());
        }
        // The mail must appear in the sender's SENT folder as well as in the recipient's INBOX.
        assertTrue(new ServerMailbox(me).subjects("SENT").contains("Hello friend"));
        assertTrue(new ServerMailbox(friend).subjects("INBOX").contains("Hello friend"));
    }

    @Test
    public void anAddressWithoutLocalPartAndDomainIsRefusedBeforeSending() throws Exception {
        String me = MailJobs.newUser();
        // The address has no @, so it has neither a local part nor a domain.
        Activity compose = compose(MailJobs.logIn(me), "alice.at.example", "Hello Alice", "Are you there?");

        // Send is tapped directly rather than through send(), because no next activity is expected
        // to start.
        shadowOf(compose).clickMenuItem(R.id.send);
        MailJobs.settle();

        // String.valueOf turns a missing error into the text "null", so the assertion fails with a
        // readable value.
        assertEquals(compose.getString(R.string.compose_invalid_address), String.valueOf(((EditText) compose.findViewById(R.id.compose_to)).getError()));
        // No started activity and an empty outbox together show that nothing was queued.
        assertNull(shadowOf(compose).getNextStartedActivity());
        try (Cursor outbox = mails(4)) {
            assertEquals(0, outbox.getCount());
        }
    }

    @Test
    public void mailTheServerRefusesStaysAsFailedDraft() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        // The 10-byte size limit is set after login, so login is unaffected and the mail composed
        // next exceeds it.
        StandInServer.request("PUT", "/mailquota/" + me, "application/json", "{\"maxMailSizeBytes\": 10}");
        Activity compose = compose(host, MailJobs.newUser(), "Too big", "This does not fit.");

        Activity sent = send(compose);

        MailJobs.waitFor(() -> MailJobs.texts(sent.getWindow().getDecorView()).contains(sent.getString(R.string.message_sent_failed)));
        // The refused mail is expected back in the device's drafts folder, found by its subject.
        try (Cursor drafts = mails(1)) {
            assertTrue(drafts.moveToFirst());
            assertEquals("Too big", drafts.getString(drafts.getColumnIndex("subject")));
        }
        // get(0) throws if no notification was posted; the first one must carry the send-failure
        // title.
        Notification failure = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(host.getString(R.string.send_failure_subject), failure.extras.getString(Notification.EXTRA_TITLE));
        // The SENT folder must stay empty on the server.
        assertTrue(new ServerMailbox(me).subjects("SENT").isEmpty());
    }

    @Test
    public void overQuotaSendIsShownAndKeptTooBig() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        // Unlike the maxMailSizeBytes limit above, maxBytes is expected to produce the over-quota
        // message and notification title.
        StandInServer.request("PUT", "/mailquota/" + me, "application/json", "{\"maxBytes\": 10}");
        Activity compose = compose(host, MailJobs.newUser(), "No room", "The mailbox is full.");

        Activity sent = send(compose);

        MailJobs.waitFor(() -> MailJobs.texts(sent.getWindow().getDecorView()).contains(sent.getString(R.string.message_sent_failed_over_quota)));
        Notification failure = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(host.getString(R.string.send_failure_quota), failure.extras.getString(Notification.EXTRA_TITLE));
        try (Cursor drafts = mails(1)) {
            assertTrue(drafts.moveToFirst());
            // sync_status holds the ordinal of LocalStore.SyncState, so MESSAGE_TOO_BIG is
            // compared by its ordinal.
            assertEquals(LocalStore.SyncState.MESSAGE_TOO_BIG.ordinal(), drafts.getInt(drafts.getColumnIndex("sync_status")));
        }
    }

    @Test
    public void savedDraftGoesToTheServersDraftsFolder() throws Exception {
        String me = MailJobs.newUser();
        Activity compose = compose(MailJobs.logIn(me), MailJobs.newUser(), "Unfinished", "To be continued");

        // Saving the draft closes the compose screen; isFinishing is checked only after the server
        // shows the draft.
        shadowOf(compose).clickMenuItem(R.id.save_draft);

        // The lambda cannot throw ServerMailbox's checked exception, so it is rethrown as an
        // unchecked AssertionError.
        MailJobs.waitFor(() -> {
            try {
                return new ServerMailbox(me).subjects("DRAFTS").contains("Unfinished");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(compose.isFinishing());
    }

    @Test
    public void aReplySavedAsDraftHasTheTextBeforeTheQuoteOnTheServer() throws Exception {
        String me = MailJobs.newUser();
        // The mail is delivered before login, so it is there when the mail list is first shown.
        MailJobs.deliver(me, "Deichlauf");
        HostActivity host = MailJobs.logIn(me);
        MailJobs.waitFor(() -> MailListFragmentActionsTest.shown(host, "Deichlauf"));
        MailJobs.tap(host.findViewById(R.id.mail_list_view), "Deichlauf");
        Activity view = MailJobs.next(host);
        WebView body = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        MailJobs.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null); // the body is on the device
        // Reply is tapped only once the body is loaded, so the quote checked below can contain the
        // original text.
        shadowOf(view).clickMenuItem(R.id.reply);
        Activity compose = MailJobs.next(view);
        ((EditText) compose.findViewById(R.id.compose_body)).setText("Ich laufe mit");

        shadowOf(compose).clickMenuItem(R.id.save_draft);

        // serverShows waits until DRAFTS holds the reply, and only then is its body fetched.
        MailListFragmentActionsTest.serverShows(me, "DRAFTS", "Re: Deichlauf", null);
        String draft = body(me, new ServerMailbox(me).mail("DRAFTS", "Re: Deichlauf"));
        // The indexOf positions must rise: the new text, then the blockquote, then the quoted
        // original; a missing part gives -1 and breaks the order, and >= 0 rules out a missing
        // reply text.
        assertTrue(draft, draft.indexOf("Ich laufe mit") >= 0 && draft.indexOf("Ich laufe mit") < draft.indexOf("<blockquote>")
                && draft.indexOf("<blockquote>") < draft.indexOf("Text of Deichlauf"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp") // the drawer has room for "Drafts"
    public void aDraftOnlyOnTheServerOpensWithItsTextAndQuoteAndKeepsThemWhenSavedAgain() throws Exception {
        String me = MailJobs.newUser();
        // continueServerDraft returns only after the draft's second paragraph is shown on the
        // compose screen.
        Activity compose = continueServerDraft(me);
        ((EditText) compose.findViewById(R.id.compose_body)).setText("Wer bringt Teller?");

        shadowOf(compose).clickMenuItem(R.id.save_draft);

        // Besides the subject and text, serverDraftKeeps checks that the text stands before the
        // draft's paragraphs and quote.
        serverDraftKeeps(me, "Re: Kuchenliste Basar", "Wer bringt Teller?");
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    public void aDraftFromTheServerSavedWithNoNewTextKeepsItsTextAndQuote() throws Exception {
        String me = MailJobs.newUser();
        Activity compose = continueServerDraft(me);
        ((EditText) compose.findViewById(R.id.compose_subject)).setText("Re: Kuchenliste Basar am Samstag");

        shadowOf(compose).clickMenuItem(R.id.save_draft);

        // An empty text is found at index 0, so this checks only the new subject and that the
        // paragraphs and quote stay in order.
        serverDraftKeeps(me, "Re: Kuchenliste Basar am Samstag", "");
    }

    /** Puts a reply with two paragraphs as the user's only draft on the server and opens it in a fresh app from Drafts. */
    static Activity continueServerDraft(String me) throws Exception {
        // The draft is created on the server with a POST, so the device learns of it only when it
        // syncs the Drafts folder.
        ObjectNode saved = StandInServer.JSON.createObjectNode().put("htmlBody", "Zwei Kuchen von uns.<br>\n<br>\nUnd Kaffee.<br>\n"
                + "<br><br><p>Am Montag schrieb Anna:</p><blockquote>Text of Kuchenliste Basar</blockquote>");
        saved.putObject("mailHeader").put("subject", "Re: Kuchenliste Basar").putArray("to").add(MailJobs.newUser());
        // The POST goes to the mailsURI the server lists for its DRAFTS folder.
        MailJobs.mailbox(me, "POST", new ServerMailbox(me).folder("DRAFTS").path("mailsURI").asText(), "application/json", saved.toString());
        HostActivity host = MailJobs.logIn(me);
        MailJobs.openDrawer(host);
        // Drafts sits under More folders, so that entry is tapped first.
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "More folders");
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "Drafts");
        MailJobs.waitFor(() -> MailListFragmentActionsTest.shown(host, "Re: Kuchenliste Basar"));
        MailJobs.tap(host.findViewById(R.id.mail_list_view), "Re: Kuchenliste Basar");
        Activity compose = MailJobs.next(host);
        // The texts are joined into one string, so the paragraph is found even inside a longer
        // text view; seeing it shows the body reached the editor.
        MailJobs.waitFor(() -> String.join("\n", MailJobs.texts(compose.getWindow().getDecorView())).contains("Und Kaffee."));
        return compose;
    }

    /** Waits until the server's only draft has that subject and text, then checks that the two paragraphs and the quote follow it. */
    static void serverDraftKeeps(String me, String subject, String text) throws IOException {
        ServerMailbox server = new ServerMailbox(me);
        // The wait needs both: exactly one draft, with this subject, so the save replaced the old
        // draft instead of adding one, and the text in its body.
        MailJobs.waitFor(() -> {
            try {
                return server.subjects("DRAFTS").equals(Collections.singletonList(subject)) && body(me, server.mail("DRAFTS", subject)).contains(text);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        String draft = body(me, server.mail("DRAFTS", subject));
        // The first test is <= rather than <, so an empty text at index 0 still passes.
        assertTrue(draft, draft.indexOf(text) <= draft.indexOf("Zwei Kuchen von uns.") && draft.indexOf("Zwei Kuchen von uns.") < draft.indexOf("Und Kaffee.")
                && draft.indexOf("Und Kaffee.") < draft.indexOf("<blockquote>") && draft.indexOf("<blockquote>") < draft.indexOf("Text of Kuchenliste Basar"));
    }

    @Test
    public void draftThatDoesNotFitOnTheServerStaysOnTheDevice() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        StandInServer.request("PUT", "/mailquota/" + me, "application/json", "{\"maxBytes\": 10}");
        Activity compose = compose(host, MailJobs.newUser(), "Long story", "It does not fit any more.");

        shadowOf(compose).clickMenuItem(R.id.save_draft);
        MailJobs.settle();

        // After a failed save, the device still holds the draft, marked MESSAGE_TOO_BIG, while the
        // server's DRAFTS stays empty.
        try (Cursor drafts = mails(1)) {
            assertTrue(drafts.moveToFirst());
            assertEquals("Long story", drafts.getString(drafts.getColumnIndex("subject")));
            assertEquals(LocalStore.SyncState.MESSAGE_TOO_BIG.ordinal(), drafts.getInt(drafts.getColumnIndex("sync_status")));
        }
        assertTrue(new ServerMailbox(me).subjects("DRAFTS").isEmpty());
    }

    @Test
    public void attachedFileIsSentWithTheMail() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        Activity compose = compose(MailJobs.logIn(me), friend, "With file", "See the attachment.");
        // The file is written to the app's cache directory and handed back as a file Uri in the
        // picker's result.
        File file = new File(compose.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));

        shadowOf(compose).clickMenuItem(R.id.add_attachment_action);
        MailJobs.settle();
        // The attachment menu item opens a dialog, and its add_attachment view starts an activity
        // for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_attachment).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        // The result comes back as RESULT_OK with the file's Uri as its data, as a file picker
        // would return it.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        MailJobs.settle();
        // The file name on the compose screen shows the attachment was taken before sending.
        assertTrue(MailJobs.texts(compose.getWindow().getDecorView()).contains("notes.txt"));
        send(compose);

        MailListFragmentActionsTest.serverShows(friend, "INBOX", "With file", null);
        ServerMailbox inbox = new ServerMailbox(friend);
        // The server lists attachments under attachments.attachment; the first one is checked for
        // its name and, through its attachmentURI, its content.
        JsonNode attachment = inbox.mail("INBOX", "With file").path("attachments").path("attachment").get(0);
        assertEquals("notes.txt", attachment.path("filename").asText());
        // Encoding both byte arrays as Base64 lets assertEquals compare them as strings.
        assertEquals(Base64.getEncoder().encodeToString("my notes".getBytes(StandardCharsets.UTF_8)),
                Base64.getEncoder().encodeToString(inbox.bytes(attachment.path("attachmentURI").asText())));
    }

    /** Opens the compose screen from the host screen and types recipient, subject and text. */
    static Activity compose(HostActivity host, String to, String subject, String text) {
        // MailJobs.next returns the activity that startComposeNewMail started for the host's
        // account.
        Interactions.startComposeNewMail(host, host.getAccountId());
        Activity compose = MailJobs.next(host);
        ((EditText) compose.findViewById(R.id.compose_to)).setText(to);
        ((EditText) compose.findViewById(R.id.compose_subject)).setText(subject);
        ((EditText) compose.findViewById(R.id.compose_body)).setText(text);
        return compose;
    }

    /** Taps "send" and answers the sent screen the compose screen hands over to. */
    static Activity send(Activity compose) {
        shadowOf(compose).clickMenuItem(R.id.send);
        // Callers use the activity the compose screen starts next as the sent screen.
        return MailJobs.next(compose);
    }

    /** The HTML body the server holds for the mail, as it lists it. */
    static String body(String user, JsonNode mail) throws IOException {
        // The listed mailBodyURI starts with ../../; that prefix is cut so the rest can be passed
        // to MailJobs.mailbox.
        return MailJobs.mailbox(user, "GET", mail.path("mailBodyURI").asText().substring("../../".length()), null, null);
    }

    /** The mails of the account's folder of that type (1 drafts, 4 outbox). */
    static Cursor mails(int type) {
        // Only the first account is read; each test here sets up one.
        long accountId = Preferences.getPreferences(MailApplication.app).getAccounts()[0].getId();
        // The folder cursor is closed here, while the returned mails cursor is the caller's to
        // close.
        try (Cursor folder = MailProviderClient.getFolder(accountId, type)) {
            folder.moveToFirst();
            return MailProviderClient.getAllMails(folder.getLong(folder.getColumnIndex("_id")), true, true, null);
        }
    }
}
