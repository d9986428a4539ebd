/*
 * Robolectric tests of the PIN lock set up from the general settings screen. Each test builds
 * GeneralSettingsActivity, finds PinPreferenceFragment in the settings container, taps the lock
 * screen preference and enters the PIN twice in the fragment's PinDialogFragment, the second entry
 * confirming the first. The first test then sets the lock timeout to the first list entry and
 * sends the activity to the background and back. It checks that the lock screen rejects a wrong
 * PIN and finishes on the right one. The second test recreates the activity between the two
 * entries to check that the confirmation survives.
 */
package com.meltarix.portal.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;

import com.meltarix.portal.NewProcessApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class PinPreferenceFragmentTest {

    @Test
    public void pinSetInSettingsLocksAfterTimeoutAndOnlyTheRightPinUnlocks() {
        ActivityController<GeneralSettingsActivity> settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        PinPreferenceFragment fragment = (PinPreferenceFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        click(find(fragment.getListView(), settings.get().getString(R.string.pref_lock_screen)));
        // The first entry chooses the PIN and the second confirms it; locking is only checked as
        // on after both.
        enterPin(fragment, "1234");
        enterPin(fragment, "1234");
        assertTrue(LockScreenActivity.isLockingEnabled(settings.get()));
        assertEquals("1234", LockScreenActivity.getPin(settings.get()));

        // "Lock after": at once
        click(find(fragment.getListView(), settings.get().getString(R.string.pref_lock_screen_timeout)));
        // Idling the main looper commits the preference's dialog fragment and shows its dialog
        // before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The timeout list is shown by the preference library's own dialog fragment, found under
        // that library's dialog tag.
        AlertDialog timeouts = (AlertDialog) ((DialogFragment) settings.get().getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog();
        // Clicking position 0 selects the first entry, which the next assertion reads back as a
        // timeout of 0, meaning the lock applies at once.
        timeouts.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LockScreenActivity.getTimeoutValue(settings.get()));

        // the app goes to the background and comes back: the lock screen covers it
        settings.pause().stop().restart().resume();
        // With a timeout of 0, coming back from the background starts LockScreenActivity, recorded
        // by the shadow as the next started activity.
        Intent lock = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // The settings activity stays paused while the lock screen is in front of it.
        settings.pause();

        // The lock screen is built from the very intent the settings activity started.
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        ((EditText) screen.findViewById(R.id.lock_screen_pin)).setText("4321");
        screen.findViewById(R.id.lock_screen_unlock).performClick();
        // A wrong PIN keeps the lock screen open and shows the error view.
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_screen_error).getVisibility());
        ((EditText) screen.findViewById(R.id.lock_screen_pin)).setText("1234");
        screen.findViewById(R.id.lock_screen_unlock).performClick();
        assertTrue(screen.isFinishing());

        // unlocked: the settings come back without a lock screen
        settings.resume();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    @Test
    public void aNewPinIsConfirmedAfterTheScreenTurnsBetweenTheTwoEntries() {
        ActivityController<GeneralSettingsActivity> settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        PinPreferenceFragment fragment = (PinPreferenceFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        click(find(fragment.getListView(), settings.get().getString(R.string.pref_lock_screen)));
        enterPin(fragment, "1234");

        // the device turns while the confirm dialog is open
        settings.recreate();
        // recreate() replaces the activity and its fragments, so the fragment must be looked up
        // again; the confirm dialog is then expected in the new fragment's child fragment manager.
        fragment = (PinPreferenceFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        enterPin(fragment, "1234");
        assertTrue(LockScreenActivity.isLockingEnabled(settings.get()));
        assertEquals("1234", LockScreenActivity.getPin(settings.get()));
    }

    /** Types the PIN into the PIN dialog the fragment shows and presses OK. */
    private static void enterPin(PinPreferenceFragment fragment, String pin) {
        shadowOf(Looper.getMainLooper()).idle();
        // The PIN dialog lives in the fragment's child fragment manager under the tag
        // PinDialogFragment.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("PinDialogFragment")).getDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), null)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the next dialog or the stored PIN take effect before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown text view with this text under root, or with text null the first edit text. */
    private static View find(View root, String text) {
        // With text null, any EditText matches. Otherwise a TextView, EditText included, must show
        // exactly that text. The search is depth first in child order and returns the first match.
        if (text == null ? root instanceof EditText : root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // No view under root matched.
        return null;
    }

    /** Taps the list row holding the view. */
    private static void click(View view) {
        // Walks up from the text view to the direct child of the RecyclerView, which is the row
        // that takes the click.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
