/*
 * Robolectric tests that drive the mail search screen from end to end. The helper search delivers
 * mails of the given subjects to a user, logs in and waits for the list, opens the search screen
 * from the list's search action, and puts the query into its search view. Both tests then poll
 * shows, which advances the main looper by 300 ms before it looks for a text among the window's
 * views, so results that appear only after the search delay are still found. The second test ticks
 * two results, deletes them from the selection bar and then asks
 * MailListFragmentActionsTest.serverShows about the TRASH folder for each subject.
 */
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
import com.meltarix.portal.ui.mail.MailListFragmentActionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class SearchMailActivityTest {

    @Test
    public void searchShowsTheMatchingMailsOfTheList() throws Exception {
        SearchMailActivity search = search(MailJobs.newUser(), "invoice", "Invoice March", "Party invite");

        MailJobs.waitFor(() -> shows(search, "Invoice March"));
        // This is checked only once the match is visible, so it looks at a list that already holds
        // the search's results rather than one that has not loaded yet.
        assertTrue(!shows(search, "Party invite"));
    }

    @Test
    public void twoTickedResultsAreDeletedFromTheSelectionBar() throws Exception {
        String me = MailJobs.newUser();
        SearchMailActivity search = search(me, "harbour", "Harbour fees", "Harbour party");
        MailJobs.waitFor(() -> shows(search, "Harbour fees") && shows(search, "Harbour party"));
        // Each row's own selection checkbox is clicked, so both results are ticked before the
        // delete action is taken.
        for (String subject : new String[]{"Harbour fees", "Harbour party"}) {
            MailListFragmentActionsTest.row(search.listView, subject).findViewById(R.id.checkbox_selection).performClick();
        }
        MailListFragmentActionsTest.action(search, R.id.delete);
        FolderManagementActivityTest.nameAndConfirm(null);

        MailListFragmentActionsTest.serverShows(me, "TRASH", "Harbour fees", null);
        MailListFragmentActionsTest.serverShows(me, "TRASH", "Harbour party", null);
    }

    /** Logs in a user who got mails of these subjects, opens the search from the list and searches for the query. */
    private static SearchMailActivity search(String me, String query, String... subjects) throws Exception {
        MailJobs.deliver(me, subjects);
        HostActivity host = MailJobs.logIn(me);
        // The last delivered subject serves as the sign that the list has loaded; subjects must
        // not be empty, or the index is -1 and the access throws.
        MailJobs.waitFor(() -> shows(host, subjects[subjects.length - 1]));
        host.findViewById(R.id.action_search).performClick();
        // The click starts the search screen, and MailJobs.next hands back that started activity.
        SearchMailActivity search = (SearchMailActivity) MailJobs.next(host);
        // The system gives the shown window focus; the screen animates its selection bar in only after that.
        Shadow.<ShadowViewRootImpl>extract(search.getWindow().getDecorView().getParent()).callWindowFocusChanged(true);
        // Passing false sets the text without submitting it, so the results come from the screen
        // reacting to the changed query.
        search.searchView.setQuery(query, false);
        return search;
    }

    /** Whether the screen shows the text once the search delay and the next frame have passed. */
    static boolean shows(Activity activity, String text) {
        // Each call moves the paused main looper 300 ms further on and runs any work due by then,
        // so repeated polling keeps advancing the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View root = activity.getWindow().getDecorView();
        return MailJobs.find(root, text) != null;
    }
}
