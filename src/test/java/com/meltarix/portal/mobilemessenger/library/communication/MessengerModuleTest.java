package com.meltarix.portal.mobilemessenger.library.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessengerModuleTest {

    @Test
    public void onCreateBuildsTheComponentTheHostReachesTheModuleThrough() {
        final LibComponent component = TestHost.startMessenger();

        assertSame(component, MessengerModule.INSTANCE.getLibComponent());
        assertNotNull(component.getMessengerSettings());
        assertNotNull(component.getProtocolProvider().get());
        final Intent settings = MessengerModule.INSTANCE.getSettings().getIntentToSettingsActivity(RuntimeEnvironment.getApplication());
        assertEquals(LibPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(MessengerModule.INSTANCE.getFragments().getMainFragment(null) instanceof MessengerModuleFragment);
    }
}
