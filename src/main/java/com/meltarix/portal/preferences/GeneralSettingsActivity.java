/*
 * Hosts PinPreferenceFragment in the shared settings layout and closes when the up arrow is
 * pressed.
 */
package com.meltarix.portal.preferences;

import android.os.Bundle;

import com.melletix.k9.R;
import com.meltarix.portal.ui.BaseActivity;

/**
 * The settings of the whole app: the PIN lock.
 */
public class GeneralSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // On recreation the restored fragment is kept; replacing it would lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new PinPreferenceFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes, going back to the starting activity.
        finish();
        return true;
    }
}
