/*
 * Shows one message's picture full screen by placing a PictureFragment for that message ID in the
 * container, and records a page view each time the screen comes to the foreground. Callers build
 * the launching Intent with withMessageId.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;

public class PictureActivity extends AppCompatActivity {

    private static final String ARG_MESSAGE_ID = "MESSAGE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        // Only on a fresh start. After recreation the fragment manager restores the fragment, and
        // the pin lock manager is not installed again.
        if (savedInstanceState == null) {
            // If the extra is missing, -1 is passed on as the message ID.
            long messageId = getIntent().getLongExtra(ARG_MESSAGE_ID, -1);
            PictureFragment pictureFragment = PictureFragment.create(messageId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, pictureFragment).commit();
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(), getSupportFragmentManager());
        }
    }

    public static Intent withMessageId(Context context, long messageId) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(ARG_MESSAGE_ID, messageId);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the background counts as another view.
        AnalyticsTrackerInstance.trackPI("mediafullscreen");
    }
}
