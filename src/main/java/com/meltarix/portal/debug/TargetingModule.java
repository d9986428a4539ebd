/*
 * Provides a debug panel with a checkbox that stores a targeting override flag in its own private
 * preferences file, plus a button that opens BannerDebugActivity. onCreateView must run first,
 * because it inflates the layout and binds the checkbox and button fields that the later callbacks
 * use. The flag is loaded into the checkbox on onOpened and written back on both onStop and
 * onClosed. isDebugTargetingOverridden reads the same key without an instance and defaults to
 * false.
 */
package com.meltarix.portal.debug;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;

public class TargetingModule {

    public static final String TARGETING_DEBUG_PREFERENCES = "debug.targeting";
    public static final String TARGETING_DEBUG_OVERRIDE = "targeting_debug_override";

    private final SharedPreferences preferences;

    @Bind(R.id.debug_targeting_overwrite_checkbox)
    CheckBox debugTargetingOverride;

    @Bind(R.id.button_banner_manager)
    Button buttonBannerManager;

    public TargetingModule(Context context) {
        preferences = context.getSharedPreferences(TARGETING_DEBUG_PREFERENCES, Context.MODE_PRIVATE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.targeting_debug_module, parent, false);
        ButterKnife.bind(this, view);

        buttonBannerManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the application object rather than an activity,
                // which is why FLAG_ACTIVITY_NEW_TASK is added.
                Intent intent = new Intent(MailApplication.app, BannerDebugActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MailApplication.app.startActivity(intent);
            }
        });

        return view;
    }

    public void onStart() {
    }

    public void onStop() {
        preferences.edit().putBoolean(TARGETING_DEBUG_OVERRIDE, debugTargetingOverride.isChecked()).apply();
    }

    public void onOpened() {
        debugTargetingOverride.setChecked(preferences.getBoolean(TARGETING_DEBUG_OVERRIDE, false));
    }

    public void onClosed() {
        preferences.edit().putBoolean(TARGETING_DEBUG_OVERRIDE, debugTargetingOverride.isChecked()).apply();
    }

    /**
     * Reads the value last saved by onStop or onClosed, and needs only a Context.
     */
    public static boolean isDebugTargetingOverridden(Context context) {
        return context
            .getSharedPreferences(TARGETING_DEBUG_PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(TARGETING_DEBUG_OVERRIDE, false);
    }
}
