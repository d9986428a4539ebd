/*
 * Robolectric test that walks from a logged-in HostActivity through the drawer to the settings
 * screen and its three entries. It checks that account settings open AccountSettingsFragment, and
 * it sets a PIN in general settings through PinPreferenceFragment's dialog. It checks that the
 * About screen's licences dialog loads HTML naming a library and its licence. Finally it checks
 * that the resumed host shows the lock entry in the drawer, which starts LockScreenActivity with
 * the PIN just set. Each screen is reached with MailJobs.tap on a view and MailJobs.next on the
 * activity that started the next one.
 */
package com.meltarix.portal.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.k9ui.fragment.AccountSettingsFragment;
import com.meltarix.portal.ui.HostActivity;

import de.psdev.licensesdialog.LicensesDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class SettingsActivityTest {

    @Test
    public void settingsOpenAccountGeneralAndAboutAndAPinSetThereLocksTheApp() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        MailJobs.openDrawer(host);
        // Before a PIN exists the drawer's lock entry is hidden; the same view must be visible at
        // the end.
        assertEquals(View.GONE, host.findViewById(R.id.container_lock_app).getVisibility());
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "Settings");
        // The host is paused by hand while settings are in front, and is resumed by hand with
        // callActivityOnResume near the end.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
        Activity settings = MailJobs.next(host);
        View screen = settings.getWindow().getDecorView();
        // Besides the three entries, the settings screen must show the logged-in user's address.
        assertTrue(MailJobs.texts(screen).containsAll(Arrays.asList("Account settings", me, "General settings", "About")));

        // screen stays the settings activity's decor view, so each entry is tapped on the settings
        // screen and each new activity is taken from settings.
        MailJobs.tap(screen, "Account settings");
        FragmentActivity account = (FragmentActivity) MailJobs.next(settings);
        assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof AccountSettingsFragment);

        // General settings: a PIN is set
        MailJobs.tap(screen, "General settings");
        FragmentActivity general = (FragmentActivity) MailJobs.next(settings);
        PinPreferenceFragment pins = (PinPreferenceFragment) general.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        MailJobs.tap(general.getWindow().getDecorView(), general.getString(R.string.pref_lock_screen));
        // Two entries: the first picks the PIN and the second confirms it.
        enterPin(pins, "2468");
        enterPin(pins, "2468");

        // About: the licences of the libraries
        MailJobs.tap(screen, "About");
        FragmentActivity about = (FragmentActivity) MailJobs.next(settings);
        MailJobs.tap(about.getWindow().getDecorView(), about.getString(R.string.pref_licences));
        // The licences dialog is found by its type among the About activity's fragments rather
        // than by a tag.
        DialogFragment licences = (DialogFragment) about.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LicensesDialogFragment).findFirst().get();
        // The dialog's HTML is read from Robolectric's WebView shadow as the data of its last
        // loadDataWithBaseURL call.
        String html = shadowOf(MailJobs.find(licences.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Butter Knife") && html.contains("Licensed under the Apache License"));

        // Back on the host, the drawer offers the lock, which shows the lock screen asking for the PIN
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        // settle lets the resumed host update its drawer before the lock entry is checked.
        MailJobs.settle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.container_lock_app).getVisibility());
        host.findViewById(R.id.container_lock_app).performClick();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The PIN entered in general settings is the one the lock screen reads back.
        assertEquals("2468", LockScreenActivity.getPin(host));
    }

    /** Types the PIN into the PIN dialog the fragment shows and presses OK. */
    private static void enterPin(PinPreferenceFragment fragment, String pin) {
        // Same steps as the helper in PinPreferenceFragmentTest, but through MailJobs.settle and
        // MailJobs.find.
        MailJobs.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("PinDialogFragment")).getDialog();
        MailJobs.find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MailJobs.settle();
    }
}
