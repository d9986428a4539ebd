/*
 * Robolectric test for MarktJagdClient. It publishes a zip code with coordinates, then a brochure
 * with two pages and two stores, to the brochure service of StandInServer. Each call uses Basic
 * auth built from the shipped freereader credentials. It then loads the brochure through the
 * client for that zip code and checks the pages and which store is chosen.
 */
package com.meltarix.portal.android.lib.marktjagd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltarix.portal.android.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MarktJagdClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Publishes on the brochure service with the shipped credentials; answers the body. */
    private String publish(String path, String json) throws Exception {
        // The Basic header value is the Base64 of user:pass encoded as UTF-8.
        String credentials = context.getString(R.string.freereader_user) + ":" + context.getString(R.string.freereader_pass);
        return StandInServer.request("POST", "/brochures/" + path, "application/json", json,
                "Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
    }

    @Test
    public void resolvesZipCodeAndLoadsBrochureWithPagesAndNearestStore() throws Exception {
        // nanoTime modulo 100000 gives at most five digits without padding: a remainder of 42
        // becomes the zip code 42.
        String zip = String.valueOf(System.nanoTime() % 100000);
        publish("zipcodes", "{\"title\":\"" + zip + "\",\"latitude\":52.53,\"longitude\":13.38}");
        String id = publish("offers/brochures", "{\"title\":\"Weekly offers\",\"pages\":["
                + "{\"number\":1,\"image\":{\"id\":7,\"base_url\":\"localhost/img\",\"width\":500,\"height\":700,\"type\":\"jpg\"}},"
                + "{\"number\":2,\"image\":{\"id\":8,\"base_url\":\"localhost/img\",\"width\":500,\"height\":700,\"type\":\"jpg\"}}],"
                + "\"stores\":[{\"title\":\"South\",\"city\":\"Munich\",\"latitude\":48.14,\"longitude\":11.58},"
                + "{\"title\":\"North\",\"city\":\"Berlin\",\"latitude\":52.52,\"longitude\":13.40}]}")
                .replaceAll("\\D", "");

        // The zip code is the one published above, which gives the client the coordinates 52.53,
        // 13.38 to measure stores against.
        BrochureResult brochure = new MarktJagdClient(context, "user", "region", zip).getBrochure(Integer.parseInt(id));

        assertTrue(brochure.hasBrochurePages());
        assertEquals(2, brochure.getBrochurePageCount());
        assertEquals(8, brochure.getBrochurePageImageId(1));
        // North at 52.52, 13.40 lies next to the zip code's coordinates, while South at 48.14,
        // 11.58 is far away, so North is the expected store.
        assertEquals("North", brochure.getStoreTitle());
    }
}
