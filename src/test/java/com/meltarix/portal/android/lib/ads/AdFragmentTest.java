package com.meltarix.portal.android.lib.ads;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.mail.MailListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AdFragmentTest {

    @Test
    public void theMailListShowsTheBannerToAnUnpaidUserAndNoneOnceAdFree() throws Exception {
        // The app config shows the mail list banner every time.
        new ConfigHandler(RuntimeEnvironment.getApplication(), "").forceUpdateConfigReceived(new JSONObject("{\"banner.messagelist.enabled\":1.0}"));
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        ViewGroup banner = (ViewGroup) adFragment(host).getView().findViewById(com.meltarix.portal.android.android.lib.R.id.container);
        assertEquals(1, banner.getChildCount());
        assertEquals(host.getString(R.string.admob_id), ((AdView) banner.getChildAt(0)).getAdUnitId());

        BillingUserInventory inventory = new BillingUserInventory(host);
        inventory.addProduct(BillingProduct.ADFREE); // as after a purchase the store reported today
        inventory.setUpdatedNow();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        MailJobs.settle();
        assertEquals(0, banner.getChildCount());
    }

    private static AdFragment adFragment(HostActivity host) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MailListFragment) {
                return (AdFragment) fragment.getChildFragmentManager().findFragmentByTag(AdFragment.TAG);
            }
        }
        throw new AssertionError("no mail list");
    }
}
