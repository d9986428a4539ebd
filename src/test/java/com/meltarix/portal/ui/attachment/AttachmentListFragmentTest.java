/*
 * Exercises the attachment list inside the mail view for a mail with three text attachments.
 * openMailWithThreeAttachments sends and opens the mail and returns its controller, so one test
 * can recreate the activity. viewer picks up the intent a tap started, and read opens that
 * intent's content uri to compare the file's text. shows advances the main looper by one frame
 * before searching, and every wait on screen text here goes through it.
 */
package com.meltarix.portal.ui.attachment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.MailViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AttachmentListFragmentTest {

    @Test
    public void threeReceivedAttachmentsAreListedInTheMailsOrderAndTheFirstOpensInAViewer() throws Exception {
        Activity mail = openMailWithThreeAttachments().get();
        // The collected texts can include other labels of the rows, so retainAll keeps only the
        // three names, in the order they appear in the list.
        List<String> names = MailJobs.texts(mail.findViewById(R.id.attachment_list));
        names.retainAll(List.of("report.txt", "notes.txt", "sums.csv"));
        assertEquals("listed in the mail's order", List.of("report.txt", "notes.txt", "sums.csv"), names);

        // The first tap selects the attachment and the second, on the selected one, opens it in a
        // viewer.
        MailJobs.tap(mail.getWindow().getDecorView(), "report.txt");
        MailJobs.tap(mail.getWindow().getDecorView(), "report.txt");

        // The started intent must be a VIEW of text/plain whose uri yields the file's content.
        Intent viewer = viewer(mail);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertEquals("quarterly numbers", read(mail, viewer));
    }

    @Test
    public void aRotatedMailViewKeepsTheSecondAttachmentSelected() throws Exception {
        ActivityController<MailViewActivity> mail = openMailWithThreeAttachments();
        // This single tap only selects notes.txt; the opening tap comes after the rotation.
        MailJobs.tap(mail.get().getWindow().getDecorView(), "notes.txt");
        // Rotating recreates the mail view from its saved state; a tap on the selected attachment opens it.
        Activity rotated = mail.recreate().get();
        // The recreated view loads again, so the test waits for the name before tapping.
        MailJobs.waitFor(() -> shows(rotated, "notes.txt"));
        MailJobs.tap(rotated.getWindow().getDecorView(), "notes.txt");
        // Reading my notes rather than quarterly numbers shows that the selection of the second
        // attachment survived the recreation.
        assertEquals("my notes", read(rotated, viewer(rotated)));
    }

    /** Logs in a user who got a mail with three attachments, opens it and answers the mail view once it lists them. */
    private static ActivityController<MailViewActivity> openMailWithThreeAttachments() throws Exception {
        String me = MailJobs.newUser();
        // Attachments are given as name and content pairs, in the order the list test expects.
        new ServerMailbox(MailJobs.newUser()).send(me, "Report", "See the numbers.", "report.txt", "quarterly numbers",
                "notes.txt", "my notes", "sums.csv", "1,2");
        HostActivity host = MailJobs.logIn(me);
        MailJobs.waitFor(() -> shows(host, "Report"));
        MailJobs.tap(host.getWindow().getDecorView(), "Report");
        // Building from the host's next started intent gives a controller that can recreate the
        // activity later.
        ActivityController<MailViewActivity> mail = Robolectric.buildActivity(MailViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // sums.csv is the last attachment, so waiting for it waits for the whole list.
        MailJobs.waitFor(() -> shows(mail.get(), "sums.csv"));
        return mail;
    }

    /** The viewer the activity started. */
    private static Intent viewer(Activity activity) {
        // peek leaves the intent queued; getNextStartedActivity then removes and returns it.
        MailJobs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the viewer reads from the file behind its uri (closing the descriptor itself needs java.io opened to Robolectric). */
    private static String read(Activity activity, Intent viewer) throws Exception {
        // Opened read-only through the activity's content resolver, the way a viewer app reads the
        // uri.
        ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(viewer.getData(), "r");
        try (InputStream in = new FileInputStream(file.getFileDescriptor())) {
            // readAllBytes reads the whole file, which is decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Whether the screen shows the text after the next frame. */
    static boolean shows(Activity activity, String text) {
        // Idling 16 ms, about one frame at 60 Hz, runs due posted work and layout before the
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return MailJobs.find(activity.getWindow().getDecorView(), text) != null;
    }
}
