package com.meltarix.portal.pcl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.pcl.controller.PCLSQLiteDatabase;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class PCLDialogFragmentTest {

    @Test
    public void dialogLayersRecordTheActionTakenAndTheCloseOfTheNext() throws Exception {
        String first = "pcl-" + System.nanoTime();
        // The second id is built from the first, so both stay unique per run; its layer also
        // starts a day later, and the test expects the first layer's dialog first.
        String second = first + "-next";
        StandInServer.start();
        StandInServer.request("PUT", "/pcl/", "application/json", "[" + layer(first, "2020-01-01", "Try cloud folders") + ","
                + layer(second, "2020-01-02", "Protect your account") + "]");
        try {
            MailJobs.logIn(MailJobs.newUser());
            // userAction returns null until a row exists, so this waits until the second layer is
            // stored.
            MailJobs.waitFor(() -> userAction(second) != null);

            AlertDialog dialog = dialog((HostActivity) MailJobs.launch(), "Try cloud folders"); // the next start of the app
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MailJobs.settle();
            // The positive button starts an ACTION_VIEW activity on the layer's action URL, read
            // here from Robolectric's record of started activities.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://localhost/cloud", opened.getDataString());
            assertFalse(dialog.isShowing());
            assertEquals("action", userAction(first));

            // A second launch shows the next stored layer; pressing its negative button must
            // record "close".
            dialog((HostActivity) MailJobs.launch(), "Protect your account").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            MailJobs.settle();
            assertEquals("close", userAction(second));
        } finally {
            StandInServer.request("PUT", "/pcl/", "application/json", "[]");
        }
    }

    private static String layer(String id, String validFrom, String headline) {
        // Builds one dialog layer as JSON. validFrom takes a bare date, to which a midnight UTC
        // time is appended, and every layer shares the same action URL and end date.
        return "{\"id\":\"" + id + "\",\"type\":\"dialog\",\"action\":\"https://localhost/cloud\","
                + "\"validFrom\":\"" + validFrom + "T00:00:00.000+0000\",\"validUntil\":\"2099-12-31T00:00:00.000+0000\","
                + "\"content\":[{\"headline\":\"" + headline + "\",\"text\":\"Just a moment.\",\"actionText\":\"Go\"}]}";
    }

    /** The dialog layer the host shows, which must show the headline. */
    private static AlertDialog dialog(HostActivity host, String headline) {
        // The dialog fragment is looked up by its tag, and its dialog is cast to AlertDialog so
        // its buttons can be pressed.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("PCLDialogFragment")).getDialog();
        assertTrue(MailJobs.texts(dialog.getWindow().getDecorView()).contains(headline));
        return dialog;
    }

    /** The user action recorded for the stored layer ("" before one, null when not stored); a recorded layer was shown. */
    private static String userAction(String id) {
        try (Cursor row = new PCLSQLiteDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("pcl", new String[]{"userAction", "shownAt"}, "_id = ?", new String[]{id}, null, null, null)) {
            if (!row.moveToFirst()) {
                return null;
            }
            // For a row whose userAction is null this passes whatever shownAt holds; for a row
            // with an action, shownAt must be above zero.
            assertTrue(row.isNull(0) || row.getLong(1) > 0);
            // Because of the empty string, the waitFor in the test succeeds as soon as the row
            // exists, before any action is taken.
            return row.isNull(0) ? "" : row.getString(0);
        }
    }
}
