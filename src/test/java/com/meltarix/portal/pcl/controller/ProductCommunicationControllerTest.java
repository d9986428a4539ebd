package com.meltarix.portal.pcl.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.pcl.ui.PCLInlineFragment;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class ProductCommunicationControllerTest {

    @Test
    public void aPublishedInlineLayerIsStoredAndShownOnceInTheMailList() throws Exception {
        publishInlineLayer();
        try {
            String email = MailJobs.newUser();
            MailJobs.deliver(email, "Hello");
            MailJobs.logIn(email);
            // Polls until the layer fetched after login is stored as the message to display.
            MailJobs.waitFor(() -> new ProductCommunicationProvider().getMessageToDisplay() != null);

            Activity next = MailJobs.launch(); // the next start of the app
            assertTrue(next instanceof HostActivity);
            assertTrue(((HostActivity) next).getSupportFragmentManager().findFragmentByTag(PCLInlineFragment.TAG) != null);
            assertTrue(MailJobs.texts(next.getWindow().getDecorView()).contains("New: cloud folders"));
            // Showing the layer uses it up: the provider has nothing left to display afterwards,
            // so the layer appears only once.
            assertNull(new ProductCommunicationProvider().getMessageToDisplay());
        } finally {
            StandInServer.request("PUT", "/pcl/", "application/json", "[]");
        }
    }

    @Test
    public void aPublishedLayerIsStoredOnADeviceWithABuddhistCalendar() throws Exception {
        publishInlineLayer();
        // The default locale is saved so the finally block can restore it for the tests that run
        // after this one in the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("th", "TH")); // Thai dates count Buddhist years: 2099 read so is 1556
        try {
            new ProductCommunicationController().refreshProductCommunicationLayers(Collections.<String>emptyList());
            assertNotNull(new ProductCommunicationProvider().getMessageToDisplay());
        } finally {
            Locale.setDefault(locale);
            StandInServer.request("PUT", "/pcl/", "application/json", "[]");
        }
    }

    /** Publishes a new inline layer "New: cloud folders", valid from 2020 until 2099, on the stand-in's product communication. */
    private static void publishInlineLayer() throws Exception {
        StandInServer.start();
        // The id carries System.nanoTime(), so each run publishes a layer under an id the device
        // has not stored before.
        StandInServer.request("PUT", "/pcl/", "application/json", "[{\"id\":\"pcl-" + System.nanoTime() + "\",\"type\":\"inline\","
                + "\"validFrom\":\"2020-01-01T00:00:00.000+0000\",\"validUntil\":\"2099-12-31T00:00:00.000+0000\","
                + "\"content\":[{\"headline\":\"New: cloud folders\",\"text\":\"Keep attachments online.\"}]}]");
    }
}
