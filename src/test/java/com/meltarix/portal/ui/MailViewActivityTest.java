package com.meltarix.portal.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailViewActivityTest {

    @Test
    public void aMailOpensWithItsBodyAndTurnsReadOnTheServer() throws Exception {
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Lunch");
        HostActivity host = MailJobs.logIn(email);
        View screen = host.getWindow().getDecorView();
        MailJobs.waitFor(screen, "Lunch");
        MailJobs.tap(screen, "Lunch");
        Activity view = MailJobs.next(host);
        WebView body = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        MailJobs.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Text of Lunch"));
        MailJobs.waitFor(() -> read(email));
    }

    private static boolean read(String email) {
        try {
            return StandInServer.JSON.readTree(MailJobs.mailbox(email, "GET", "Folder/1/Mail", null, null)).path("mail").path(0)
                    .path("attribute").path("read").asBoolean();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
