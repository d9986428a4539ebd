/*
 * Builds the settings screen from a preference XML resource and wires click and change listeners
 * onto five of its preferences. It also lets the user pick a notification sound through the system
 * ringtone picker. onCreate injects dependencies, loads the preferences and looks each one up by
 * key. The click listener starts the picker, the about screen or the feedback UI. The picker's
 * answer comes back through onActivityResult, which stores the chosen URI under its own key in the
 * default shared preferences. Those shared preferences are watched while the fragment lives, so
 * changes to five PIN and notification keys are reported to analytics.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.AboutActivity;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateActionBarTitleEvent;
import com.meltarix.portal.mobilemessenger.library.utils.UserVoiceConfiguration;
import com.uservoice.uservoicesdk.UserVoice;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Subclasses can extend the screen through addPreferencesOnTop and swap listeners through the two
 * factory methods. The listeners are inner classes, so they match the clicked preference against
 * this fragment's fields by reference.
 */
public class MainPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    public static final String FRAGMENT_TAG = "MainPreferenceFragment";

    /**
     * Request code passed to startActivityForResult for the ringtone picker; onActivityResult
     * handles only results that carry it.
     */
    public static final int ACTIVITY_RESULT_SELECT_RINGTONE = 13371;

    public static MainPreferenceFragment newInstance() {
        return new MainPreferenceFragment();
    }

    /**
     * Filled by the members injector when onCreate calls inject; only the expert-mode change
     * handler reads it.
     */
    @Inject
    MessengerSettings messengerSettings;

    /**
     * Target of the about preference's click, bound under the AboutActivity qualifier by the
     * injection component.
     */
    @AboutActivity
    @Inject
    Class<? extends AppCompatActivity> aboutActivityClass;

    protected Preference aboutPreference;
    protected Preference feedbackPreference;
    protected CheckBoxPreference ringtonePreference;
    protected Preference ringtoneSelectPreference;
    protected SwitchPreferenceCompat expertModePreference;
    /**
     * Default shared preferences of the host activity. saveRingtoneInPreferences writes to them,
     * and this fragment listens to them between onCreate and onDestroy.
     */
    SharedPreferences preferences;

    protected OurOnPreferenceClickListener ourOnPreferenceClickListener;
    protected OurOnPreferenceChangeListener ourOnPreferenceChangeListener;

    /**
     * Must be overridden because the superclass declares it abstract. It stays empty so that
     * addPreferencesOnTop can run before the main resource in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Preferences are added in onCreate
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come first, since the listeners later read messengerSettings and
        // aboutActivityClass.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        // Preferences loaded from a resource are appended, so this call must stay before
        // main_preferences to keep subclass items on top.
        addPreferencesOnTop(); // Subclasses can add preferences above the main ones here

        addPreferencesFromResource(R.xml.main_preferences);

        // Both listeners are built through overridable factories before the lookups below attach
        // them, so a subclass can return its own listener subclasses.
        ourOnPreferenceClickListener = createPreferencesClickListener();
        ourOnPreferenceChangeListener = createPreferencesChangeListener();

        // The casts throw ClassCastException if the XML declares another preference type under
        // these keys, and a missing key gives null, which fails on the next call.
        ringtonePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_enable_ringtone_message));
        ringtonePreference.setOnPreferenceChangeListener(ourOnPreferenceChangeListener);

        ringtoneSelectPreference = findPreference(getString(R.string.preference_choose_ringtone_message));
        ringtoneSelectPreference.setOnPreferenceClickListener(ourOnPreferenceClickListener);
        // The picker entry starts enabled only when the ringtone checkbox is already checked; the
        // change listener keeps the two in step afterwards.
        ringtoneSelectPreference.setEnabled(ringtonePreference.isChecked());

        aboutPreference = findPreference(getString(R.string.preference_about));
        aboutPreference.setOnPreferenceClickListener(ourOnPreferenceClickListener);

        feedbackPreference = findPreference(getString(R.string.preference_feedback));
        feedbackPreference.setOnPreferenceClickListener(ourOnPreferenceClickListener);

        expertModePreference = (SwitchPreferenceCompat) findPreference(getString(R.string.preference_expert_mode));
        expertModePreference.setOnPreferenceChangeListener(ourOnPreferenceChangeListener);

        // Registered here and unregistered in onDestroy, so the pair must stay on these two
        // lifecycle callbacks.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContextFromActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    // Adds top padding to the preference list
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the top padding is replaced with the hSpace dimension; the other three sides keep
        // whatever the superclass set.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            int topPaddingPx = getResources().getDimensionPixelSize(R.dimen.hSpace);
            view.setPadding(view.getPaddingLeft(), topPaddingPx, view.getPaddingRight(), view.getPaddingBottom());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Counterpart of the registration in onCreate; without it the destroyed fragment would go
        // on receiving change callbacks.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * The default does nothing, so the screen shows only main_preferences.
     */
    protected void addPreferencesOnTop() {
        // override and addPreferencesFromResource@PreferenceFragmentCompat(..) with your own preference resource.
    }

    protected OurOnPreferenceClickListener createPreferencesClickListener() {
        return new OurOnPreferenceClickListener();
    }

    protected OurOnPreferenceChangeListener createPreferencesChangeListener() {
        return new OurOnPreferenceChangeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns to the front, it logs a page impression and posts the
        // settings title on the default EventBus for subscribers of UpdateActionBarTitleEvent.
        AnalyticsTrackerInstance.trackPI("settings");
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.settings)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker is ignored, leaving the stored ringtone unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case (ACTIVITY_RESULT_SELECT_RINGTONE): {
                // The picked URI is null when the user chooses no sound; saveRingtoneInPreferences
                // turns that into an empty string.
                if (isAdded()) {
                    final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    saveRingtoneInPreferences(uri);
                }
                break;
            }
        }
    }

    /**
     * Stores the URI as a string, and null becomes an empty string. Because the key then exists,
     * getSavedRingtoneInPreferences returns that stored value rather than the default. apply
     * writes to disk asynchronously.
     */
    void saveRingtoneInPreferences(Uri ringtoneUri) {
        final SharedPreferences.Editor editor = preferences.edit();
        final String editedRingtoneUri = ringtoneUri != null ? ringtoneUri.toString() : "";
        editor.putString("STORE_SELECTED_RINGTONE", editedRingtoneUri).apply();
    }

    /**
     * Returns the host activity, used as the context for the default shared preferences.
     */
    Context getContextFromActivity() {
        return getActivity();
    }

    /**
     * Returns the stored ringtone URI string, or the system default notification sound URI when
     * nothing was ever stored, or null when the fragment is not attached.
     */
    String getSavedRingtoneInPreferences() {
        String savedRingtone = null;

        if (isAdded()) {
            String defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            savedRingtone = preferences.getString("STORE_SELECTED_RINGTONE", defaultRingtone);
        }

        return savedRingtone;
    }

    /**
     * Builds a notification-type picker request that preselects the stored or default sound and
     * uses the dialog title from resources.
     */
    Intent getSelectRingtoneIntent() {
        String ringtone = getSavedRingtoneInPreferences();
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selectRingtoneDialogTitle));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
        return intent;
    }

    /**
     * The result arrives in onActivityResult under ACTIVITY_RESULT_SELECT_RINGTONE.
     */
    void startSelectRingToneActivity() {
        final Intent intent = getSelectRingtoneIntent();
        startActivityForResult(intent, ACTIVITY_RESULT_SELECT_RINGTONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Callbacks can arrive while detached, and the getString calls below need the fragment
        // attached.
        if (!isAdded()) return;

        String prefKeyToTrack = null;
        String prefValueToTrack = null;

        String pinKey = getString(R.string.preference_pin_enabled);
        String notif1to1Key = getString(R.string.preference_enable_ringtone_message);
        String vibrate1to1Key = getString(R.string.preference_enable_vibrate_message);
        String notifGroupKey = getString(R.string.preference_enable_ringtone_group);
        String vibrateGroupKey = getString(R.string.preference_enable_vibrate_group);

        // Maps each of five keys to a short analytics label and reads its boolean value. For
        // example, switching the PIN preference on sends event, settings, pin, true. Any other key
        // leaves both values null, so no event is sent.
        if (s.equals(pinKey)) {
            prefKeyToTrack = "pin";
            prefValueToTrack = Boolean.toString(sharedPreferences.getBoolean(pinKey, false));
        } else if (s.equals(notif1to1Key)) {
            prefKeyToTrack = "1to1notif";
            prefValueToTrack = Boolean.toString(sharedPreferences.getBoolean(notif1to1Key, false));
        } else if (s.equals(vibrate1to1Key)) {
            prefKeyToTrack = "1to1vibr";
            prefValueToTrack = Boolean.toString(sharedPreferences.getBoolean(vibrate1to1Key, false));
        } else if (s.equals(notifGroupKey)) {
            prefKeyToTrack = "groupnotif";
            prefValueToTrack = Boolean.toString(sharedPreferences.getBoolean(notifGroupKey, false));
        } else if (s.equals(vibrateGroupKey)) {
            prefKeyToTrack = "groupvibr";
            prefValueToTrack = Boolean.toString(sharedPreferences.getBoolean(vibrateGroupKey, false));
        }

        if (prefKeyToTrack != null) {
            AnalyticsTrackerInstance.trackEvent("event", "settings", prefKeyToTrack, prefValueToTrack);
        }

        // Logged for every key, so untracked keys show up as null=null.
        LogUtils.d("Prefs", "Prefs key " + s + " is tracked as " + prefKeyToTrack + "=" + prefValueToTrack);
    }

    /**
     * Returning true marks the click as handled; false lets the default preference handling run.
     */
    protected class OurOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final boolean returnValue;
            if (preference == ringtoneSelectPreference) {
                // Starting the picker needs an attached fragment; when detached, the click is
                // reported as unhandled.
                if (isAdded()) {
                    startSelectRingToneActivity();
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            } else if (preference == aboutPreference) {
                Intent intent = new Intent(getActivity(), aboutActivityClass);
                startActivity(intent);
                returnValue = true;
            } else if (preference == feedbackPreference) {
                // UserVoice is configured again on every click, just before it is launched.
                UserVoiceConfiguration.initialize(getContext());
                UserVoice.launchUserVoice(getContext());
                returnValue = true;
            } else {
                returnValue = false;
            }
            return returnValue;
        }
    }

    /**
     * Returning true lets the preference store newValue and false rejects it. Any preference other
     * than the two wired in onCreate is rejected.
     */
    protected class OurOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final boolean returnValue;
            if (preference == ringtonePreference) {
                final boolean enableRingTone = (Boolean) newValue;
                if (isAdded()) {
                    ringtoneSelectPreference.setEnabled(enableRingTone);
                    // First time clicking "Ringtone"-checkbox automatically saves the default Notification sound to preferences
                    if (enableRingTone) {
                        // Writes back the saved URI, or the default notification URI when none
                        // exists, so later reads find an explicit value. A stored empty string is
                        // left alone.
                        final String ringtoneUri = getSavedRingtoneInPreferences();
                        if (!TextUtils.isEmpty(ringtoneUri)) {
                            saveRingtoneInPreferences(Uri.parse(ringtoneUri));
                        }
                    }
                }
                // True even when detached, so the checkbox state is still saved.
                returnValue = true;
            } else if (preference == expertModePreference) {
                final boolean enabled = (Boolean) newValue;
                // The value is also copied into MessengerSettings; the switch itself persists it
                // once true is returned.
                messengerSettings.setExpertModeEnabled(enabled);
                returnValue = true;
            } else {
                returnValue = false;
            }
            return returnValue;
        }
    }

}
