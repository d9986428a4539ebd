/*
 * Runs the lock-screen settings: an enable checkbox, a PIN-change entry, a timeout list and a
 * fingerprint switch, all persisted through static LockScreenActivity helpers. Each PIN step opens
 * a PinDialogFragment with a request code, and onPinDialogDismissed routes the result by that
 * code. Codes 1 and 2 enter and confirm a first PIN, and code 4 checks the current PIN before
 * locking is disabled. Codes 3, 5 and 6 check the current PIN, take a new one and confirm it. The
 * candidate PIN is kept in newPin between the entry and confirm dialogs, and the fingerprint
 * switch is re-evaluated after each change of the lock state.
 */
package com.meltarix.portal.preferences;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.portal.fingerprint.FingerPrintAuthenticator;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import javax.inject.Inject;

public class PinPreferenceFragment extends PreferenceFragmentCompat implements PinDialogFragment.PinDialogCallback {

    private static final String PREFERENCE_LOCK_SCREEN = "lock_screen";
    private static final String PREFERENCE_LOCK_SCREEN_PIN = "lock_screen_pin";
    private static final String PREFERENCE_LOCK_TIMEOUT = "lock_screen_timeout";
    private static final String PREFERENCE_FINGERPRINT = "use_fingerprint";
    private static final String STATE_NEW_PIN = "state_new_pin";
    private ListPreference timeoutPreference;
    private CheckBoxPreference chkEnableScreenLock;
    /**
     * Holds the PIN typed at step 1 or 5 until the confirm step (2 or 6) compares against it. It
     * is kept in the saved state because those confirm steps call newPin.equals.
     */
    private String newPin;

    @Inject
    Tracker trackerHelper;

