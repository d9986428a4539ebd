/*
 * Debug panel section for interstitial ad settings, storing an override flag, a capping flag and a
 * source name in a private preferences file. onCreateView binds the views, gives the spinner a
 * fixed two-item adapter and restores the saved values. After that, each control change writes
 * straight back to preferences. The source spinner is enabled only while override is checked.
 */
package com.meltarix.portal.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnItemSelected;

import com.melletix.k9.R;

public class InterstitialSettingsModule {

    public static final String INTERSTITIALS_DEBUG_PREFERENCES = "debug.interstitials";
    public static final String INTERSTITIALS_DEBUG_OVERRIDE = "interstitials_debug_override";
    public static final String INTERSTITIALS_DEBUG_CAPPING = "interstitials_debug_capping";
    public static final String INTERSTITIALS_DEBUG_SOURCE = "interstitials_debug_source";

    @Bind(R.id.debug_interstitial_override)
    CheckBox debugInterstitialOverride;

    @Bind(R.id.debug_interstitial_capping)
    CheckBox debugInterstitialCapping;

    @Bind(R.id.debug_interstitial_source)
    Spinner debugInterstitialSourceSpinner;

    private final SharedPreferences preferences;
    private ArrayAdapter<String> sourceAdapter;
    /**
     * Order matters: the spinner position reported on selection indexes this array, and the saved
     * name is matched back to a position in it.
     */
    private String[] sourceItems = {"adition", "rest"};

    public InterstitialSettingsModule(final Context context) {
        preferences = context.getSharedPreferences(INTERSTITIALS_DEBUG_PREFERENCES,
                Context.MODE_PRIVATE);

        // Built once in the constructor from sourceItems and reused each time the view is created.
        sourceAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                sourceItems);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
        final View view = inflater.inflate(R.layout.interstitials_debug_module, container, false);
        ButterKnife.bind(this, view);

        debugInterstitialSourceSpinner.setAdapter(sourceAdapter);

        debugInterstitialOverride.setChecked(preferences.getBoolean(INTERSTITIALS_DEBUG_OVERRIDE, false));
        debugInterstitialCapping.setChecked(preferences.getBoolean(INTERSTITIALS_DEBUG_CAPPING, false));

        // Looks up the saved source name. An empty or unknown value leaves selectionIndex at -1,
        // while a saved "rest" gives index 1.
        final String sourceSelected = preferences.getString(INTERSTITIALS_DEBUG_SOURCE, "");
        int selectionIndex = -1;
        for (int i = 0; i < sourceItems.length; i++) {
            if (TextUtils.equals(sourceSelected, sourceItems[i])) {
                selectionIndex = i;
                break;
            }
        }

        // With override on, the found position is applied as is. With it off, the spinner is
        // disabled and a position is set only when a match was found.
        if (debugInterstitialOverride.isChecked()) {
            debugInterstitialSourceSpinner.setEnabled(true);
            debugInterstitialSourceSpinner.setSelection(selectionIndex);
        } else {
            debugInterstitialSourceSpinner.setEnabled(false);
            if (selectionIndex >= 0) {
                debugInterstitialSourceSpinner.setSelection(selectionIndex);
            }
        }

        return view;
    }

    public void onOpened() {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onClosed() {

    }

    @OnCheckedChanged(R.id.debug_interstitial_override)
    void onOverrideChanged(boolean checked) {
        // Enabling follows the checkbox, so a source can only be picked while override is on.
        debugInterstitialSourceSpinner.setEnabled(checked);
        preferences.edit().putBoolean(INTERSTITIALS_DEBUG_OVERRIDE, checked).apply();
    }

    @OnCheckedChanged(R.id.debug_interstitial_capping)
    void onCappingChanged(boolean checked) {
        preferences.edit().putBoolean(INTERSTITIALS_DEBUG_CAPPING, checked).apply();
    }

    @OnItemSelected(R.id.debug_interstitial_source)
    void onSourceChanged(int position) {
        // Stores the item name at that position rather than the index; for example, position 0
        // saves "adition".
        preferences.edit().putString(INTERSTITIALS_DEBUG_SOURCE, sourceItems[position]).apply();
    }
}
