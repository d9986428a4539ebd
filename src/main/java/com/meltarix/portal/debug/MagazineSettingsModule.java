/*
 * Debug panel section that keeps a magazine base URL and a switch flag in a private preferences
 * file. onCreateView binds the controls, onOpened fills them from preferences, and both onStop and
 * onClosed save the current control contents back. Nothing is saved while the controls are being
 * edited.
 */
package com.meltarix.portal.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;

public class MagazineSettingsModule {

    public static final String MAGAZINE_DEBUG_PREFERENCES = "magazine";
    public static final String MAGAZINE_BASE_URL = "magazine_base_url";
    public static final String MAGAZINE_DEBUG_URL_SWITCH = "magazine_debug_url_switch";

    private final SharedPreferences preferences;

    @Bind(R.id.debug_magazine_base_url_switch)
    CheckBox debugMagazineUrlSwitch;

    @Bind(R.id.debug_magazine_base_url)
    EditText debugMagazineUrl;

    public MagazineSettingsModule(Context context) {
        this.preferences = context.getSharedPreferences(MAGAZINE_DEBUG_PREFERENCES, Context.MODE_PRIVATE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.magazine_debug_module, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    public void onOpened() {
        debugMagazineUrlSwitch.setChecked(preferences.getBoolean(MAGAZINE_DEBUG_URL_SWITCH, false));
        // With nothing saved, the switch shows unchecked and the URL field stays blank.
        debugMagazineUrl.setText(preferences.getString(MAGAZINE_BASE_URL, ""));
    }

    public void onStart() {

    }

    public void onStop() {
        // Saving reads the bound views, so onCreateView must have run first. The field text is
        // stored exactly as typed, with no trimming or checks.
        preferences.edit()
                .putString(MAGAZINE_BASE_URL, debugMagazineUrl.getText().toString())
                .putBoolean(MAGAZINE_DEBUG_URL_SWITCH, debugMagazineUrlSwitch.isChecked())
                .apply();
    }

    public void onClosed() {
        // Same save as in onStop, so closing the panel without a stop still keeps the edits.
        preferences.edit()
                .putString(MAGAZINE_BASE_URL, debugMagazineUrl.getText().toString())
                .putBoolean(MAGAZINE_DEBUG_URL_SWITCH, debugMagazineUrlSwitch.isChecked())
                .apply();
    }
}
