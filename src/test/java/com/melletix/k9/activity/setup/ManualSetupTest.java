package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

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

    private static final Session MAIL = Session.getInstance(new Properties());

    @Test
    public void pop3Account() throws Exception {
        String me = newUser();
        send(me, "Report", "report.txt", "quarterly numbers");
        HostActivity host = setUp(me, R.id.account_type_pop);
        MailJobs.waitFor(host.getWindow().getDecorView(), "Report");
    }

    /** Registers a new user of the stand-in mail domain and answers its address. */
    static String newUser() throws Exception {
        StandInServer.start();
        String email = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@standin.test";
        StandInServer.request("POST", "/mail/users", MailJobs.FORM, "username=" + email + "&password=" + MailJobs.PASSWORD);
        return email;
    }

    /** Sends a mail with a text file from a new user to the address over SMTP, as another mail client does. */
    static void send(String to, String subject, String fileName, String content) throws Exception {
        String from = newUser();
        MimeMessage mail = new MimeMessage(MAIL);
        mail.setFrom(new InternetAddress(from));
        mail.setRecipients(Message.RecipientType.TO, to);
        mail.setSubject(subject);
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Text of " + subject);
        MimeBodyPart file = new MimeBodyPart();
        file.setText(content);
        file.setFileName(fileName);
        mail.setContent(new MimeMultipart(text, file));
        Transport smtp = MAIL.getTransport("smtps");
        smtp.connect("smtp.standin.test", 465, from, MailJobs.PASSWORD);
        mail.saveChanges();
        smtp.sendMessage(mail, mail.getAllRecipients());
        smtp.close();
    }

    /** The subjects in the user's folder, read over IMAP. */
    static List<String> subjects(String email, String folderName) throws Exception {
        Store imap = MAIL.getStore("imaps");
        imap.connect("imap.standin.test", 993, email, MailJobs.PASSWORD);
        try {
            Folder folder = imap.getFolder(folderName);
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
        Activity check = manualSetup(email, "wrong", accountType);
        View progress = check.findViewById(R.id.account_setup_check_progress);
        MailJobs.waitFor(() -> progress.getVisibility() == View.GONE);
        String failure = ((TextView) check.findViewById(R.id.account_setup_check_message)).getText().toString();
        assertTrue(failure, failure.startsWith(check.getString(R.string.core_setup_failed_fmt, "")));
        assertEquals(0, Preferences.getPreferences(check).getAccounts().length);

        Activity names = next(manualSetup(email, MailJobs.PASSWORD, accountType));
        names.findViewById(R.id.done).performClick();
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
        type.findViewById(accountType).performClick();
        return MailJobs.next(type);
    }

    /** Waits until the activity starts the next one and starts that. */
    private static Activity next(Activity from) {
        MailJobs.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return MailJobs.next(from);
    }
}
