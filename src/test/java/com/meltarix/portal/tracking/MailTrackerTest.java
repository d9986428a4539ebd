package com.meltarix.portal.tracking;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.android.lib.tracking.TrackerCommon;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailTrackerTest {

    @Test
    public void theMailListAndAnOpenedMailReachTheTrackingSink() throws Exception {
        String email = MailJobs.newUser();
        // A marker URI unique per run; its position in the sink's log separates this run's hits
        // from earlier ones.
        String before = "/track/test?start=" + System.nanoTime();
        StandInServer.request("GET", before, null, null);
        MailJobs.deliver(email, "Tickets");
        HostActivity host = MailJobs.logIn(email);
        View screen = host.getWindow().getDecorView();
        MailJobs.waitFor(screen, "Tickets");
        // The tracker's worker sends a batch, then sleeps 120 s: a new worker sends what is queued when the next pixel comes.
        TrackerCommon.clearWorkerThread();
        MailJobs.tap(screen, "Tickets");
        MailJobs.next(host);

        // Polls the sink until the mail detail hit on the trop endpoint appears, then checks the
        // other three hits once with plain assertions.
        MailJobs.waitFor(() -> tracked(before).stream().anyMatch(uri -> uri.startsWith("/track/trop?section=android/mail/pi/maildetail&")));
        List<String> uris = tracked(before);
        // The list's string form is the failure message, so a failing run shows every URI
        // received.
        assertTrue(uris.toString(), uris.stream().anyMatch(uri -> uri.startsWith("/track/brain?pixel=pi.maillist&")
                && uri.endsWith("&labels=src%3Dmaillist")));
        assertTrue(uris.stream().anyMatch(uri -> uri.startsWith("/track/trop?section=android/mail/pi/maillist&")));
        assertTrue(uris.stream().anyMatch(uri -> uri.startsWith("/track/brain?pixel=pi.maildetail&")));
    }

    /** The URIs the tracking sink received after the given one. */
    private static List<String> tracked(String from) {
        try {
            List<String> uris = new ArrayList<>();
            for (JsonNode hit : StandInServer.JSON.readTree(StandInServer.request("GET", "/tracklog", null, null))) {
                uris.add(hit.path("uri").asText());
            }
            // If the marker is missing, indexOf gives -1, so the sublist starts at 0 and the whole
            // log is returned.
            return uris.subList(uris.indexOf(from) + 1, uris.size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
