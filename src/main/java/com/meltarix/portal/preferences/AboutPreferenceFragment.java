/*
 * Builds the About screen of the settings from an XML preference resource and wires up three
 * entries: the agof tracking checkbox, a licences entry and a version entry. onCreate loads the
 * resource before any init method runs, because each init method looks up its preference by key.
 * The version entry's summary is built from a brand label, the package version and a
 * push-registration marker. Tapping the version entry often enough opens a PIN dialog that can
 * switch on the messenger feature.
 */
package com.meltarix.portal.preferences;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.k9ui.restmail.RESTPushRegistrar;
import com.meltarix.portal.k9ui.utils.MessengerHelper;

import de.infonline.lib.IOLSession;
import de.psdev.licensesdialog.LicensesDialogFragment;

import timber.log.Timber;

public class AboutPreferenceFragment extends PreferenceFragmentCompat {
    private static final String LICENCES_PREFERENCE = "licences_preference";
    private static final String APP_VERSION_PREFERENCE = "app_version";
    /**
     * The tap count is checked before it is incremented, so the first PIN dialog opens on the 18th
     * tap, when the count read is 17.
     */
    private static final int MESSENGER_ACTIVATION_THRESHOLD = 17;

    /**
     * The tap counter for the version entry. It lives only in this fragment instance, is not
     * written to the saved state, and is reset to 0 whenever the dialog opens.
     */
    private int numberOfVersionClicks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the init calls, since findPreference only finds keys once the resource
        // has been loaded.
        addPreferencesFromResource(R.xml.about_preferences);
        initLicencesPreference();
        initVersionInfoPreference();
        initAgofPreference();
    }

    private void initAgofPreference() {
        CheckBoxPreference agofPreference = (CheckBoxPreference) findPreference("preference_use_agof");
        // Tracking counts as available only when the agof app-name string is non-empty and the
        // feature flag is true. Otherwise the checkbox is hidden and gets no listener.
        boolean hasAgofTracking = getString(R.string.agof_appname).length() > 0 && getResources().getBoolean(R.bool.feature_agof);
        if (hasAgofTracking) {
            agofPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;
                    // Unchecking ends the running IOLSession at once, while checking does nothing
                    // extra here. Returning true lets the preference store the new value in both
                    // cases.
                    if (!isChecked) {
                        IOLSession.terminateSession();
                    }
                    return true;
                }
            });
        } else {
            agofPreference.setVisible(false);
        }
    }

    private void initLicencesPreference() {
        Preference licencesPreference = findPreference(LICENCES_PREFERENCE);
        licencesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Builds the notices dialog from the raw libs resource with the licences theme and
                // AppCompat styling. It is shown without a tag, and returning true marks the click
                // as handled.
                LicensesDialogFragment fragment = new LicensesDialogFragment.Builder(getActivity())
                        .setNotices(R.raw.libs)
                        .setThemeResourceId(R.style.Theme_Android_Mail_LicencesDialog)
                        .setUseAppCompat(true)
                        .build();
                fragment.show(getFragmentManager(), null);
                return true;
            }
        });
    }

    private void initVersionInfoPreference() {
        Preference version = findPreference(APP_VERSION_PREFERENCE);
        // The summary starts as the brand label, and version data is appended to it.
        String versionSummary = getBrandForVersionSummary();
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example, versionName "5.1" and versionCode 123 give "<label> 5.1 (123)". A push
            // registration then appends "(GCM)" with no space, and a fixed second line follows
            // after the newline.
            versionSummary += " " + pi.versionName +
                    " (" + pi.versionCode + ")";
            if (RESTPushRegistrar.isRegisteredForCloudMessaging(getActivity())) {
                versionSummary += "(GCM)";
            }
            versionSummary = versionSummary + "\n1.2.33-SNAPSHOT";

        } catch (PackageManager.NameNotFoundException ex) {
            // getPackageInfo is the first call in the try block, so on failure the summary keeps
            // only the brand label.
            Timber.d(ex,"Exception while getting version info");
        }

        version.setSummary(versionSummary);
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleVersionLabelClick();
                return true;
            }
        });
    }

    private void handleVersionLabelClick() {
        // Once the messenger is enabled the dialog never opens again, and taps only keep
        // incrementing the counter.
        if (numberOfVersionClicks >= MESSENGER_ACTIVATION_THRESHOLD && !MessengerHelper.isMessengerEnabled()) {
            numberOfVersionClicks = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View v = getActivity().getLayoutInflater().inflate(R.layout.pin_dialogfragment, null, false);
            final EditText pinEditText = (EditText) v.findViewById(R.id.pin_dialog_edittext);
            pinEditText.setHint("");
            pinEditText.requestFocus();
            builder.setView(v);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // TextUtils.equals compares the characters of the Editable with the fixed
                    // literal, so the types of the two values do not matter. A mismatch just
                    // dismisses the dialog, with no message.
                    if (TextUtils.equals("19056742", pinEditText.getText())) {
                        Toast.makeText(getActivity(), "Close the app, remove it from the Android Recent apps, " +
                                "start the app and the Messenger will be available. Enjoy!", Toast.LENGTH_LONG).show();
                        // The toast asks the user to restart the app before the messenger appears.
                        MessengerHelper.enableMessenger();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            // Not cancelable, so the back key and outside touches cannot close it; only the two
            // buttons can.
            dialog.setCancelable(false);
            // Shows the soft keyboard together with the dialog, matching the focus requested on
            // the input field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
        // Runs on every tap, including the one that opened the dialog, so the count is 1
        // afterwards and the next dialog needs 17 more taps.
        numberOfVersionClicks++;
    }

    @SuppressLint("SwitchIntDef")
    private String getBrandForVersionSummary() {
        String versionSummary = "";
        // Brand codes 0 to 3 each map to a label. Any other code keeps the initial value.
        switch (BrandHelper.detectBrand(getActivity().getPackageName())) {
            case 0:
                versionSummary = "GMX Mail";
                break;
            case 1:
                versionSummary = "WEB.DE Mail";
                break;
            case 2:
                versionSummary = "Mail.com Mail";
                break;
            case 3:
                versionSummary = "1und1 Mail";
                break;
        }
        return versionSummary;
    }

    /**
     * Left empty because the preferences are loaded in onCreate through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }
}
