/*
 * Checks the News tab. It must load the magazine base URL with the client header, the page served
 * for that request must list freshly posted articles, and picking a category in the drawer must
 * load that category's page. page() replays the web view's last request against StandInServer with
 * the same headers, because Robolectric's WebView does not fetch pages. The second test checks
 * that a link with a scheme no installed app handles is still taken by the WebViewClient.
 */
package com.meltarix.portal.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MagazineFragmentTest {

    @Test
    public void newsTabLoadsTheMagazineAndTheDrawerSwitchesCategories() throws Exception {
        // The nanoTime suffix makes both titles unique, so the contains checks cannot match
        // articles posted by earlier runs.
        String vote = "Vote " + System.nanoTime();
        String match = "Match " + System.nanoTime();
        StandInServer.request("POST", "/magazine/articles", "application/json", "{\"category\":\"politik\",\"title\":\"" + vote + "\",\"text\":\"Polls open.\"}");
        StandInServer.request("POST", "/magazine/articles", "application/json", "{\"category\":\"sport\",\"title\":\"" + match + "\",\"text\":\"2:1\"}");
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        MailJobs.settle();
        assertEquals("News", host.getTitle().toString());
        // The ShadowWebView records the last loaded URL and its extra headers, which the checks
        // below and page() read.
        ShadowWebView web = shadowOf((WebView) host.getCurrentMainFragment().getView().findViewById(R.id.magazine_webview));
        String base = host.getString(R.string.magazine_base_url);
        assertEquals(base, web.getLastLoadedUrl());
        assertEquals("AndroidMailer/5.5.5", web.getLastAdditionalHttpHeaders().get("X-UI-NEWSCLIENT"));
        String magazine = page(web);
        assertTrue(magazine, magazine.contains(vote) && magazine.contains(match));

        List<String> drawer = MailJobs.openDrawer(host);
        assertTrue(drawer.toString(), drawer.containsAll(List.of("Magazine", "News", "Politik")));
        ListView categories = (ListView) host.findViewById(R.id.magazine_drawer_list);
        // The item at position 2 is expected to be the politik category, as the URL check after
        // the click shows.
        View politik = categories.getChildAt(2);
        categories.performItemClick(politik, 2, categories.getItemIdAtPosition(2));
        MailJobs.settle();
        assertEquals(base + "politik", web.getLastLoadedUrl());
        String category = page(web);
        // The category page must include the politik article and leave out the sport one.
        assertTrue(category, category.contains(vote) && !category.contains(match));
        // The code searches back from the title for the nearest href=" and skips its 6 characters,
        // then ends at the quote before the title. For example, <a href="/a/7">Vote 12 yields
        // /a/7.
        String link = category.substring(category.lastIndexOf("href=\"", category.indexOf(vote)) + 6, category.indexOf("\">" + vote));
        assertTrue(StandInServer.request("GET", link, null, null).contains("Polls open."));
    }

    @Test
    public void aLinkNoInstalledAppOpensLeavesTheNewsTabOpen() throws Exception {
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        MailJobs.settle();
        WebView web = (WebView) host.getCurrentMainFragment().getView().findViewById(R.id.magazine_webview);
        // With checkActivities on, Robolectric resolves no activity for an intent that nothing
        // declares, so the link truly has no app to open it.
        shadowOf(host.getApplication()).checkActivities(true);
        // A tapped article link to a scheme that only an app not installed here handles.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?text=News"));
    }

    /** The page the web view's last load gets: its URL asked with its headers. */
    private static String page(ShadowWebView web) throws Exception {
        List<String> headers = new ArrayList<>();
        // The header map is flattened into alternating name, value entries, the varargs form
        // StandInServer.request takes.
        web.getLastAdditionalHttpHeaders().forEach((name, value) -> headers.addAll(List.of(name, value)));
        // Precondition: the loaded URL starts with StandInServer.BASE; stripping it leaves the
        // path the request needs.
        return StandInServer.request("GET", web.getLastLoadedUrl().substring(StandInServer.BASE.length()), null, null,
                headers.toArray(new String[0]));
    }
}
