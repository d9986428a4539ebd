/*
 * Robolectric tests for ForceUpdateController against update rules that StandInServer serves at
 * /forceupdate/mail, each rule covering a from-to range of version codes. The check helper runs a
 * controller for one version code and asserts the update type that ForceUpdateStorage then holds
 * for that version. It also builds the ForceUpdateActivity from the next started intent so its
 * views can be inspected. The second test shows that a stored hard update still starts the
 * activity when a later download finds nothing.
 */
package com.meltarix.portal.android.lib.forceupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltarix.portal.android.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the controller for a version, checks what it stored and shows the activity it started. */
    private ForceUpdateActivity check(int versionCode, String expectedType) {
        // The URL comes from the forceUpdateUrl resource, and the outcome is read back from
        // storage by the same version code, not from the controller.
        new ForceUpdateController(app, app.getString(R.string.forceUpdateUrl), versionCode, 0, 0).check(true);
        assertEquals(expectedType, new ForceUpdateStorage(app).getForceUpdateResponse(versionCode).getUpdate().getType());
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call to
        // check consumes the one activity start it caused.
        Intent shown = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ForceUpdateActivity.class, shown).setup().get();
    }

    @Test
    public void storesTheMatchingUpdateAndShowsIt() throws Exception {
        StandInServer.request("PUT", "/forceupdate/mail", "application/json",
                "[{\"from\":1,\"to\":9,\"update\":{\"type\":\"soft\",\"title\":\"New version\",\"text\":\"Please update\"}},"
                        + "{\"from\":10,\"to\":19,\"update\":{\"type\":\"hard\",\"text\":\"Update required\"}}]");

        // Version 5 falls in the 1 to 9 rule and is soft; version 12 further down falls in the 10
        // to 19 rule and is hard.
        ForceUpdateActivity soft = check(5, "soft");
        assertEquals("Please update", ((TextView) soft.findViewById(R.id.updateText)).getText().toString());
        // A soft update keeps the Later button, while the hard one below hides both Later and
        // Cancel.
        assertEquals(View.VISIBLE, soft.findViewById(R.id.buttonLater).getVisibility());

        ForceUpdateActivity hard = check(12, "hard");
        assertEquals("Update required", ((TextView) hard.findViewById(R.id.updateText)).getText().toString());
        assertEquals(View.GONE, hard.findViewById(R.id.buttonLater).getVisibility());
        assertEquals(View.GONE, hard.findViewById(R.id.buttonCancel).getVisibility());
    }

    @Test
    public void aFailedDownloadKeepsTheStoredHardUpdate() throws Exception {
        StandInServer.request("PUT", "/forceupdate/mail", "application/json",
                "[{\"from\":10,\"to\":19,\"update\":{\"type\":\"hard\",\"text\":\"Update required\"}}]");
        // Stores the hard update for version 12 and consumes its activity start, so the assertion
        // at the end can only see a start from the failing run.
        check(12, "hard");

        String url = app.getString(R.string.forceUpdateUrl);
        // the server holds no config under this name and answers 404
        new ForceUpdateController(app, url.substring(0, url.lastIndexOf('/')) + "/missing", 12, 0, 0).check(true);
        // An activity is still started, which can only come from the hard update stored by the
        // earlier check.
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }
}
