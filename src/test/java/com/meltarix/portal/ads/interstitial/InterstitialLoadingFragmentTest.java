package com.meltarix.portal.ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.android.lib.ads.network.interstitial.WebViewDialogFragment;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.mail.MailListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class InterstitialLoadingFragmentTest {

    @Test
    public void anInterstitialBookedForTheMailListShowsOnReturnFromAMail() throws Exception {
        // The nanoTime suffix makes this text differ from any other booking, so the web view check
        // ties the shown HTML to this one.
        String offer = "Summer offer " + System.nanoTime();
        bookAds(offer);
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        MailListFragment list = mailList(host);
        // If the list added no loading fragment, loading is null and the method reference below
        // throws NullPointerException.
        InterstitialLoadingFragment loading = (InterstitialLoadingFragment) list.getChildFragmentManager().findFragmentByTag(InterstitialLoadingFragment.TAG);
        MailJobs.waitFor(loading::isInterstitialAvailable);

        // back from a mail opened in the list (request 1234)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
        // The result comes between pause and resume because the system calls onActivityResult just
        // before onResume when a started activity returns.
        list.onActivityResult(1234, Activity.RESULT_OK, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        MailJobs.settle();

        // The interstitial dialog is added to the host's fragment manager, not to the list's child
        // manager.
        WebViewDialogFragment dialog = (WebViewDialogFragment) host.getSupportFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG);
        WebView webView = (WebView) dialog.getDialog().findViewById(R.id.webview_interstitial);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(offer));
        assertEquals(1, InterstitialController.getInterstitialShownCount());
    }

    @Test
    public void anAdFreeUserGetsNoInterstitialAndNoNativeAds() throws Exception {
        bookAds("Winter offer");
        BillingUserInventory inventory = new BillingUserInventory(RuntimeEnvironment.getApplication());
        inventory.addProduct(BillingProduct.ADFREE); // as after a purchase the store reported today
        inventory.setUpdatedNow();
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Hello");
        HostActivity host = MailJobs.logIn(email);
        // The checks run only once the delivered mail shows in the window, so they are not made
        // before the list has loaded.
        MailJobs.waitFor(() -> MailJobs.texts(host.getWindow().getDecorView()).contains("Hello"));

        assertNull(mailList(host).getChildFragmentManager().findFragmentByTag(InterstitialLoadingFragment.TAG));
        // Try-with-resources closes the cursor, and the account is taken at index 0.
        try (Cursor nmas = MailProviderClient.getNMAMailsForAccount(Preferences.getPreferences(host).getAccounts()[0].getId())) {
            assertEquals(0, nmas.getCount());
        }
    }

    /** The app config turns on the REST interstitial and native ads; the ad server gets an interstitial and a native ad booked. */
    private static void bookAds(String html) throws Exception {
        new ConfigHandler(RuntimeEnvironment.getApplication(), "").forceUpdateConfigReceived(new JSONObject("{\"interstitial.source\":\"rest\","
                + "\"adition.interstitial.messagelist.enabled\":true,\"nma.messagelist.enabled\":true}"));
        StandInServer.start();
        // The html is put into these JSON bodies unescaped, so it must hold no double quote or
        // backslash. The first booking targets the mail list section, and the second carries the
        // nma object.
        StandInServer.request("POST", "/ads/campaigns", "application/json",
                "{\"targeting\":{\"site\":\"standin\",\"section\":\"maillist\"},\"html\":\"<html><body>" + html + "</body></html>\"}");
        StandInServer.request("POST", "/ads/campaigns", "application/json",
                "{\"targeting\":{\"site\":\"standin\",\"vers\":\"nma2\"},\"html\":\"<p>" + html + "</p>\",\"nma\":{\"subject\":\"" + html + "\"}}");
    }

    private static MailListFragment mailList(HostActivity host) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MailListFragment) {
                return (MailListFragment) fragment;
            }
        }
        throw new AssertionError("no mail list");
    }
}
