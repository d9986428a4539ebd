package com.meltarix.portal.k9ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class SearchMailActivityTest {

    @Test
    public void searchShowsTheMatchingMailsOfTheList() throws Exception {
        String me = MailJobs.newUser();
        MailJobs.deliver(me, "Invoice March", "Party invite");
        HostActivity host = MailJobs.logIn(me);
        MailJobs.waitFor(() -> shows(host, "Party invite"));

        host.findViewById(R.id.action_search).performClick();
        SearchMailActivity search = (SearchMailActivity) MailJobs.next(host);
        search.searchView.setQuery("invoice", false);

        MailJobs.waitFor(() -> shows(search, "Invoice March"));
        assertTrue(!shows(search, "Party invite"));
    }

    /** Whether the screen shows the text once the search delay and the next frame have passed. */
    static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View root = activity.getWindow().getDecorView();
        return MailJobs.find(root, text) != null;
    }
}
