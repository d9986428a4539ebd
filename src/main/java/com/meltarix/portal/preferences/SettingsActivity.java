/*
 * Builds the settings start page in code and hosts it in the shared settings layout. The fragment
 * reads the account id from the activity's intent and looks the account up; the account entry
 * appears only when that lookup finds one. The general settings and about entries are always
 * added. Each entry's click is handed to Interactions, which opens the matching activity.
 */
package com.meltarix.portal.preferences;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.ui.BaseActivity;

/**
 * The entry to the settings: those of the current account (extra "SettingsFragment.AccountId"),
 * the app's general settings and the about screen.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Intent extra with the id of the account whose settings entry should appear.
     */
    static final String EXTRA_ACCOUNT_ID = "SettingsFragment.AccountId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // A restored fragment is kept on recreation instead of being replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The screen has no XML; all preferences are created in onCreatePreferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preference manager's context is used so the created preferences match its
            // styling.
            final Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            // Without the extra the invalid account id is looked up, and the account entry is
            // added only if that lookup returns an account.
            long accountId = getActivity().getIntent().getLongExtra(EXTRA_ACCOUNT_ID, AccountHelper.ACCOUNT_ID_INVALID);
            // Final because the click listener below captures it.
            final Account account = Preferences.getPreferences(context).getAccount(accountId);

            if (account != null) {
                Preference accountSettings = new Preference(context);
                accountSettings.setTitle(R.string.settings_account_title);
                // The summary shows the account description, so the user sees which account the
                // entry belongs to.
                accountSettings.setSummary(account.getDescription());
                accountSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Interactions.startAccountSettings(getActivity(), account);
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
                screen.addPreference(accountSettings);
            }

            // Added after the account entry, so the order on screen is account, general, about.
            Preference generalSettings = new Preference(context);
            generalSettings.setTitle(R.string.settings_general_title);
            generalSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Interactions.startGlobalSettings(getActivity());
                    return true;
                }
            });
            screen.addPreference(generalSettings);

            Preference about = new Preference(context);
            about.setTitle(R.string.settings_about_title);
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Interactions.startAboutScreen(getActivity());
                    return true;
                }
            });
            screen.addPreference(about);

            // Setting the screen last makes all the added entries appear at once.
            setPreferenceScreen(screen);
        }
    }
}
