/*
 * Robolectric tests that set up accounts through the login screen's manual setup, as POP3 and as
 * IMAP, then check reading, sending, attachments and folder actions against the server. The
 * server-side helpers use StandInServer and Jakarta Mail. newUser registers users, send mails them
 * over SMTPS, and folders and subjects read them over IMAPS, each opening its own store from
 * mail() and closing it. setUp first shows that a wrong password is refused with no account
 * stored, then completes setup and returns HostActivity. Most tests wait for a mail in the list,
 * act on it, then poll the server with serverHas until the folder matches.
 */
package com.meltarix.portal.k9ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.mail.MailListFragmentActionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import standin.StandInServer;

/** "Manual setup" from the login screen for an address of the stand-in mail domain, as POP3 and as IMAP account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "w360dp-h1200dp")
public class ManualSetupTest {

    @Test
    public void pop3AccountReadsSendsAndOffersNoMove() throws Exception {
        String me = newUser();
        // The mail is sent before setup, so the account finds it on its first sync.
        send(me, "Report", "report.txt", "quarterly numbers");
        HostActivity host = setUp(me, R.id.account_type_pop);
        // Opening the mail and saving its file shows that reading works for this account type.
        openAndSave(host, "Report", "report.txt", "quarterly numbers");
        sendFromCompose(host);

        // A long press selects the mail; for POP3, toggle read stays offered while move is hidden.
        MailListFragmentActionsTest.longPress(host, "Report");
        Menu actions = ((ActionMenuView) host.findViewById(R.id.amvMenu)).getMenu();
        assertTrue(actions.findItem(R.id.toggle_read).isVisible());
        assertFalse(actions.findItem(R.id.move).isVisible());
    }

    @Test
    public void imapAccountReadsSendsAndManagesFoldersOnTheServer() throws Exception {
        String me = newUser();
        send(me, "Plan", "plan.txt", "first steps");
        HostActivity host = setUp(me, R.id.account_type_imap);
        openAndSave(host, "Plan", "plan.txt", "first steps");
        sendFromCompose(host);

        MailJobs.openDrawer(host);
        host.findViewById(R.id.image_manage_folders).performClick();
        Activity manage = MailJobs.next(host);
        View screen = manage.getWindow().getDecorView();
        MailJobs.tap(screen, "New folder");
        FolderManagementActivityTest.nameAndConfirm("Added");
        MailJobs.waitFor(screen, "Added");
        // folders returns the server's whole folder list, so each step is checked against exactly
        // INBOX and the folder it touched.
        assertEquals(List.of("INBOX", "Added"), folders(me));
        FolderManagementActivityTest.menu(manage, "Added", manage.getString(R.string.renamefolder_action));
        FolderManagementActivityTest.nameAndConfirm("Renamed");
        MailJobs.waitFor(screen, "Renamed");
        assertEquals(List.of("INBOX", "Renamed"), folders(me));
        FolderManagementActivityTest.menu(manage, "Renamed", manage.getString(R.string.deletefolder_action));
        // The delete is confirmed with nameAndConfirm(null), as are the other confirmations that
        // need no name.
        FolderManagementActivityTest.nameAndConfirm(null);
        // The wait ends when no view shows the folder's name.
        MailJobs.waitFor(() -> MailJobs.find(screen, "Renamed") == null);
        assertEquals(List.of("INBOX"), folders(me));
    }

    @Test
    public void pop3MailListsItsAttachmentOnceWhenOpenedAgain() throws Exception {
        String me = newUser();
        send(me, "Minutes", "minutes.txt", "agreed");
        HostActivity host = setUp(me, R.id.account_type_pop);
        openAndSave(host, "Minutes", "minutes.txt", "agreed");
        // The mail is opened a second time, after openAndSave already opened it and saved its
        // file.
        MailJobs.tap(host.getWindow().getDecorView(), "Minutes");
        Activity mail = MailJobs.next(host);
        MailJobs.waitFor(() -> shows(mail, "minutes.txt"));
        // Collections.frequency counts exact matches among the shown texts, so the file name must
        // be shown once, not twice.
        assertEquals(1, Collections.frequency(MailJobs.texts(mail.getWindow().getDecorView()), "minutes.txt"));
    }

    @Test
    public void imapSyncLeavesTheMailUnreadOnTheServer() throws Exception {
        String me = newUser();
        send(me, "Agenda", "agenda.txt", "items");
        HostActivity host = setUp(me, R.id.account_type_imap);
        // Seeing the subject on screen means the first sync has run.
        MailJobs.waitFor(host.getWindow().getDecorView(), "Agenda");
        Store imap = imap(me);
        // Counted on the server over IMAP, one unread mail means the sync did not mark it as seen.
        assertEquals(1, imap.getFolder("INBOX").getUnreadMessageCount());
        imap.close();
    }

    @Test
    public void imapMoveReachesTheServerAndStaysAfterARefresh() throws Exception {
        String me = newUser();
        send(me, "Minutes", "minutes.txt", "agreed");
        Store imap = imap(me);
        // Archive is created on the server before setup, so the account knows it as a target for
        // the move.
        imap.getFolder("Archive").create(Folder.HOLDS_MESSAGES);
        imap.close();
        HostActivity host = moveTo(setUp(me, R.id.account_type_imap), "Minutes", "Archive");
        serverHas(me, "Archive", "Minutes");
        goneAfterRefresh(host, me, "Minutes");
    }

    @Test
    public void imapDeleteGoesToTheServersTrashAndStaysAfterARefresh() throws Exception {
        String me = newUser();
        send(me, "Minutes", "minutes.txt", "agreed");
        // Delete asks for a confirmation, answered on the next line.
        HostActivity host = select(setUp(me, R.id.account_type_imap), "Minutes", R.id.delete);
        FolderManagementActivityTest.nameAndConfirm(null);
        // The deleted mail must land in the server's Trash folder.
        serverHas(me, "Trash", "Minutes");
        goneAfterRefresh(host, me, "Minutes");
    }

    @Test
    public void imapEmptiedTrashIsEmptiedOnTheServer() throws Exception {
        String me = newUser();
        send(me, "Minutes", "minutes.txt", "agreed");
        HostActivity host = select(setUp(me, R.id.account_type_imap), "Minutes", R.id.delete);
        FolderManagementActivityTest.nameAndConfirm(null);
        serverHas(me, "Trash", "Minutes");
        MailJobs.openDrawer(host);
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "Trash");
        MailJobs.waitFor(host.getWindow().getDecorView(), "Minutes");
        // The empty-folder button also asks for a confirmation, answered after the looper settles.
        host.findViewById(R.id.button_empty_folder).performClick();
        MailJobs.settle();
        FolderManagementActivityTest.nameAndConfirm(null);
        MailJobs.waitFor(() -> !MailListFragmentActionsTest.shown(host, "Minutes"));
        // With no subjects given, serverHas waits until the server's Trash holds no mail.
        serverHas(me, "Trash");
    }

    @Test
    public void imapMoveIntoAFolderThatHoldsMailsListsEachOnceAndActsOnTheRightOne() throws Exception {
        String me = newUser();
        send(me, "Train tickets", "tickets.txt", "seat 42");
        Store imap = imap(me);
        Folder receipts = imap.getFolder("Receipts");
        receipts.create(Folder.HOLDS_MESSAGES);
        // The held mail is appended on the server, so Receipts already holds one mail before the
        // move.
        MimeMessage held = new MimeMessage(mail());
        held.setSubject("Hardware store receipt");
        held.setText("nails");
        receipts.appendMessages(new Message[]{held});
        imap.close();
        HostActivity host = moveTo(setUp(me, R.id.account_type_imap), "Train tickets", "Receipts");
        // The list is compared in order: the held mail first, then the moved one.
        serverHas(me, "Receipts", "Hardware store receipt", "Train tickets");

        MailJobs.openDrawer(host);
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "More folders");
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "Receipts");
        View screen = host.getWindow().getDecorView();
        MailJobs.waitFor(screen, "Hardware store receipt");
        // After the move and the folder's sync, the moved mail must be listed exactly once in
        // Receipts.
        assertEquals(1, Collections.frequency(MailJobs.texts(screen), "Train tickets"));
        // Deleting the moved mail must leave the held one, so the action reached the right mail.
        select(host, "Train tickets", R.id.delete);
        FolderManagementActivityTest.nameAndConfirm(null);
        serverHas(me, "Trash", "Train tickets");
        assertEquals(List.of("Hardware store receipt"), subjects(me, "Receipts"));
    }

    @Test
    public void imapFolderTheServerRefusesIsReportedAndNotAdded() throws Exception {
        String me = newUser();
        HostActivity host = setUp(me, R.id.account_type_imap);
        MailJobs.openDrawer(host);
        host.findViewById(R.id.image_manage_folders).performClick();
        Activity manage = MailJobs.next(host);
        MailJobs.waitFor(manage.getWindow().getDecorView(), "Outbox");
        // The row count is kept so the check below shows no row was added.
        int rows = ((ListView) manage.findViewById(android.R.id.list)).getCount();
        MailJobs.tap(manage.getWindow().getDecorView(), "New folder");
        // The server refuses a folder with an empty name, and the cannot_create_folder toast is
        // then awaited.
        FolderManagementActivityTest.nameAndConfirm("");
        MailJobs.waitFor(() -> manage.getString(R.string.cannot_create_folder).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(rows, ((ListView) manage.findViewById(android.R.id.list)).getCount());
        // The server still lists only INBOX.
        assertEquals(List.of("INBOX"), folders(me));
    }

    @Test
    public void imapMailGoneFromTheDeviceAndTheServerIsReportedNotLoadedWhenOpened() throws Exception {
        String me = newUser();
        send(me, "Minutes", "minutes.txt", "agreed");
        HostActivity host = setUp(me, R.id.account_type_imap);
        MailJobs.waitFor(host.getWindow().getDecorView(), "Minutes");
        // All local INBOX messages are destroyed by their UIDs, so the device no longer holds the
        // mail.
        LocalStore.LocalFolder inbox = Preferences.getPreferences(host).getAccounts()[0].getLocalStore().getFolder("INBOX");
        inbox.destroyMessages(inbox.getMessagesUid().toArray(new String[0]));
        Store imap = imap(me);
        Folder folder = imap.getFolder("INBOX");
        folder.open(Folder.READ_WRITE);
        // Message number 1, the only one in INBOX, is flagged DELETED, and close(true) expunges
        // it, so the server loses it too.
        folder.setFlags(1, 1, new Flags(Flags.Flag.DELETED), true);
        folder.close(true);
        imap.close();
        MailJobs.tap(host.getWindow().getDecorView(), "Minutes");
        Activity mail = MailJobs.next(host);
        // The mail view still opens with the subject, but reports by toast that the body was not
        // loaded.
        MailJobs.waitFor(() -> shows(mail, "Minutes") && mail.getString(R.string.mail_view_body_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the mail in the list, selects it and takes the action. */
    private static HostActivity select(HostActivity host, String subject, int action) {
        // The long press needs the row on screen, so the subject is awaited first.
        MailJobs.waitFor(host.getWindow().getDecorView(), subject);
        MailListFragmentActionsTest.longPress(host, subject);
        MailListFragmentActionsTest.action(host, action);
        return host;
    }

    /** Moves the mail to the folder chosen in the move action's dialog. */
    private static HostActivity moveTo(HostActivity host, String subject, String folder) {
        // The move action shows the folder chooser as a child fragment of the mail list fragment,
        // found by its tag.
        DialogFragment chooser = (DialogFragment) MailListFragmentActionsTest.fragment(select(host, subject, R.id.move)).getChildFragmentManager().findFragmentByTag("ChooseFolderDialogFragment");
        // Tapping the folder's name in the chooser picks it as the target.
        MailJobs.tap(chooser.getDialog().getWindow().getDecorView(), folder);
        return host;
    }

    /** Waits until the server's folder holds just the mails of these subjects. */
    private static void serverHas(String email, String folder, String... subjects) {
        MailJobs.waitFor(() -> {
            try {
                // List.of(subjects) compares in order and in full, so extra or missing mails keep
                // the wait going; no subjects means an empty folder.
                return subjects(email, folder).equals(List.of(subjects));
            } catch (Exception notThereYet) {
                return false;
            }
        });
    }

    /** The server's inbox no longer has the mail, and the list leaves it out once a refresh brought a newer mail. */
    private static void goneAfterRefresh(HostActivity host, String email, String subject) throws Exception {
        // The server's INBOX must already be empty, with no wait.
        assertEquals(List.of(), subjects(email, "INBOX"));
        // A newer mail and a pull to refresh follow; once Newer shows, the refresh is done and the
        // old mail must not reappear.
        send(email, "Newer", "newer.txt", "news");
        MailJobs.pullToRefresh(host);
        MailJobs.waitFor(() -> MailListFragmentActionsTest.shown(host, "Newer"));
        assertFalse(MailListFragmentActionsTest.shown(host, subject));
    }

    /** The mail list shows the mail; it opens with its file, which is saved to the downloads. */
    static void openAndSave(HostActivity host, String subject, String fileName, String content) throws Exception {
        View screen = host.getWindow().getDecorView();
        MailJobs.waitFor(screen, subject);
        MailJobs.tap(screen, subject);
        Activity mail = MailJobs.next(host);
        MailJobs.waitFor(() -> shows(mail, fileName));
        MailJobs.tap(mail.getWindow().getDecorView(), fileName);
        // Granted just before the save, which writes to the public Downloads directory below.
        shadowOf(mail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mail.findViewById(R.id.laySaveLocally).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // The file's length is polled until it equals the content's length; for these ASCII texts,
        // characters and UTF-8 bytes count the same.
        MailJobs.waitFor(() -> saved.length() == content.length());
        assertEquals(content, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The mail screen is finished, so later steps start again from the host screen.
        mail.finish();
    }

    /** A mail written in compose and sent reaches the recipient's mailbox. */
    static void sendFromCompose(HostActivity host) throws Exception {
        String friend = newUser();
        Activity sent = MailComposeActivityTest.send(MailComposeActivityTest.compose(host, friend, "Hello friend", "How are you?"));
        MailJobs.waitFor(() -> MailJobs.texts(sent.getWindow().getDecorView()).contains(sent.getString(R.string.message_been_sent)));
        // The friend's INBOX must hold exactly this one mail.
        assertEquals(List.of("Hello friend"), subjects(friend, "INBOX"));
    }

    /** Whether the screen shows the text after the next frame. */
    static boolean shows(Activity activity, String text) {
        // 16 ms is one frame at 60 frames a second; the main looper runs what falls due in that
        // time before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return MailJobs.find(activity.getWindow().getDecorView(), text) != null;
    }

    /** A mail client's session; TLS from the sandbox's first provider (the JDK's own may not work once another test ran). */
    static Session mail() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // Passing null for key managers, trust managers and random source makes init use the
        // defaults of the highest-priority installed provider.
        tls.init(null, null, null);
        Properties properties = new Properties();
        // The factory is set for both smtps and imaps, so send and imap both use this context.
        properties.put("mail.smtps.ssl.socketFactory", tls.getSocketFactory());
        properties.put("mail.imaps.ssl.socketFactory", tls.getSocketFactory());
        return Session.getInstance(properties);
    }

    /** Registers a new user of the stand-in mail domain and answers its address. */
    static String newUser() throws Exception {
        // The server is started before each registration, so any helper can be the first in a test
        // to need it.
        StandInServer.start();
        String email = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@standin.test";
        // The user is registered with MailJobs.PASSWORD, the password every later login here uses.
        StandInServer.request("POST", "/mail/users", MailJobs.FORM, "username=" + email + "&password=" + MailJobs.PASSWORD);
        return email;
    }

    /** Sends a mail with a text file from a new user to the address over SMTP, as another mail client does. */
    static void send(String to, String subject, String fileName, String content) throws Exception {
        // A new user sends the mail, because the SMTP connection below logs in as the sender.
        String from = newUser();
        Session session = mail();
        MimeMessage mail = new MimeMessage(session);
        mail.setFrom(new InternetAddress(from));
        mail.setRecipients(Message.RecipientType.TO, to);
        mail.setSubject(subject);
        MimeBodyPart text = new MimeBodyPart();
        // The body part reads "Text of " plus the subject; the second part carries the file's
        // content under its name.
        text.setText("Text of " + subject);
        MimeBodyPart file = new MimeBodyPart();
        file.setText(content);
        file.setFileName(fileName);
        mail.setContent(new MimeMultipart(text, file));
        Transport smtp = session.getTransport("smtps");
        smtp.connect("smtp.standin.test", 465, from, MailJobs.PASSWORD);
        // sendMessage, unlike Transport.send, does not call saveChanges, so the headers are
        // updated here first.
        mail.saveChanges();
        smtp.sendMessage(mail, mail.getAllRecipients());
        smtp.close();
    }

    /** The user's mailbox over IMAP, as another mail client reads it. */
    static Store imap(String email) throws Exception {
        Store imap = mail().getStore("imaps");
        // The login uses the shared password; the caller must close the returned store.
        imap.connect("imap.standin.test", 993, email, MailJobs.PASSWORD);
        return imap;
    }

    /** The names of the user's folders. */
    static List<String> folders(String email) throws Exception {
        Store imap = imap(email);
        try {
            List<String> names = new ArrayList<>();
            // list("*") returns the folders at every level below the default folder, and
            // getFullName keeps each one's full path.
            for (Folder folder : imap.getDefaultFolder().list("*")) {
                names.add(folder.getFullName());
            }
            return names;
        } finally {
            // Closing in finally releases the connection even when listing fails.
            imap.close();
        }
    }

    /** The subjects in the user's folder. */
    static List<String> subjects(String email, String folderName) throws Exception {
        Store imap = imap(email);
        try {
            Folder folder = imap.getFolder(folderName);
            // The folder is opened read-only, so the check cannot change the mails.
            folder.open(Folder.READ_ONLY);
            List<String> subjects = new ArrayList<>();
            for (Message message : folder.getMessages()) {
                subjects.add(message.getSubject());
            }
            return subjects;
        } finally {
            imap.close();
        }
    }

    /**
     * Manual setup with a wrong password (refused by the settings check, no account), then with the right one; answers
     * the host screen.
     */
    static HostActivity setUp(String email, int accountType) throws Exception {
        // The first attempt uses the password "wrong", which the settings check must refuse.
        Activity check = manualSetup(email, "wrong", accountType);
        View progress = check.findViewById(R.id.account_setup_check_progress);
        // The check is over once its progress view is GONE.
        MailJobs.waitFor(() -> progress.getVisibility() == View.GONE);
        String failure = ((TextView) check.findViewById(R.id.account_setup_check_message)).getText().toString();
        // core_setup_failed_fmt formatted with an empty argument gives the message's fixed start,
        // which the shown failure must begin with.
        assertTrue(failure, failure.startsWith(check.getString(R.string.core_setup_failed_fmt, "")));
        assertEquals(0, Preferences.getPreferences(check).getAccounts().length);

        // With the right password the check passes and starts the account names screen, which done
        // then confirms.
        Activity names = next(manualSetup(email, MailJobs.PASSWORD, accountType));
        names.findViewById(R.id.done).performClick();
        // The cast fails unless the next activity is a HostActivity.
        HostActivity host = (HostActivity) next(names);
        assertEquals(email, Preferences.getPreferences(host).getAccounts()[0].getEmail());
        return host;
    }

    /** From the start: types the address and password, taps "Manual setup" and the account type; answers the check screen. */
    private static Activity manualSetup(String email, String password, int accountType) throws Exception {
        Activity login = MailJobs.launch();
        ((EditText) login.findViewById(R.id.emailText)).setText(email);
        ((EditText) login.findViewById(R.id.passwdText)).setText(password);
        login.findViewById(R.id.manualSetupButton).performClick();
        Activity type = MailJobs.next(login);
        // accountType is the view id of the choice on the type screen, R.id.account_type_pop or
        // R.id.account_type_imap.
        type.findViewById(accountType).performClick();
        return MailJobs.next(type);
    }

    /** Waits until the activity starts the next one and starts that. */
    private static Activity next(Activity from) {
        // The check runs before the next screen starts, so this polls peekNextStartedActivity,
        // which leaves the intent in place for MailJobs.next.
        MailJobs.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return MailJobs.next(from);
    }
}