    private SwitchPreferenceCompat useFingerPrintSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores a candidate PIN when the fragment is recreated while a confirm dialog is
            // pending.
            newPin = savedInstanceState.getString(STATE_NEW_PIN);
        }
        // Injection runs before the preferences are set up, because trackerHelper is needed later
        // when a new PIN is confirmed.
        ComponentProvider.getApplicationComponent().inject(this);

        addPreferencesFromResource(R.xml.global_lock_prefs);

        timeoutPreference = (ListPreference) findPreference(PREFERENCE_LOCK_TIMEOUT);
        chkEnableScreenLock = (CheckBoxPreference) findPreference(PREFERENCE_LOCK_SCREEN);

        final PreferenceScreen editEnterLockPin = (PreferenceScreen) findPreference(PREFERENCE_LOCK_SCREEN_PIN);
        useFingerPrintSwitch = (SwitchPreferenceCompat) findPreference(PREFERENCE_FINGERPRINT);

        editEnterLockPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request 3 starts the change flow by asking for the current PIN first.
                PinDialogFragment dialogFragment = PinDialogFragment.newInstance(3);
                dialogFragment.show(getChildFragmentManager(), "PinDialogFragment");
                return true;
            }
        });

        initTimeoutPreference();
        initEnableScreenLockCheckPreference();
        initFingerprintPreference();
    }

    protected void initFingerprintPreference() {
        // Fingerprint support is only checked on API 23 and above; on older devices the switch is
        // always hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerPrintAuthenticator authenticator = new FingerPrintAuthenticator(MailApplication.app);
            useFingerPrintSwitch.setVisible(authenticator.supportsFingerPrint());
            // The switch is enabled only when a fingerprint is available and the screen lock is
            // checked, so it must be re-run whenever the checkbox changes.
            useFingerPrintSwitch.setEnabled(authenticator.fingerPrintAvailable() && chkEnableScreenLock.isChecked());
            useFingerPrintSwitch.setSummary(authenticator.fingerPrintAvailable() ?
                    R.string.lock_screen_setting_fingerprint_summary_enabled : R.string.lock_screen_setting_fingerprint_summary_disabled);
        } else {
            useFingerPrintSwitch.setVisible(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it before the confirm step reads it.
        outState.putString(STATE_NEW_PIN, newPin);
    }

    private void initTimeoutPreference() {
        // The stored int is turned into a string so the list can select the matching entry value,
        // and the summary then shows that entry's label.
        timeoutPreference.setValue(String.valueOf(LockScreenActivity.getTimeoutValue(MailApplication.app)));
        timeoutPreference.setSummary(timeoutPreference.getEntry());

        timeoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String summary = o.toString();
                timeoutPreference.setValue(summary);
                timeoutPreference.setSummary(timeoutPreference.getEntry());
                // Persists the chosen value as an int; for example, the entry value "300" is
                // stored as 300. Integer.parseInt throws if an entry value is not numeric.
                LockScreenActivity.setTimeoutValue(MailApplication.app, Integer.parseInt(timeoutPreference.getValue()));
                return true;
            }
        });
    }

    private void initEnableScreenLockCheckPreference() {
        chkEnableScreenLock.setChecked(LockScreenActivity.isLockingEnabled(MailApplication.app));
        chkEnableScreenLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean rv = false;
                Boolean checked = (Boolean) o;
                // Unchecking while locking is on opens request 4 and returns true, so the box
                // unchecks at once. processDisablePinRequest re-checks it on cancel or a wrong
                // PIN.
                if (checked == false && LockScreenActivity.isLockingEnabled(MailApplication.app)) {
                    PinDialogFragment dialogFragment = PinDialogFragment.newInstance(4);
                    dialogFragment.show(getChildFragmentManager(), "PinDialogFragment");
                    rv = true;

                } else {
                    // Every other change opens request 1 and returns false, so the box keeps its
                    // state until a confirmed PIN sets it.
                    PinDialogFragment dialogFragment = PinDialogFragment.newInstance(1);
                    dialogFragment.show(getChildFragmentManager(), "PinDialogFragment");
                }
                return rv;
            }
        });
    }

    @Override
    public void onPinDialogDismissed(boolean positive, int requestCode, String enteredPin) {
        // Requests 1 and 2 act only on a positive result, so cancelling them leaves the lock state
        // untouched. Requests 3 to 6 receive the positive flag themselves.
        if (positive && requestCode == 1) {
            processPositiveButtonAndNewPin(enteredPin);
        } else if (positive && requestCode == 2) {
            processPositiveButtonAndConfirmPin(enteredPin);
        } else if (requestCode == 4) {
            processDisablePinRequest(positive, enteredPin);
        } else if (requestCode == 3) {
            processEnterPin(positive, enteredPin);
        } else if (requestCode == 5) {
            processChangePinWithNewPin(positive, enteredPin);
        } else if (requestCode == 6) {
            processChangePinAndConfirmPin(positive, enteredPin);
        }
    }

    private void processChangePinAndConfirmPin(boolean positive, String enteredPin) {
        if (positive) {
            // Only the PIN is replaced here; the locking flag and the checkbox stay as they are.
            if (newPin.equals(enteredPin)) {
                LockScreenActivity.setPin(MailApplication.app, newPin);
            } else {
                showSnackbarWrongPin(R.string.account_settings_lock_pin_confirm_wrong);
            }
        }
    }

    private void processChangePinWithNewPin(boolean positive, String enteredPin) {
        if (positive) {
            // Exactly four characters are required, so "123" and "12345" are both rejected.
            if (enteredPin.length() == 4) {
                newPin = enteredPin;
                PinDialogFragment dialogFragment = PinDialogFragment.newInstance(6);
                dialogFragment.show(getChildFragmentManager(), "PinDialogFragment");
            } else {
                showSnackbarWrongPin(R.string.account_settings_lock_pin_wronglength);
            }
        }
    }

    private void processEnterPin(boolean positive, String enteredPin) {
        if (positive) {
            // The entered PIN must match the stored one before request 5 asks for a new PIN.
            if (LockScreenActivity.getPin(MailApplication.app).equals(enteredPin)) {
                PinDialogFragment dialogFragment = PinDialogFragment.newInstance(5);
                dialogFragment.show(getChildFragmentManager(), "PinDialogFragment");
            } else {
                showSnackbarWrongPin(R.string.account_settings_lock_pin_wrong);
            }
        }
    }

    private void processDisablePinRequest(boolean positive, String enteredPin) {
        // The three branches are: correct PIN (disable locking), cancel (restore the checkbox), or
        // wrong PIN (restore the checkbox and show an error).
        if (positive && LockScreenActivity.getPin(MailApplication.app).equals(enteredPin)) {
            LockScreenActivity.setLockingEnabled(MailApplication.app, false);
            chkEnableScreenLock.setChecked(false);
            useFingerPrintSwitch.setEnabled(false);
        } else if (!positive) {
            chkEnableScreenLock.setChecked(true);
            // Recomputes the fingerprint switch because the checkbox is checked again.
            initFingerprintPreference();
        } else {
            chkEnableScreenLock.setChecked(true);
            initFingerprintPreference();
            showSnackbarWrongPin(R.string.account_settings_lock_pin_confirm_wrong);
        }
    }

    private void processPositiveButtonAndConfirmPin(String enteredPin) {
        if (newPin.equals(enteredPin)) {
            // Locking is enabled and the PIN is stored only after both entries match, and then the
            // enabled event is tracked.
            LockScreenActivity.setLockingEnabled(MailApplication.app, true);
            LockScreenActivity.setPin(MailApplication.app, newPin);
            chkEnableScreenLock.setChecked(true);
            initFingerprintPreference();
            trackerHelper.callTracker(TrackerSection.PIN_LOCK_ENABLED);
        } else {
            showSnackbarWrongPin(R.string.account_settings_lock_pin_confirm_wrong);
        }
    }

    private void processPositiveButtonAndNewPin(String enteredPin) {
        if (enteredPin.length() == 4) {
            newPin = enteredPin;
            PinDialogFragment dialogFragment = PinDialogFragment.newInstance(2);
            dialogFragment.show(getChildFragmentManager(), "PinDialogFragment");
        } else {
            // On a wrong length the checkbox and the fingerprint switch are forced off, because
            // this step belongs to turning the lock on.
            chkEnableScreenLock.setChecked(false);
            useFingerPrintSwitch.setEnabled(false);
            showSnackbarWrongPin(R.string.account_settings_lock_pin_wronglength);
        }
    }

    private void showSnackbarWrongPin(int messageId) {
        // Needs the fragment's view, so it only works after the view has been created.
        Snackbar snackbar = Snackbar.make(getView(), messageId, Snackbar.LENGTH_LONG);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

}
