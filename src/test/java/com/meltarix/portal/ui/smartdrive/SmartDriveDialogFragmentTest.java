/*
 * Tests the SmartDrive dialog inside the mail screens against the StandInServer's RestFS service.
 * Three tests save a received attachment into the drive root, save one into a folder created from
 * the dialog, and attach a drive file to a new mail that the recipient's server mailbox then
 * holds. A fourth test checks that the dialog keeps the root folder's metaETag as the server lists
 * it. The helpers reach the drive the way another client would: they log in on /uas/login to get
 * the user's RestFS path, then list, create or upload resources with the app's API key, and walk
 * folder listings by name to read back a file's content.
 */
package com.meltarix.portal.ui.smartdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.mail.MailListFragmentActionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;

import standin.StandInServer;

/** SmartDrive in the mail screens: a received attachment saved into it, a file of it attached to a new mail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class SmartDriveDialogFragmentTest {

    @Test
    public void aReceivedAttachmentIsSavedIntoSmartDrive() throws Exception {
        String me = MailJobs.newUser();
        // A fresh user sends the mail with the attachment, and the test opens it and chooses to
        // save the attachment into SmartDrive.
        saveToDrive(me, "Report", "report.txt", "quarterly numbers");
        Dialog folders = rootShown();
        // Inserting while the root folder is shown saves the attachment at the top of the drive.
        folders.findViewById(R.id.insertButton).performClick();

        // Polls the server, because driveFile answers null until the upload is there.
        MailJobs.waitFor(() -> driveFile(me, "report.txt") != null);
        assertEquals("quarterly numbers", driveFile(me, "report.txt"));
    }

    @Test
    public void anAttachmentIsSavedIntoAFolderJustCreated() throws Exception {
        String me = MailJobs.newUser();
        Activity mail = saveToDrive(me, "Invoice", "invoice.txt", "42 EUR");
        Dialog folders = rootShown();

        // Opens the name dialog for a new folder; its positive button creates the folder under the
        // root.
        folders.findViewById(R.id.btnCreateFolder).performClick();
        MailJobs.settle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_new_name)).setText("Invoices");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MailJobs.waitFor(folders.getWindow().getDecorView(), "Invoices");
        MailJobs.tap(folders.getWindow().getDecorView(), "Invoices"); // opened while the app still creates it
        UserId user = new UserId(Preferences.getPreferences(mail).getDefaultAccount().getUuid()); // the drive's database
        // Polls the drive's database until the entry for "invoices" under the root is no longer a
        // temporary resource; getOrDefault supplies "resourceTemp" while no entry exists for that
        // name.
        MailJobs.waitFor(() -> !ResourceHelper.isTempResource(ResourceHelper.getConflictedItems(mail.getContentResolver(),
                SmartDriveCommunicator.getAliases().getRoot(), Set.of("invoices"), user).getOrDefault("invoices", "resourceTemp")));
        // The insert happens only after the folder is real, so the file goes into "Invoices".
        folders.findViewById(R.id.insertButton).performClick();

        MailJobs.waitFor(() -> driveFile(me, "Invoices/invoice.txt") != null);
        assertEquals("42 EUR", driveFile(me, "Invoices/invoice.txt"));
    }

    @Test
    public void aSmartDriveFileIsAttachedToANewMail() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        // The file is put into the drive root before login, so the dialog lists it.
        putDriveFile(me, "plan.txt", "the plan");
        HostActivity host = MailJobs.logIn(me);
        Interactions.startComposeNewMail(host, host.getAccountId());
        Activity compose = MailJobs.next(host);
        ((EditText) compose.findViewById(R.id.compose_to)).setText(friend);
        ((EditText) compose.findViewById(R.id.compose_subject)).setText("From the drive");

        shadowOf(compose).clickMenuItem(R.id.add_attachment_action);
        MailJobs.settle();
        // Chooses SmartDrive in the attachment source dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_attachment_from_smartdrive).performClick();
        View files = rootShown().getWindow().getDecorView();
        MailJobs.waitFor(files, "plan.txt");
        // Tapping the file attaches it, and the compose screen then lists its name.
        MailJobs.tap(files, "plan.txt");
        assertTrue(MailJobs.texts(compose.getWindow().getDecorView()).contains("plan.txt"));
        shadowOf(compose).clickMenuItem(R.id.send);
        // Sending closes the compose screen; next() answers the activity that follows it.
        MailJobs.next(compose);

        // Waits until the friend's server INBOX holds the mail before it is read.
        MailListFragmentActionsTest.serverShows(friend, "INBOX", "From the drive", null);
        ServerMailbox inbox = new ServerMailbox(friend);
        JsonNode attachment = inbox.mail("INBOX", "From the drive").path("attachments").path("attachment").get(0);
        assertEquals("plan.txt", attachment.path("filename").asText());
        // The attachment's bytes are fetched through its attachmentURI and decoded as UTF-8.
        assertEquals("the plan", new String(inbox.bytes(attachment.path("attachmentURI").asText()), StandardCharsets.UTF_8));
    }

    @Test
    public void theFolderShownKeepsTheETagItWasListedWith() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        Interactions.startComposeNewMail(host, host.getAccountId());
        FragmentActivity compose = (FragmentActivity) MailJobs.next(host);
        shadowOf(compose).clickMenuItem(R.id.add_attachment_action);
        MailJobs.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_attachment_from_smartdrive).performClick();
        rootShown();

        // The dialog fragment is looked up by its TAG in the compose screen's fragment manager.
        SmartDriveDialogFragment files = (SmartDriveDialogFragment) compose.getSupportFragmentManager().findFragmentByTag(SmartDriveDialogFragment.TAG);
        String key = RuntimeEnvironment.getApplication().getString(R.string.restfs_api_key);
        // Reads the root folder's metaETag as the server lists it, using the app's RestFS API key
        // as the header.
        String root = StandInServer.JSON.readTree(StandInServer.request("GET", drive(me) + "resourceAlias/ROOT", null, null, "X-UI-API-KEY", key))
                .path("ui:fs").path("metaETag").asText();
        // Polls because the dialog sets its ETag only when the root listing arrives.
        MailJobs.waitFor(() -> root.equals(files.getCurrentETAG()));
    }

    /** A mail with the attachment arrives; opened, its attachment's row is asked to save into SmartDrive. Answers the mail's screen. */
    private static Activity saveToDrive(String me, String subject, String attachment, String content) throws Exception {
        new ServerMailbox(MailJobs.newUser()).send(me, subject, "Attached.", attachment, content);
        HostActivity host = MailJobs.logIn(me);
        MailJobs.waitFor(host.getWindow().getDecorView(), subject);
        MailJobs.tap(host.getWindow().getDecorView(), subject);
        Activity mail = MailJobs.next(host);
        MailJobs.waitFor(mail.getWindow().getDecorView(), attachment);
        // Waits for the attachment row before tapping it, since the mail loads in the background.
        MailJobs.tap(mail.getWindow().getDecorView(), attachment); // the row's options open
        MailJobs.tap(mail.getWindow().getDecorView(), mail.getString(R.string.attachment_dialog_save_smartdrive_WEBDE));
        return mail;
    }

    /** Waits for the SmartDrive dialog to show its root folder and answers it. */
    private static Dialog rootShown() {
        // The root is shown once the latest dialog contains the text "/".
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && MailJobs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "/") != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The RestFS service path of the user, logged in as another client would. */
    private static String drive(String user) throws IOException {
        // Logs in on the login service for the drive; the answer's RestFS serviceURI is absolute,
        // and stripping BASE leaves the path that request() expects.
        JsonNode pacs = StandInServer.JSON.readTree(StandInServer.request("POST", "/uas/login", MailJobs.FORM,
                "serviceID=drive&username=" + user + "&password=" + MailJobs.PASSWORD));
        return pacs.path("RestFS").path("serviceURI").asText().substring(StandInServer.BASE.length());
    }

    /** Puts a file into the user's SmartDrive root as another client would (the drive set up first). */
    private static void putDriveFile(String user, String name, String content) throws Exception {
        String drive = drive(user);
        String key = RuntimeEnvironment.getApplication().getString(R.string.restfs_api_key);
        // Sets up the user's drive first with a userinfo POST; then the file entry is created
        // under the root.
        StandInServer.request("POST", drive + "userinfo", "application/json", "{\"account\":{\"lang\":\"de\"}}", "X-UI-API-KEY", key);
        // The answer is keyed by the file name, and its entity carries the uploadURI for the
        // content.
        JsonNode created = StandInServer.JSON.readTree(StandInServer.request("POST", drive + "resourceAlias/ROOT/children", "application/json",
                "[{\"path\":\"" + name + "\",\"resourceType\":\"file\",\"uploadType\":\"simple\",\"size\":" + content.length() + "}]",
                "X-UI-API-KEY", key));
        // size, x_size and the MD5 come from the content; content.length() counts chars, which
        // equals the byte count only for ASCII content such as the tests use.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        // The content is uploaded to the uploadURI path with x_size added as a further query
        // parameter and a Base64 Content-MD5 header.
        StandInServer.request("POST", created.path(name).path("entity").path("uploadURI").asText().substring(StandInServer.BASE.length())
                + "&x_size=" + content.length(), "application/octet-stream", content, "Content-MD5", Base64.getEncoder().encodeToString(md5));
    }

    /** The content of the file at that path (names separated by "/") in the user's SmartDrive, or null. */
    private static String driveFile(String user, String path) {
        // Walks the path one name at a time, listing each node and taking the matching child's
        // downloadURI (for a link) or resourceURI; for "Invoices/invoice.txt" the root listing
        // yields the Invoices node, whose listing yields the file's URI. If names repeat, the last
        // match wins.
        try {
            String key = RuntimeEnvironment.getApplication().getString(R.string.restfs_api_key);
            String node = StandInServer.BASE + drive(user) + "resourceAlias/ROOT";
            for (String name : path.split("/")) {
                JsonNode listing = StandInServer.JSON.readTree(StandInServer.request("GET", node.substring(StandInServer.BASE.length())
                        + "?option=download", null, null, "X-UI-API-KEY", key));
                // node is reset before each search, so a name with no match leaves it empty and
                // the method answers null.
                node = "";
                for (JsonNode child : listing.path("ui:fs").path("children")) {
                    if (child.path("ui:fs").path("name").asText().equals(name)) {
                        node = child.has("ui:link") ? child.path("ui:link").path("downloadURI").asText("") : child.path("ui:fs").path("resourceURI").asText();
                    }
                }
                if (node.isEmpty()) {
                    return null;
                }
            }
            // The last node found is an absolute URI; BASE is stripped and the GET answers the
            // file content.
            return StandInServer.request("GET", node.substring(StandInServer.BASE.length()), null, null);
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so the helper can be called from waitFor
            // lambdas.
            throw new AssertionError(e);
        }
    }
}
