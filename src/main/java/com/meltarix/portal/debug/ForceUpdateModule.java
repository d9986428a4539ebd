/*
 * Debug panel section that keeps two force-update flags in a private preferences file and wipes
 * the force-update storage whenever either flag changes. The owner calls onCreateView to inflate
 * the layout and bind the fields, then onOpened to load the saved values into the controls.
 * onStart, onStop and onClosed do nothing.
 */
package com.meltarix.portal.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.forceupdate.ForceUpdateStorage;

public class ForceUpdateModule {

    public static final String FORCE_UPDATE_DEBUG_PREFERENCES = "force_update_debug";
    public static final String FORCE_UPDATE_DEBUG_ENABLED = "force_update_debug_enabled";
    public static final String FORCE_UPDATE_HARD = "force_update_debug_hard";

    private final Context context;

    private final SharedPreferences preferences;

    @Bind(R.id.debug_force_update_check_enabled)
    CheckBox debugForceUpdateCheckBox;

    @Bind(R.id.debug_force_update_switch_hard)
    Switch debugForceUpdateHardSwitch;

    public ForceUpdateModule(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FORCE_UPDATE_DEBUG_PREFERENCES, Context.MODE_PRIVATE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.force_update_debug_module, container, false);

        ButterKnife.bind(this, view);
        return view;
    }

    public void onOpened() {
        // setChecked fires the toggle listener only when the state actually changes. In that case
        // the same value is written back and the storage is cleared again.
        debugForceUpdateCheckBox.setChecked(preferences.getBoolean(FORCE_UPDATE_DEBUG_ENABLED, false));
        debugForceUpdateHardSwitch.setChecked(preferences.getBoolean(FORCE_UPDATE_HARD, false));
    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onClosed() {

    }

    @OnCheckedChanged(R.id.debug_force_update_check_enabled)
    void onDebugEnableToggled(boolean enabled) {
        // apply saves in the background, and the storage is cleared right away without waiting for
        // it.
        preferences.edit().putBoolean(FORCE_UPDATE_DEBUG_ENABLED, enabled).apply();

        clearForceUpdateStorage();
    }

    @OnCheckedChanged(R.id.debug_force_update_switch_hard)
    void onDebugHardToggled(boolean enabled) {
        preferences.edit().putBoolean(FORCE_UPDATE_HARD, enabled).apply();

        clearForceUpdateStorage();
    }

    /**
     * Wipes the stored force-update data and shows a short toast saying the app must restart for
     * the changes to load.
     */
    private void clearForceUpdateStorage() {
        ForceUpdateStorage storage = new ForceUpdateStorage(context);
        storage.clearStorage();
        Toast.makeText(context, "Restart Application to load config changes", Toast.LENGTH_SHORT).show();
    }
}
