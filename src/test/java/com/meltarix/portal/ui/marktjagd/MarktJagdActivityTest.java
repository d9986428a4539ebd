/*
 * Tests the brochure reader MarktJagdActivity against brochures and zip codes published on the
 * StandInServer's brochure service. One test books a freereader native ad whose content URL points
 * at a published two-page brochure, taps it in the inbox and checks the reader's title, page
 * subtitle, store and first image. The other tests open the reader directly with a content URL and
 * check that the error text shows for an unknown zip code, a brochure without pages and an unknown
 * brochure id, and that a tap on the image then changes nothing. Each test publishes its own zip
 * code, and ad campaigns are withdrawn before and after each test.
 */
package com.meltarix.portal.ui.marktjagd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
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
import java.util.Base64;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MarktJagdActivityTest {

    /** Campaigns booked by other tests would share the inbox (the stand-in keeps them for the JVM). */
    @Before
    @After
    public void withdrawCampaigns() throws IOException {
        StandInServer.start();
        StandInServer.request("DELETE", "/ads/campaigns", null, null);
    }

    @Test
    public void aBrochureAdInTheInboxOpensItsPages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Enables ads in the message list, so the brochure ad is listed in the inbox.
        new ConfigHandler(context, "").forceUpdateConfigReceived(new JSONObject("{\"nma.messagelist.enabled\":true}"));
        String zip = publishZipCode(context);
        String images = "localhost:" + (StandInServer.PORT + 1) + "/img"; // served over TLS
        // The publish answer is stripped of every non-digit, so the brochure id is all the digits
        // of the answer; an answer {"id":123} gives "123", which holds only while the answer
        // carries no other digits. The brochure has two pages and one store.
        String id = publish(context, "offers/brochures", "{\"title\":\"Garden week\",\"pages\":["
                + "{\"number\":1,\"image\":{\"id\":7,\"base_url\":\"" + images + "\",\"width\":500,\"height\":700,\"type\":\"png\"}},"
                + "{\"number\":2,\"image\":{\"id\":8,\"base_url\":\"" + images + "\",\"width\":500,\"height\":700,\"type\":\"png\"}}],"
                + "\"stores\":[{\"title\":\"Garden centre\",\"city\":\"Berlin\",\"latitude\":52.52,\"longitude\":13.40}]}").replaceAll("\\D", "");
        String subject = "Brochure " + System.nanoTime();
        // The ad's contentUrl has the same shape as the one open() builds: the brochure id, the
        // zip code prefixed with "de_", the country and a fixed HID.
        StandInServer.request("POST", "/ads/campaigns", "application/json", "{\"targeting\":{\"site\":\"standin\",\"vers\":\"nma2\"},"
                + "\"nma\":{\"subject\":\"" + subject + "\",\"type\":\"freereader\",\"position\":1,"
                + "\"contentUrl\":\"marktjagd://" + id + "?PP=de_" + zip + "&CC=de&HID=reader1\"}}");
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Hello");
        HostActivity host = MailJobs.logIn(email);
        // Waits until the ad row with the unique subject is listed; the tap below needs the row to
        // exist.
        MailJobs.waitFor(() -> MailJobs.find(host.findViewById(R.id.mail_list_view), subject) != null);

        MailJobs.tap(host.findViewById(R.id.mail_list_view), subject);
        // Answers the activity that host started when the ad was tapped.
        MarktJagdActivity brochure = (MarktJagdActivity) MailJobs.next(host);

        // The expected subtitle is the freereader_subtitle resource formatted with page 1 of 2,
        // matching the two pages published above.
        String firstPage = brochure.getString(R.string.freereader_subtitle, 1, 2);
        // Polls because the reader loads the brochure in the background; String.valueOf turns a
        // still-null subtitle into "null" instead of throwing.
        MailJobs.waitFor(() -> firstPage.equals(String.valueOf(brochure.getSupportActionBar().getSubtitle())));
        assertEquals("Garden week", brochure.getSupportActionBar().getTitle());
        assertTrue(MailJobs.texts(brochure.getWindow().getDecorView()).contains("Garden centre"));
        // A drawable in the image view shows that the first page image was loaded over TLS.
        assertTrue(brochure.imageView.getDrawable() != null);
    }

    @Test
    public void aZipCodeTheServiceDoesNotKnowShowsTheErrorText() throws Exception {
        // "00000" lies below the 10000–99999 range that publishZipCode produces, and the id "123"
        // is not published by this test.
        MarktJagdActivity brochure = open(RuntimeEnvironment.getApplication(), "123", "00000");

        MailJobs.waitFor(brochure.getWindow().getDecorView(), brochure.getString(R.string.freereader_brochure_error));
    }

    @Test
    public void aBrochureWithoutPagesShowsTheErrorText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String zip = publishZipCode(context);
        // A brochure with an empty pages array, under a zip code that is known.
        String id = publish(context, "offers/brochures", "{\"title\":\"Coming soon\",\"pages\":[]}").replaceAll("\\D", "");
        MarktJagdActivity brochure = open(context, id, zip);

        MailJobs.waitFor(brochure.getWindow().getDecorView(), brochure.getString(R.string.freereader_brochure_error));
    }

    @Test
    public void aBrochureTheServiceDoesNotKnowShowsTheErrorTextAndTakesATap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String zip = publishZipCode(context);
        // The zip code is known but the id 987654 is not published by this test.
        MarktJagdActivity brochure = open(context, "987654", zip);
        MailJobs.waitFor(brochure.getWindow().getDecorView(), brochure.getString(R.string.freereader_brochure_error));

        brochure.imageView.performClick();
        MailJobs.settle();

        // After the tap the reader stays open and still shows the error text.
        assertFalse(brochure.isFinishing());
        assertTrue(MailJobs.texts(brochure.getWindow().getDecorView()).contains(brochure.getString(R.string.freereader_brochure_error)));
    }

    /** Opens the reader on the brochure id for the zip code, as a link from a mail does. */
    private static MarktJagdActivity open(Context context, String id, String zip) throws Exception {
        // Starts the reader the way a link from a mail does, with the content URL in the
        // CONTENT_URL extra.
        return (MarktJagdActivity) MailJobs.start(new Intent(context, MarktJagdActivity.class)
                .putExtra(MarktJagdActivity.CONTENT_URL, "marktjagd://" + id + "?PP=de_" + zip + "&CC=de&HID=reader1"));
    }

    /** Publishes a new zip code on the brochure service; answers it. */
    private static String publishZipCode(Context context) throws Exception {
        // For a non-negative nanoTime the remainder lies between 0 and 89999, so the zip code has
        // five digits from 10000 to 99999; a remainder of 4321 gives "14321".
        String zip = String.valueOf(10000 + System.nanoTime() % 90000);
        publish(context, "zipcodes", "{\"title\":\"" + zip + "\",\"latitude\":52.53,\"longitude\":13.38}");
        return zip;
    }

    /** Publishes on the brochure service with the shipped credentials; answers the body. */
    private static String publish(Context context, String path, String json) throws Exception {
        // HTTP Basic credentials: the freereader_user and freereader_pass resources joined by a
        // colon, UTF-8 encoded and then Base64 encoded.
        String credentials = context.getString(R.string.freereader_user) + ":" + context.getString(R.string.freereader_pass);
        return StandInServer.request("POST", "/brochures/" + path, "application/json", json,
                "Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
    }
}
