/*
 * Hosts AboutPreferenceFragment in the shared settings layout and closes itself when the up arrow
 * is pressed.
 */
package com.meltarix.portal.preferences;

import android.os.Bundle;

import com.melletix.k9.R;
import com.meltarix.portal.ui.BaseActivity;

/**
 * Version, licences and tracking consent of the app.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // After a recreation the fragment manager restores the fragment itself, so replacing it
        // again would throw away the restored fragment and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new AboutPreferenceFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, which returns to whatever activity started this one.
        finish();
        return true;
    }
}
