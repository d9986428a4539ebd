/*
 * Books a campaign on StandInServer with a unique script as its HTML. From a signed-in host it
 * opens the banner screen through TargetingModule's banner manager button, types the campaign id
 * and asks for that ad. The WebView must end up loaded with exactly the creative wrapped in html
 * and head tags.
 */
package com.meltarix.portal.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class BannerDebugActivityTest {

    @Test
    public void theTargetingModuleOpensTheBannerScreenWhichShowsTheBannerOfATypedId() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"); // the Android runtime sets it on a device
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        String creative = "<script>banner" + System.nanoTime() + "()</script>";
        // The server's reply to the booking carries the id that is typed into the banner screen
        // below.
        String id = StandInServer.JSON.readTree(StandInServer.request("POST", "/ads/campaigns", "application/json",
                "{\"targeting\":{\"site\":\"debug\"},\"html\":\"" + creative + "\"}")).path("id").asText();

        View module = new TargetingModule(host).onCreateView(LayoutInflater.from(host), new FrameLayout(host));
        module.findViewById(R.id.button_banner_manager).performClick();
        // Robolectric records the started intent instead of launching it, so the intent is taken
        // from the shadow application and started through MailJobs.
        Activity banner = MailJobs.start(shadowOf(host.getApplication()).getNextStartedActivity());
        ((EditText) banner.findViewById(R.id.edit_ad_id)).setText(id);
        banner.findViewById(R.id.button_ad_id).performClick();

        WebView webView = banner.findViewById(R.id.webview);
        // Loading happens asynchronously after the button click, so the test waits for load data
        // before comparing it.
        MailJobs.waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        assertEquals("<html><head>" + creative + "</head></html>", shadowOf(webView).getLastLoadData().data);
    }
}
