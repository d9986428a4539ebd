/*
 * Robolectric tests for AdFragment. The first logs in a new user and finds the ad fragment nested
 * in the mail list. It waits for the booked campaign's text and follows the remove-ads button into
 * BillingActivity, then checks that the banner empties once the inventory holds the ad-free
 * product. The second attaches a fresh AdFragment to a bare FragmentActivity and asks it to
 * display an AditionNetwork ad for a targeting. Both book a campaign on StandInServer first, and
 * delete every campaign in a finally block so no campaign outlives its test.
 */
package com.meltarix.portal.android.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ads.AdController;
import com.meltarix.portal.android.lib.ads.network.adition.AditionNetwork;
import com.meltarix.portal.android.lib.util.Gender;
import com.meltarix.portal.k9ui.activity.BillingActivity;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.mail.MailListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * Config makes Robolectric create NewProcessApplication as the application object, so these tests
 * run with that class rather than a plain Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AdFragmentTest {

    @Test
    public void theMailListShowsTheBannerAndItsRemoveButtonToAnUnpaidUserAndNoneOnceAdFree() throws Exception {
        // The app config shows the mail list banner every time and names the product that removes it.
        new ConfigHandler(RuntimeEnvironment.getApplication(), "").forceUpdateConfigReceived(
                new JSONObject("{\"banner.messagelist.enabled\":1.0,\"banner.remove.product.id\":\"adfree_sku\"}"));
        // The campaign targets the placement id read from the admob_id string resource, and its
        // html text "Spring sale" is what the next lines wait for, tying the shown banner to this
        // booking.
        StandInServer.request("POST", "/ads/campaigns", "application/json", "{\"targeting\":{\"placement\":\""
                + RuntimeEnvironment.getApplication().getString(R.string.admob_id) + "\"},\"html\":\"Spring sale\"}");
        try {
            HostActivity host = MailJobs.logIn(MailJobs.newUser());
            View ads = adFragment(host).getView();
            MailJobs.waitFor(ads, "Spring sale");
            // The remove button and the banner container both live inside the ad fragment's own
            // view, so they are looked up there and not in the host.
            View remove = ads.findViewById(com.meltarix.portal.android.android.lib.R.id.removeAds);
            // The button may turn visible only after the ad has loaded, and the click below needs
            // it shown, so the test polls for visibility instead of asserting it at once.
            MailJobs.waitFor(() -> remove.getVisibility() == View.VISIBLE);

            remove.performClick();
            Activity billing = MailJobs.next(host);
            assertEquals(BillingActivity.class, billing.getClass());
            assertEquals("purchase://adfree_sku", billing.getIntent().getDataString());
            // Billing must finish before the ad-free state is read, or the assertion below could
            // run while the purchase flow is still open.
            MailJobs.waitFor(billing::isFinishing);
            assertFalse(AdController.isAdfree(host)); // the store stand-in sells nothing

            // The container is taken before the inventory changes, so the emptiness check at the
            // end looks at the same ViewGroup that held the banner.
            ViewGroup banner = (ViewGroup) ads.findViewById(com.meltarix.portal.android.android.lib.R.id.container);
            BillingUserInventory inventory = new BillingUserInventory(host);
            inventory.addProduct(BillingProduct.ADFREE); // as after a purchase the store reported today
            inventory.setUpdatedNow();
            // A pause and resume cycle gives the fragment a lifecycle pass after the inventory
            // change, and settle lets pending work finish before the container must have no
            // children.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
            MailJobs.settle();
            assertEquals(0, banner.getChildCount());
        } finally {
            // Runs even when an assertion fails, so a failed run cannot leave the campaign booked
            // for later tests.
            StandInServer.request("DELETE", "/ads/campaigns", null, null);
        }
    }

    @Test
    public void anAditionBannerShowsTheCampaignBookedForItsPlacement() throws Exception {
        // This campaign targets ADITION_MAILLIST_ID plus a d value of android, the same placement
        // id the network below is built with.
        StandInServer.request("POST", "/ads/campaigns", "application/json", "{\"targeting\":{\"placement\":\""
                + AditionNetwork.ADITION_MAILLIST_ID + "\",\"d\":\"android\"},\"html\":\"Autumn sale\"}");
        try {
            FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
            AdFragment fragment = AdFragment.newInstance();
            // commitNow attaches the fragment synchronously, so getView is ready by the time the
            // test waits on it.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            AdConfiguration configuration = new AdConfiguration();
            configuration.setProbability(1.0f);
            // The network is built with the same ADITION_MAILLIST_ID the campaign targets, and its
            // last argument is null.
            configuration.setNetwork(new AditionNetwork(activity, "net", AditionNetwork.ADITION_MAILLIST_ID, null));
            AdTargeting targeting = new AdTargeting();
            targeting.setGender(Gender.FEMALE);
            targeting.setCountry("DE");
            targeting.setPostalCode("10115");
            fragment.displayAd(configuration, targeting);
            MailJobs.waitFor(fragment.getView(), "Autumn sale");
        } finally {
            StandInServer.request("DELETE", "/ads/campaigns", null, null);
        }
    }

    /**
     * Returns the ad fragment from the first MailListFragment among the host's fragments, found by
     * AdFragment.TAG in that fragment's child manager. That lookup can give null if no child
     * carries the tag. An AssertionError is thrown only when the host holds no mail list at all.
     */
    private static AdFragment adFragment(HostActivity host) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MailListFragment) {
                return (AdFragment) fragment.getChildFragmentManager().findFragmentByTag(AdFragment.TAG);
            }
        }
        throw new AssertionError("no mail list");
    }
}
