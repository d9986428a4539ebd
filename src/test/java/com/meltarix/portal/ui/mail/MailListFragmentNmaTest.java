/*
 * Checks that swiping a native message ad out of the inbox marks the stored ad as deleted and
 * read, and calls the ad's delete tracking URL. The test turns the ad feature on through a forced
 * config and books one campaign on the StandInServer. It logs a fresh user in with one ordinary
 * mail, swipes the ad, fires the pending delete alarm, then polls the server's tracking log and
 * reads the ad database. The campaign list is emptied before and after each test, so only this
 * test's ad can appear.
 */
package com.meltarix.portal.ui.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.melletix.k9.Preferences;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.ads.nma.NativeMessageAdsDatabase;
import com.meltarix.portal.android.lib.tracking.TrackerCommon;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.ui.HostActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailListFragmentNmaTest {

    /** Campaigns booked by other tests would share the inbox (the stand-in keeps them for the JVM). */
    @Before
    @After
    public void withdrawCampaigns() throws IOException {
        // The server is started before the DELETE so that the request has a running server to
        // reach, even in the first test of a run.
        StandInServer.start();
        StandInServer.request("DELETE", "/ads/campaigns", null, null);
    }

    @Test
    public void aSwipedNativeAdIsMarkedDeletedAndItsDeleteTrackingIsCalled() throws Exception {
        // Enables ads in the message list by feeding the config handler a config as if it had been
        // received.
        new ConfigHandler(RuntimeEnvironment.getApplication(), "").forceUpdateConfigReceived(new JSONObject("{\"nma.messagelist.enabled\":true}"));
        // The nanoTime suffixes make the subject and the tracking path unique, so a tracking log
        // entry or a stored ad left by another test cannot satisfy the checks below.
        String subject = "Swipe me " + System.nanoTime();
        String tracking = "/track/nma-delete-" + System.nanoTime();
        // Books an ad at position 1 whose trackingDelete is an absolute URL on the StandInServer,
        // so the app's call shows up in the server's /tracklog.
        StandInServer.request("POST", "/ads/campaigns", "application/json", "{\"targeting\":{\"site\":\"standin\",\"vers\":\"nma2\"},"
                + "\"html\":\"<p>Ad</p>\",\"nma\":{\"subject\":\"" + subject + "\",\"position\":1,\"trackingDelete\":\"" + StandInServer.BASE + tracking + "\"}}");
        // One ordinary mail is delivered, so the inbox holds more than the ad and the last
        // assertion can check that this mail stays.
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Hello");
        HostActivity host = MailListFragmentActionsTest.inbox(email, subject);
        AlarmManager alarms = (AlarmManager) host.getSystemService(Context.ALARM_SERVICE);

        // The row vanishes from the list first; the delete itself is scheduled as an alarm.
        MailListFragmentActionsTest.swipe(host, subject);
        MailJobs.waitFor(() -> !MailListFragmentActionsTest.shown(host, subject));
        TrackerCommon.clearWorkerThread(); // a worker of earlier tracking sleeps 2 minutes between batches: the delete's URI gets a new one
        // Fires the pending delete alarm directly instead of letting the alarm clock run, then
        // lets the background work it starts settle.
        shadowOf(alarms).fireAlarm(MailListFragmentActionsTest.pendingDelete(alarms));
        MailJobs.settle();

        MailJobs.waitFor(() -> tracked(tracking));
        String uuid = Preferences.getPreferences(host).getAccounts()[0].getUuid();
        NativeMessageAdResponse stored = null;
        // Keeps the last stored ad whose subject matches; if none matches, stored stays null and
        // the assertion below throws a NullPointerException.
        for (NativeMessageAdResponse nma : NativeMessageAdsDatabase.getInstance(host).getMessagesByAccountUuid(uuid, true)) {
            stored = nma.getSubject().equals(subject) ? nma : stored;
        }
        assertTrue(stored.isDeleted() && stored.isRead());
        // The ordinary mail is still listed, so the swipe removed only the ad.
        assertTrue(MailListFragmentActionsTest.shown(host, "Hello"));
    }

    /**
     * Answers whether the StandInServer's tracking log contains the path; an IOException becomes
     * an unchecked AssertionError, so the method can be called from the waitFor lambda and a
     * broken connection fails the test.
     */
    private static boolean tracked(String path) {
        try {
            return StandInServer.request("GET", "/tracklog", null, null).contains(path);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
