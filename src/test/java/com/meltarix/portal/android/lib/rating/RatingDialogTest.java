/*
 * Robolectric test for RatingDialog.showRatingDialog with a condition that asks for three starts
 * and zero days. The first three calls must leave no fragment under RatingDialog.TAG, and the
 * fourth must show one. The main looper is idled after each call so posted work has run before the
 * fragment lookup.
 */
package com.meltarix.portal.android.lib.rating;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    /**
     * shouldShowRating is true and the day count is 0, so only the number of starts decides
     * whether the dialog appears.
     */
    private final RatingDialog.RatingConditionInterface afterThreeStarts = new RatingDialog.RatingConditionInterface() {
        public boolean shouldShowRating() { return true; }
        public int getDaysAfterStart() { return 0; }
        public int getNumberOfNeededStarts() { return 3; }
    };

    @Test
    public void showsAfterTheConfiguredNumberOfStarts() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (int start = 1; start <= 3; start++) {
            RatingDialog.showRatingDialog(activity, fragments, afterThreeStarts);
            // Fragment transactions are posted to the main looper, so without idling the lookup
            // would miss a dialog that is being shown.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("shown at start " + start, fragments.findFragmentByTag(RatingDialog.TAG));
        }
        // The fourth call comes after the three starts the condition asks for, so the dialog must
        // now be present.
        RatingDialog.showRatingDialog(activity, fragments, afterThreeStarts);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragments.findFragmentByTag(RatingDialog.TAG));
    }
}
