package com.meltarix.portal.ui.attachment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AttachmentListFragmentTest {

    @Test
    public void firstOfTwoReceivedAttachmentsIsDownloadedAndOpenedInAViewer() throws Exception {
        String me = MailJobs.newUser();
        new ServerMailbox(MailJobs.newUser()).send(me, "Report", "See the numbers.", "report.txt", "quarterly numbers",
                "notes.txt", "my notes");
        HostActivity host = MailJobs.logIn(me);
        MailJobs.waitFor(() -> shows(host, "Report"));
        MailJobs.tap(host.getWindow().getDecorView(), "Report");
        Activity mail = MailJobs.next(host);
        MailJobs.waitFor(() -> shows(mail, "report.txt"));

        MailJobs.tap(mail.getWindow().getDecorView(), "report.txt");
        MailJobs.tap(mail.getWindow().getDecorView(), "report.txt");

        MailJobs.waitFor(() -> shadowOf(mail).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The viewer reads the file behind the uri (closing the descriptor itself needs java.io opened to Robolectric).
        ParcelFileDescriptor file = mail.getContentResolver().openFileDescriptor(viewer.getData(), "r");
        try (InputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertEquals("quarterly numbers", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Whether the screen shows the text after the next frame. */
    static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return MailJobs.find(activity.getWindow().getDecorView(), text) != null;
    }
}
