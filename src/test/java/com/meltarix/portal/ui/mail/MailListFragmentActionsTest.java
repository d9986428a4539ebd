/*
 * Drives actions on mails of the inbox list and checks their effect on the server. The static
 * helpers find the list, a row and the fragment, and imitate a long press, an action bar tap and a
 * finger swipe, settling after each. serverShows polls a ServerMailbox until the mail sits in the
 * expected folder with the named attribute set, so every test ends by waiting on server state
 * rather than on the screen alone.
 */
package com.meltarix.portal.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.time.Duration;

/** The actions a person takes on mails of the list: select (long press) and use the action bar, swipe, undo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailListFragmentActionsTest {

    @Test
    public void markReadInTheListThenFlagAndSpamInTheMailView() throws Exception {
        String me = MailJobs.newUser();
        new ServerMailbox(MailJobs.newUser()).send(me, "Alpha", "Two files", "a.txt", "one", "b.txt", "two");
        HostActivity host = inbox(me, "Alpha");

        // The long press starts the selection mode whose action bar the action helper requires.
        longPress(host, "Alpha");
        action(host, R.id.toggle_read);
        serverShows(me, "INBOX", "Alpha", "read");
        // Deselecting all before the tap so the list leaves selection mode.
        action(host, R.id.deselect_all);

        MailJobs.tap(list(host), "Alpha");
        Activity view = MailJobs.next(host);
        // Starring in the mail view must reach the server as the flagged attribute.
        view.findViewById(R.id.mail_view_star).performClick();
        serverShows(me, "INBOX", "Alpha", "flagged");
        // clickMenuItem runs the menu item directly; the mail must then be in SPAM with spam set.
        shadowOf(view).clickMenuItem(R.id.mark_as_spam);
        serverShows(me, "SPAM", "Alpha", "spam");
    }

    @Test
    public void spamAndBackToTheInbox() throws Exception {
        String me = MailJobs.newUser();
        MailJobs.deliver(me, "Cheap pills");
        HostActivity host = inbox(me, "Cheap pills");

        longPress(host, "Cheap pills");
        action(host, R.id.mark_as_spam);
        serverShows(me, "SPAM", "Cheap pills", "spam");

        MailJobs.openDrawer(host);
        // The drawer entry labelled Spam switches the host's list to that folder.
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "Spam");
        MailJobs.waitFor(() -> shown(host, "Cheap pills"));
        longPress(host, "Cheap pills");
        action(host, R.id.mark_as_not_spam);
        // Passing null checks only that the mail is back in INBOX, not any attribute.
        serverShows(me, "INBOX", "Cheap pills", null);
    }

    @Test
    public void moveToAFolderOfTheUser() throws Exception {
        String me = MailJobs.newUser();
        // A user-defined folder named Projects is created on the server by a form POST before
        // login, so the chooser can list it.
        MailJobs.mailbox(me, "POST", "Folder", MailJobs.FORM, "folder.attribute.folderName=Projects&folder.attribute.folderType=USER_DEFINED");
        MailJobs.deliver(me, "Plan");
        HostActivity host = inbox(me, "Plan");

        longPress(host, "Plan");
        action(host, R.id.move);
        // The chooser is a child fragment of the mail list, looked up by its tag.
        DialogFragment chooser = (DialogFragment) fragment(host).getChildFragmentManager().findFragmentByTag("ChooseFolderDialogFragment");
        MailJobs.tap(chooser.getDialog().getWindow().getDecorView(), "Projects");

        // A user folder is matched by its name rather than by a type.
        serverShows(me, "Projects", "Plan", null);
        // The moved mail must also leave the inbox list.
        MailJobs.waitFor(() -> !shown(host, "Plan"));
    }

    @Test
    public void swipeToDeleteCanBeUndoneAndElseGoesToTheTrash() throws Exception {
        String me = MailJobs.newUser();
        MailJobs.deliver(me, "Old news");
        HostActivity host = inbox(me, "Old news");
        // The swipe schedules the final delete through AlarmManager, which the test inspects
        // through its shadow.
        AlarmManager alarms = (AlarmManager) host.getSystemService(Context.ALARM_SERVICE);

        swipe(host, "Old news");
        // The row leaves the list as soon as it is swiped.
        MailJobs.waitFor(() -> !shown(host, "Old news"));
        MailJobs.tap(host.getWindow().getDecorView(), "Undo");
        MailJobs.waitFor(() -> shown(host, "Old news"));
        // Undo must also cancel the scheduled delete alarm.
        assertNull(pendingDelete(alarms));

        swipe(host, "Old news");
        // Firing the alarm runs the delete at once instead of waiting out the undo time.
        shadowOf(alarms).fireAlarm(pendingDelete(alarms));
        MailJobs.settle();
        serverShows(me, "TRASH", "Old news", null);
        // The inbox must then be empty on the server, not only in the list.
        assertEquals(0, new ServerMailbox(me).mails("INBOX").size());
    }

    /** Logs in and waits until the inbox list shows the mail. */
    static HostActivity inbox(String email, String subject) throws IOException {
        HostActivity host = MailJobs.logIn(email);
        MailJobs.waitFor(() -> shown(host, subject));
        return host;
    }

    /** Whether the list shows a row with the text, after the frame that lays out its latest data. */
    public static boolean shown(HostActivity host, String text) {
        // One 16 ms frame of the main looper lets the list lay out its latest data before the
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return MailJobs.find(list(host), text) != null;
    }

    public static MailListFragment fragment(HostActivity host) {
        // Returns the first MailListFragment among the activity's fragments and fails the test if
        // none is attached.
        for (android.support.v4.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailListFragment) {
                return (MailListFragment) f;
            }
        }
        throw new AssertionError("no mail list");
    }

    static ListView list(HostActivity host) {
        return (ListView) host.findViewById(R.id.mail_list_view);
    }

    /** The list's row (direct child) that shows the text. */
    public static View row(ListView list, String text) {
        // Walks up from the matching text view until its parent is the list; if the text is not on
        // screen, find yields null and this throws a NullPointerException.
        View view = MailJobs.find(list, text);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A long press on the row: the list hands it to its item long click listener. */
    public static void longPress(HostActivity host, String subject) {
        ListView list = list(host);
        View row = row(list, subject);
        int position = list.getPositionForView(row);
        // Calling the listener with the row's adapter position and id does what the list does on a
        // real long press, without timed touch events.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        MailJobs.settle();
    }

    /** Taps the action of the selection's action bar, which must be shown and offer it. */
    public static void action(Activity host, int id) {
        ActionMenuView actions = (ActionMenuView) host.findViewById(R.id.amvMenu);
        // Asserting visibility first makes a missing selection mode fail here instead of the
        // action silently doing nothing.
        assertTrue(actions.isShown());
        assertTrue(actions.getMenu().findItem(id).isVisible());
        actions.getMenu().performIdentifierAction(id, 0);
        MailJobs.settle();
    }

    /** Swipes the row towards the start edge with a finger, far enough to dismiss it. */
    static void swipe(HostActivity host, String subject) {
        ListView list = list(host);
        View row = row(list, subject);
        // All touches run along the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        // From 90% through 70% to 10% of the width, a move of 80% of the list towards the left
        // edge; on a 1000 px list the finger goes 900, 700, 100.
        float[] xs = {list.getWidth() * 0.9f, list.getWidth() * 0.7f, list.getWidth() * 0.1f};
        // The events share one down time and are 10 ms apart, so the gesture reads as a fast
        // swipe.
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        // ACTION_UP at the final position ends the gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_UP, xs[2], y, 0));
        MailJobs.settle();
    }

    /** The alarm the app set to delete swiped mails once the undo time is over (command 38), or null. */
    static ShadowAlarmManager.ScheduledAlarm pendingDelete(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms with a PendingIntent are considered; a saved intent without the COMMAND
            // extra reads as 0 and never matches.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("COMMAND", 0) == 38) {
                return alarm;
            }
        }
        return null;
    }

    /** Waits until the server has the mail in that folder (type or user folder name), with the attribute set if one is named. */
    public static void serverShows(String email, String folder, String subject, String attribute) throws IOException {
        // The mailbox is created once and queried anew on each poll.
        ServerMailbox mailbox = new ServerMailbox(email);
        MailJobs.waitFor(() -> {
            try {
                JsonNode mail = mailbox.mail(folder, subject);
                // With attribute null any mail found passes; otherwise the attribute must be true,
                // and a missing one reads as false.
                return mail != null && (attribute == null || mail.path("attribute").path(attribute).asBoolean());
            } catch (IOException e) {
                // IOException can't leave the lambda, so it is rethrown as an assertion failure.
                throw new AssertionError(e);
            }
        });
    }
}
