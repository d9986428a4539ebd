/*
 * Shows NotificationFragmentDialog through its static show method on the fragment manager of a
 * set-up FragmentActivity, then checks that the latest dialog is showing.
 */
package com.meltarix.portal.android.lib.util;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentDialogTest {

    @Test
    public void staticShowOpensTheDialog() {
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        NotificationFragmentDialog.show(fragments);
        // Runs the pending fragment transactions, so a dialog added by show is created before
        // ShadowDialog is asked for it.
        fragments.executePendingTransactions();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
