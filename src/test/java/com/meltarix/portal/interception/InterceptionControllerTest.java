/*
 * Enables interceptions through a forced config update and logs in on the server once to get the
 * user's Interception service URI. A TERMS interception is posted there before the app signs in.
 * After logIn the test waits for the WebViewDialogFragment, checks that the loaded URL names the
 * interception type and fetches the page. It then hands the close link from tgt to the
 * WebViewClient. The dialog must then be gone, and the service must list no open interceptions.
 */
package com.meltarix.portal.interception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.android.lib.ads.network.interstitial.WebViewDialogFragment;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.ui.HostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class InterceptionControllerTest {

    @Test
    public void anOpenInterceptionIsShownWithAOneTimeTokenAndClosedByItsPage() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"); // the Android runtime sets it on a device
        new ConfigHandler(RuntimeEnvironment.getApplication(), "").forceUpdateConfigReceived(new JSONObject("{\"interceptions.enabled\":true}"));
        String email = MailJobs.newUser();
        String pacs = StandInServer.request("POST", "/uas/login", MailJobs.FORM, "serviceID=test&username=" + email + "&password=" + MailJobs.PASSWORD);
        // The direct login answers with pacs JSON that carries the Interception serviceURI;
        // stripping BASE turns it into a path for request.
        String service = StandInServer.JSON.readTree(pacs).path("Interception").path("serviceURI").asText().substring(StandInServer.BASE.length());
        // Opens a TERMS interception before the app signs in, so logIn finds it pending.
        StandInServer.request("POST", service, "application/json", "{\"interceptionType\":\"TERMS\"}");

        HostActivity host = MailJobs.logIn(email);
        MailJobs.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG) != null);
        WebViewDialogFragment dialog = (WebViewDialogFragment) host.getSupportFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG);
        WebView webView = (WebView) dialog.getDialog().findViewById(R.id.webview_interstitial);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The interception type reaches the page as the interceptiontype query parameter.
        assertEquals("TERMS", Uri.parse(url).getQueryParameter("interceptiontype"));

        // what the WebView does: loads the page (the one-time token opens it) and follows its link back to the app
        String page = StandInServer.request("GET", url.substring(StandInServer.BASE.length()), null, null);
        // tgt holds the link the page leads back to. The page must contain it, and the client must
        // claim it by returning true instead of letting the WebView load it.
        String close = Uri.parse(url).getQueryParameter("tgt");
        assertTrue(page.contains(close));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, close));
        // Lets the close triggered by the link run before the dialog is checked.
        MailJobs.settle();
        // Passes when the dialog is gone or is no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        // An empty JSON array means the user has no interception left open.
        assertEquals("[]", StandInServer.request("GET", service, null, null));
    }
}
