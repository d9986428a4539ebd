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

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MagazineFragmentTest {

    @Test
    public void newsTabLoadsTheMagazineAndTheDrawerSwitchesCategories() throws Exception {
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        MailJobs.settle();
        assertEquals("News", host.getTitle().toString());
        ShadowWebView web = shadowOf((WebView) host.getCurrentMainFragment().getView().findViewById(R.id.magazine_webview));
        String base = host.getString(R.string.magazine_base_url);
        assertEquals(base, web.getLastLoadedUrl());
        assertEquals("AndroidMailer/5.5.5", web.getLastAdditionalHttpHeaders().get("X-UI-NEWSCLIENT"));

        List<String> drawer = MailJobs.openDrawer(host);
        assertTrue(drawer.toString(), drawer.containsAll(List.of("Magazine", "News", "Politik")));
        ListView categories = (ListView) host.findViewById(R.id.magazine_drawer_list);
        View politik = categories.getChildAt(2);
        categories.performItemClick(politik, 2, categories.getItemIdAtPosition(2));
        MailJobs.settle();
        assertEquals(base + "politik", web.getLastLoadedUrl());
    }
}
