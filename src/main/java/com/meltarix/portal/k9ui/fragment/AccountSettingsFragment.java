/*
 * Builds and runs the settings screen for one account. onCreate finds the account from the hosting
 * activity's intent, inflates the preference XML and runs each init method; each one copies
 * current values from the Account into its widgets and attaches change listeners. Most listeners
 * write straight to the Account and save it, but saveSettings also writes notification, push,
 * check interval, default-account and ringtone state back on every onStop, then reschedules
 * polling, restarts pushers or resets MailService. Contact sync goes through a permission flow and
 * the nested ContactSyncDialog, and both report back by setting the sync checkbox. PGP entries
 * appear only for some brands on REST accounts and are rebuilt when the PGP setup activity
 * returns.
 */
package com.meltarix.portal.k9ui.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.Preference.OnPreferenceClickListener;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.Account.FolderMode;
import com.melletix.k9.BaseAccount;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.AccountSetupDetailsActivity;
import com.melletix.k9.activity.setup.AccountSetupOutgoing;
import com.melletix.k9.service.MailService;
import com.meltarix.davsync.syncservice.SyncSetup;
import com.meltarix.davsync.syncservice.utils.ServiceOperation;
import com.meltarix.portal.authorities.AbstractAuthorityAsyncTask;
import com.meltarix.portal.authorities.EnableAuthorityAsyncTask;
import com.meltarix.portal.authorities.JsonAuthorityConfigFactoryFactory;
import com.meltarix.portal.authorities.WipeAuthorityAsyncTask;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.pgp.keychain.PGPKeysListActivity;
import com.meltarix.portal.ui.pgp.setup.PGPSetupActivity;
import com.meltarix.portal.ui.preferences.MaterialRingtonePreference;

import java.util.StringTokenizer;

import javax.inject.Inject;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

/**
 * Class which provides a fragment making modifications to the settings data for an {@link Account}.
 */
public class AccountSettingsFragment extends PreferenceFragmentCompat {

    /**
     * These keys must match the keys in R.xml.account_settings, because every init method finds
     * its widget through findPreference with them.
     */
    private static final String PREFERENCE_EMAIL = "account_settings_email";
    private static final String PREFERENCE_ACCOUNT_DEFAULT = "account_default";
    private static final String PREFERENCE_FREQUENCY = "account_check_frequency";
    private static final String PREFERENCE_SIGNATURE = "account_settings_signature";
    private static final String PREFERENCE_NOTIFY = "account_notify";
    private static final String PREFERENCE_VIBRATE = "account_vibrate";
    private static final String PREFERENCE_RINGTONE = "account_ringtone";
    private static final String PREFERENCE_INCOMING = "incoming";
    private static final String PREFERENCE_OUTGOING = "outgoing";
    private static final String PREFERENCE_NAME = "account_settings_name";
    /**
     * Fragment-manager tag under which ContactSyncDialog is shown.
     */
    private static final String POP_UP_TAG = "sync_settings_pop_up";
    /** key to store/retrieve the state of setting rest push for this account */
    public static final String PREFERENCE_REST_PUSH = "account_rest_push";
    /** key to store/retrieve the sync contacts setting */
    private static final String PREFERENCE_SYNC_CONTACTS = "create_sync_service";
    /**
     * Custom Tabs extra keys put on the view intent opened by the account-page preference.
     */
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final String MY_GMX_ACCOUNT_URL = "http://account.brand-one.example";
    private static final String MY_WEBDE_ACCOUNT_URL = "http://account.brand-two.example";
    /**
     * Word limit that shortenSignatureToSummary applies to the signature summary.
     */
    private static final int WORD_COUNT_IN_SIGNATURE_PREVIEW = 7;
    /**
     * Request code for the PGP setup activity; onActivityResult compares against it to rebuild the
     * security section.
     */
    private static final int REQ_PGP_SETUP = 1001;

    protected static final String PREFERENCE_PERSONAL_SETTINGS_CATEGORY = "account_settings_personal";
    /**
     * Used as the parent category when the default-account, push, sync and outgoing entries are
     * removed, so those entries must sit directly in this category in the XML.
     */
    protected static final String PREFERENCE_SYNC_CONTACTS_CATEGORY = "account_settings_sync";
    protected static final String PREFERENCE_MY_EMAIL_SETTINGS = "my_email_settings";
    /**
     * Interval, in minutes as a string, that the check-frequency list is reset to whenever the
     * push checkbox changes.
     */
    public static final String POLL_DEFAULT_30 = "30";

    private static final String PREFERENCE_SECURITY_CATEGORY = "account_security_settings";
    private static final String PREFERENCE_SECURITY_LIST_KEYS = "account_security_list_keys";
    private static final String PREFERENCE_SECURITY_SETUP_PGP = "account_security_setup_pgp";

    /**
     * Set once the incoming-server screen has been opened; saveSettings uses it to force a pusher
     * restart while push is active.
     */
    private boolean mIncomingChanged = false;
    /**
     * Resolved in onCreate before any init method runs; every listener and saveSettings write to
     * this instance.
     */
    protected Account account;

    CheckBoxPreference mAccountDefault;
    CheckBoxPreference mAccountNotify;
    CheckBoxPreference mAccountVibrate;
    CheckBoxPreference mSyncPreference;
    MaterialRingtonePreference mAccountRingtone;
    EditTextPreference mSignaturePreference;
    EditTextPreference mAccountDescriptionPreference;
    ListPreference mCheckFrequency;
    CheckBoxPreference mUsingPush;
    EditTextPreference mNamePreference;

    /**
     * Request code shared by both requestPermissions calls, so every contacts permission result
     * arrives in onRequestPermissionsResult under this value.
     */
    public static final int REQUEST_CONTACTS = 1;

    /**
     * The order matters: onRequestPermissionsResult reads the results by index, READ_CONTACTS first.
     */
    private static final String[] PERMISSIONS_CONTACT = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Filled by the application component in onCreate; the push and permission handlers use it, so
     * injection has to come before any user interaction.
     */
    @Inject
    Tracker trackerHelper;

    /**
     * Confirmation shown when the user turns contact sync off; it asks whether synced contacts
     * should be removed and reports the final checkbox state to the target fragment.
     */
    public static class ContactSyncDialog extends DialogFragment {

        private static final String LOGIN_NAME = "login_name";
        private static final String ACCOUNT_UUID = "account_UUID";

        /**
         * Account data travels in the arguments bundle, and the settings fragment is set as target
         * so the dialog can reach it from its buttons.
         */
        public static ContactSyncDialog newInstance(String loginName, String accountUUID,
                                                    AccountSettingsFragment referenceFragment) {

            ContactSyncDialog dialog = new ContactSyncDialog();
            dialog.setTargetFragment(referenceFragment, 0);

            Bundle b = new Bundle();
            b.putString(LOGIN_NAME, loginName);
            b.putString(ACCOUNT_UUID, accountUUID);

            dialog.setArguments(b);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            // LOGIN_NAME is only used as the marker that arguments were supplied; the account
            // itself is looked up by UUID below.
            if(args == null || ! args.containsKey(LOGIN_NAME)){
                throw new IllegalArgumentException("onCreateDialog cannot return null");
            }

            final Account account = Preferences.getPreferences(getContext()).getAccount(getArguments().
                    getString(ACCOUNT_UUID));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // setCancelable(false) forces a yes or no, so one of the two handlers always runs and
            // the checkbox is always updated.
            builder.setMessage(R.string.account_setup_names_remove_contacts_question)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Yes wipes the contacts authority for this account in the background,
                            // then unchecks the sync preference.
                            new WipeAuthorityAsyncTask(getContext(),
                                    account.getLazyAndroidAccount(getContext()))
                                    .execute(ContactsContract.AUTHORITY);

                            refreshFragment(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No leaves contacts untouched and sets the checkbox back to checked,
                            // since the change listener refused the uncheck.
                            dialog.cancel();
                            refreshFragment(true);
                        }
                    });

            return builder.create();
        }

        /**
         * Does nothing when there is no target or it is another type, because instanceof is false
         * for null.
         */
        public void refreshFragment(final boolean newSettings) {
            Fragment fragment = getTargetFragment();
            if(fragment instanceof AccountSettingsFragment) {
                ((AccountSettingsFragment) fragment).syncSettingsChangedInPopUp(newSettings);
            }
        }
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String s) {
        // Empty on purpose: the preferences are inflated in onCreate via addPreferencesFromResource(...).
    }

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // Injection runs first so that trackerHelper is set before any listener can fire.
        ComponentProvider.getApplicationComponent().inject(this);

        // The account UUID comes from the hosting activity's intent under "ACCOUNT_UUID", not from
        // fragment arguments; the lookup result is used without a null check, so the extra must
        // name an existing account.
        String accountUuid = getActivity().getIntent().getStringExtra("ACCOUNT_UUID");
        account = Preferences.getPreferences(getActivity()).getAccount(accountUuid);
        // The XML has to be inflated before the init calls below, since each of them calls
        // findPreference.
        addPreferencesFromResource(R.xml.account_settings);

        BaseAccount[] accounts = Preferences.getPreferences(getActivity()).getAccounts();

        initUserNamePreference();
        initEMailPreference();
        initSignaturePreference();
        initNotificationPreferences();
        // Must run before initDefaultAccountPreference: both fetch the same checkbox, and this one
        // attaches its listener while the later one may remove it.
        initServerPreferences();
        initDefaultAccountPreference(accounts);
        initSecurityPreference();
    }

    /**
     * Runs in onCreate and again after PGP setup returns, so a change in the account's PGP state
     * updates the section without recreating the screen.
     */
    private void initSecurityPreference() {

        Preference securityCategoryPreference = findPreference(PREFERENCE_SECURITY_CATEGORY);
        Preference setupPGPPreference = findPreference(PREFERENCE_SECURITY_SETUP_PGP);
        Preference listPGPKeysPreference = findPreference(PREFERENCE_SECURITY_LIST_KEYS);

        //Hide pgp preference if account protocol is not REST, or account brand is not GMX DE/Com. or WEB DE
        boolean accountIsUsingRest = account.isUsingRestStore();
        boolean isBrandPGPEnabled = (account.isGMXNet() || account.isGMXCom() || account.isWEBDE());
        boolean isPgpPossible = MailProviderClient.isPGPSetupPossible(account.getId());
        // The section stays only for a REST account of one of three brands; for one of those
        // three, MailProviderClient.isPGPSetupPossible must also be true. Otherwise the whole
        // category is removed.
        if (isBrandPGPEnabled && accountIsUsingRest &&
                (!account.isGMXCom() || isPgpPossible)) {

            boolean isPgpEnabled = MailProviderClient.isAccountPGPEnabled(account.getId());
            // The list-keys entry is visible only once PGP is enabled for the account, and
            // visibility is set only when it differs.
            if (listPGPKeysPreference.isVisible() != isPgpEnabled) {
                listPGPKeysPreference.setVisible(isPgpEnabled);
            }

            setupPGPPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The setup activity is started for a result so that onActivityResult can
                    // re-run this method with REQ_PGP_SETUP.
                    final Intent pgpSetupIntent = new Intent(getContext(), PGPSetupActivity.class);
                    pgpSetupIntent.putExtra("accountIDKey", account.getId());
                    startActivityForResult(pgpSetupIntent, REQ_PGP_SETUP);
                    return true;
                }
            });

            listPGPKeysPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent pgpListKeysIntent = new Intent(getContext(), PGPKeysListActivity.class);
                    pgpListKeysIntent.putExtra("account_id", account.getId());
                    startActivity(pgpListKeysIntent);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(securityCategoryPreference);
        }
    }

    /**
     * Shows the current sender name as both text and summary, and hands edits to
     * handleNamePrefChanged, whose return value decides whether the edit is kept.
     */
    public void initUserNamePreference() {
        mNamePreference = (EditTextPreference) findPreference(PREFERENCE_NAME);
        String usersName = account.getName();
        mNamePreference.setText(usersName);
        mNamePreference.setSummary(usersName);
        mNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return handleNamePrefChanged(newValue.toString());
            }
        });
    }

    /**
     * Returns false for an empty name, e.g. "", so the preference keeps its old value and a toast
     * explains why. REST accounts hand the new name to ChangeSenderNameProgressFragment; other
     * accounts set it on the Account, update the stored identities and save. The summary is
     * updated on both paths.
     */
    private boolean handleNamePrefChanged(final String newName) {
        boolean rv = true;
        if (newName.length() < 1) {
            Toast.makeText(getActivity(), R.string.account_settings_sent_name_too_short, Toast.LENGTH_LONG).show();
            rv = false;
        } else {
            if(account.isUsingRestStore()) {
                ChangeSenderNameProgressFragment changeSenderFragment =
                        ChangeSenderNameProgressFragment.newInstance(account, newName);
                changeSenderFragment.show(getFragmentManager(), ChangeSenderNameProgressFragment.TAG);
            } else {
                long accountId = this.account.getId();
                account.setName(newName);
                MailProviderClient.updateNameForAccountIdentities(accountId, newName);
                account.save(Preferences.getPreferences(getActivity()));
            }
            mNamePreference.setSummary(newName);
        }
        return rv;
    }

    /**
     * Edits the account description; each accepted change is saved at once and mirrored into the
     * summary.
     */
    private void initEMailPreference() {
        mAccountDescriptionPreference = (EditTextPreference) findPreference(PREFERENCE_EMAIL);
        final String email = account.getDescription();
        mAccountDescriptionPreference.setSummary(email);
        mAccountDescriptionPreference.setText(email);
        mAccountDescriptionPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final String email = newValue.toString();
                        account.setDescription(email);
                        account.save(Preferences.getPreferences(getActivity()));
                        mAccountDescriptionPreference.setSummary(email);
                        return true;
                    }
                });
    }

    /**
     * The summary starts out as the full signature and is replaced by the shortened form after the
     * first edit.
     */
    private void initSignaturePreference() {
        mSignaturePreference = (EditTextPreference) findPreference(PREFERENCE_SIGNATURE);
        mSignaturePreference.setText(account.getSignature());
        mSignaturePreference.setSummary(account.getSignature());
        mSignaturePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String signature = newValue.toString();
                account.setSignature(signature);
                // A signature that is only whitespace is stored but marked as not used, and it is
                // always placed below quoted text.
                account.setSignatureUse(signature.trim().length() > 0);
                account.setSignatureBeforeQuotedText(false);
                account.save(Preferences.getPreferences(getActivity()));

                mSignaturePreference.setSummary(shortenSignatureToSummary(account.getSignature()));
                return true;
            }
        });
    }

    /**
     * Notify and vibrate are saved as soon as they change and again by saveSettings; the ringtone
     * is saved only in saveSettings, through the shared preference written here.
     */
    private void initNotificationPreferences() {
        mAccountNotify = (CheckBoxPreference) findPreference(PREFERENCE_NOTIFY);
        mAccountVibrate = (CheckBoxPreference) findPreference(PREFERENCE_VIBRATE);
        mAccountRingtone = (MaterialRingtonePreference) findPreference(PREFERENCE_RINGTONE);
        // The ringtone preference is given this fragment; onActivityResult forwards every result
        // to it.
        mAccountRingtone.setFragment(this);


        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Null stands for "no ringing", so a silent account starts with no ringtone selected even
        // if one is stored.
        String ringtone = (!account.getNotificationSetting().shouldRing()) ? null
                : account.getNotificationSetting().getRingtone();
        // commit writes synchronously, so the value is in place before the ringtone preference
        // reads it.
        prefs.edit().putString(PREFERENCE_RINGTONE, ringtone).commit();

        mAccountNotify.setChecked(account.isNotifyNewMail());
        mAccountVibrate.setChecked(account.getNotificationSetting().shouldVibrate());

        mAccountNotify.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                account.setNotifyNewMail((Boolean) newValue);
                account.save(Preferences.getPreferences(getActivity()));
                return true;
            }
        });
        mAccountVibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                account.getNotificationSetting().setVibrate((Boolean) newValue);
                account.save(Preferences.getPreferences(getActivity()));
                return true;
            }
        });
    }

    /**
     * With zero or one account (or a null array) the default-account entry is removed, since there
     * is nothing to choose between.
     */
    private void initDefaultAccountPreference(BaseAccount[] accounts) {
        mAccountDefault = (CheckBoxPreference) findPreference(PREFERENCE_ACCOUNT_DEFAULT);
        // setChecked does not fire the change listener attached in initServerPreferences, so
        // loading the state does not make the account default.
        mAccountDefault.setChecked(account.equals(Preferences.getPreferences(getActivity())
                .getDefaultAccount()));

        if (accounts == null || accounts.length < 2) {
            mAccountDefault.setEnabled(false);
            PreferenceCategory category = (PreferenceCategory) findPreference(PREFERENCE_SYNC_CONTACTS_CATEGORY);
            category.removePreference(mAccountDefault);
        }
    }

    /**
     * Order matters: setupPushPreference assigns mUsingPush, and setupCheckFreqPreference reads it
     * to enable the interval list and attach the push listener.
     */
    public void initServerPreferences() {

        setupSyncPreference();

        mAccountDefault = (CheckBoxPreference) findPreference(PREFERENCE_ACCOUNT_DEFAULT);
        mAccountDefault.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean checked = (Boolean) newValue;
                // Only checking makes the account default; unchecking does nothing here, because
                // another account has to be chosen to change the default.
                if (checked) {
                    Preferences.getPreferences(getActivity())
                        .setDefaultAccount(account);
                }
                return true;
            }
        });

        setupPushPreference();

        setupCheckFreqPreference();

        setupIncomingServerPreference();

        setupOutgoingServerPreference();

        setupMyEmailPreference();

        PreferenceCategory syncContactsCategory = (PreferenceCategory) findPreference(PREFERENCE_SYNC_CONTACTS_CATEGORY);

        // Accounts that send over REST have no editable outgoing server, so that entry is removed
        // after its click listener was set.
        if (account.isUsingRestTransport()) {
            syncContactsCategory.removePreference(findPreference(PREFERENCE_OUTGOING));
        }
    }

    private void setupIncomingServerPreference() {
        Preference incomingPreference = findPreference(PREFERENCE_INCOMING);

        incomingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The flag is set before the editor opens, whether or not anything is changed
                // there, and is read in saveSettings.
                mIncomingChanged = true;
                onIncomingSettings();
                return true;
            }
        });
    }

    private void setupOutgoingServerPreference() {
        Preference preference = findPreference(PREFERENCE_OUTGOING);

        preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onOutgoingSettings();
                return true;
            }
        });
    }

    /**
     * The account-page entry stays only for two brands; each gets its own title and page constant,
     * and any other account loses the entry.
     */
    private void setupMyEmailPreference() {
        PreferenceCategory userAccountCategory = (PreferenceCategory) findPreference(
                PREFERENCE_PERSONAL_SETTINGS_CATEGORY);

        Preference myEmailPreference = findPreference(PREFERENCE_MY_EMAIL_SETTINGS);

        final String url;
        boolean isWEBDEAccount = this.account.isWEBDE();
        boolean isGMXAccount = this.account.isGMXNet();

        if (!isWEBDEAccount && !isGMXAccount) {
            userAccountCategory.removePreference(myEmailPreference);
        } else {

            if (isGMXAccount) {
                myEmailPreference.setTitle(getString(R.string.account_settings_my_mail_title_gmx));
                url = MY_GMX_ACCOUNT_URL;
            } else if (isWEBDEAccount) {
                myEmailPreference.setTitle(getString(R.string.account_settings_my_mail_title_webde));
                url = MY_WEBDE_ACCOUNT_URL;
            } else {
                url = "";
            }

            myEmailPreference.setSummary(getString(R.string.account_settings_my_mail_summary));

            myEmailPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The session extra, present even with a null value, marks the view intent as
                    // a Custom Tabs request, and the toolbar colour extra tints that tab; a
                    // browser without Custom Tabs support opens the page normally.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    final Bundle extras = new Bundle();
                    extras.putString(EXTRA_CUSTOM_TABS_SESSION, null);
                    extras.putInt(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR,
                            getResources().getColor(R.color.customChromeTabActionBarColor));
                    intent.putExtras(extras);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * The list always uses the no-push entries; the stored interval, e.g. 30, is selected as "30",
     * so the stored value must be one of the list's entry values.
     */
    private void setupCheckFreqPreference() {
        mCheckFrequency = (ListPreference) findPreference(PREFERENCE_FREQUENCY);

        mCheckFrequency.setEntries(R.array.account_settings_check_frequency_entries_no_push);
        mCheckFrequency.setEntryValues(R.array.account_settings_check_frequency_values_no_push);

        String selectedIntervalValue = String.valueOf(account.getAutomaticCheckIntervalMinutes());

        mCheckFrequency.setValue(selectedIntervalValue);

        // The interval can be picked only when the push entry exists and is off; without the push
        // entry the list stays disabled.
        mCheckFrequency.setEnabled((mUsingPush != null) && !mUsingPush.isChecked());

        // Update the listeners that will manage the preferences relationships
        if (mUsingPush != null) {
            mUsingPush.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean pushEnabled = (Boolean) newValue;
                    if (pushEnabled) {
                        trackerHelper.callTracker(TrackerSection.PUSH_NOTIFICATION_ENABLED);
                        Timber.d("Push enabled");
                    } else {
                        trackerHelper.callTracker(TrackerSection.PUSH_NOTIFICATION_DISABLED);
                        Timber.d("Push disabled");
                    }
                    // Any push change resets the interval to 30 minutes and locks the list while
                    // push is on; saveSettings later replaces the interval with 180 minutes when
                    // push is checked.
                    mCheckFrequency.setValue(POLL_DEFAULT_30);
                    mCheckFrequency.setEnabled(!pushEnabled);
                    return true;
                }
            });
        }

        // OnPreferenceChangeListener necessary if we want to have Summary updated
        mCheckFrequency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newInterval = newValue.toString();
                mCheckFrequency.setValue(newInterval);
                return true;
            }
        });
    }

    /**
     * Any failure while reaching the remote store counts as not push-capable, and the push entry
     * is then removed from its category.
     */
    private void setupPushPreference() {
        boolean isPushCapable = false;
        try {
            isPushCapable = account.getRemoteStore().isPushCapable();
        } catch (Exception e) {
            Timber.e(e, "Could not get remote store");
        }

        // removePreference does not clear this field, so the later null checks only cover a key
        // missing from the XML; saveSettings still reads the removed checkbox, which is unchecked
        // for non-capable REST accounts.
        mUsingPush = (CheckBoxPreference) findPreference(PREFERENCE_REST_PUSH);

        if (!isPushCapable) {
            PreferenceCategory category = (PreferenceCategory) findPreference(PREFERENCE_SYNC_CONTACTS_CATEGORY);
            category.removePreference(mUsingPush);
        }

        if (mUsingPush != null) {
            // REST accounts use push when the remote store supports it,
            // other accounts reflect their folder push mode.
            if (account.isUsingRestStore()) {
                mUsingPush.setSummary(R.string.account_settings_rest_push_summary);
                mUsingPush.setChecked(isPushCapable && account.isUsingRestPush());
            } else {
                mUsingPush.setSummary(R.string.account_settings_imap_push_summary);
                mUsingPush.setChecked(!(account.getFolderPushMode().equals(FolderMode.NONE)));
            }
        }
    }

    /**
     * The listener is attached before the entry can be removed, and the checked state is filled in
     * later by an asynchronous lookup.
     */
    private void setupSyncPreference() {
        mSyncPreference = (CheckBoxPreference) findPreference(PREFERENCE_SYNC_CONTACTS);

        mSyncPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return handleSyncPrefChanged((Boolean) newValue);
            }
        });

        PreferenceCategory category = (PreferenceCategory) findPreference(PREFERENCE_SYNC_CONTACTS_CATEGORY);

        // Shown only when the brand's authority configuration includes the contacts authority.
        if (!showContactSyncSetting(mSyncPreference)) {
            mSyncPreference.setEnabled(false);
            category.removePreference(mSyncPreference);
        } else {
            new AbstractAuthorityAsyncTask(getContext(), new ServiceOperation<SyncSetup>() {
                @Override
                public void executeOn(final SyncSetup service) {
                    // The callback can arrive after the fragment is detached, so it checks isAdded
                    // before touching the activity and checks for a null context again on the UI
                    // thread.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Context context = getContext();
                                if (context != null) {
                                    mSyncPreference.setChecked(service.isSyncEnabled(
                                            account.getShallowAndroidAccount(context)));
                                }
                            }
                        });
                    }
                }
            }) {
            }.execute(ContactsContract.AUTHORITY);
        }
    }

    /**
     * Returns whether the checkbox should take the new value. Unchecking always returns false and
     * lets ContactSyncDialog set the final state; checking returns true only when both contact
     * permissions are already granted and enabling has been started. Any exception also returns
     * false, so the box keeps its old state.
     */
    private boolean handleSyncPrefChanged(final Boolean checked) {

        boolean rv = true;

        try {
            if (!checked) {
                rv = false;
                ContactSyncDialog d = ContactSyncDialog.newInstance(account.getLoginName(),
                        account.getUuid(), AccountSettingsFragment.this);
                d.show(getFragmentManager(), POP_UP_TAG);
            } else {
                boolean readContactsPermissionGranted = ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                boolean writeContactsPermissionGranted = ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                if (readContactsPermissionGranted && writeContactsPermissionGranted) {
                    new EnableAuthorityAsyncTask(getContext(), account.getLazyAndroidAccount(getContext()))
                            .execute(ContactsContract.AUTHORITY);
                } else {
                    rv = false;
                    // The checkbox stays unchecked for now; onRequestPermissionsResult checks it
                    // and enables sync once both permissions are granted.
                    requestContactsPermissions();
                }
            }
        } catch (Exception e) {
            rv = false;
            Timber.e(e, "Cannot setup syncing");
        }
        return rv;
    }

    /**
     * Requests the Read/Write Contact permissions.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestContactsPermissions() {
        // The request goes straight to the system only when neither permission needs a rationale;
        // otherwise a snackbar shows the rationale, and only if the view exists.
        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS) &&
                !shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_CONTACTS)) {
            // Contact permission has not been granted.
            requestPermissions(PERMISSIONS_CONTACT, REQUEST_CONTACTS);
        } else {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            final View view = getView();
            if (view != null) {
                showContactPermissionRequestSnackbar();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Example results: [GRANTED, DENIED] takes the denied branch; [GRANTED, GRANTED] enables
        // sync; an empty array, as when the request is interrupted, or a single GRANTED entry
        // changes nothing.
        if (requestCode == REQUEST_CONTACTS) {
            // grantResults[0] is READ_CONTACTS and grantResults[1] is WRITE_CONTACTS, because of
            // the order in PERMISSIONS_CONTACT.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED))) {
                // Permission request was denied.
                final View view = getView();
                if(view != null) {
                    // While a rationale can still be shown the user gets another chance to
                    // request; otherwise the system will not ask again, so the snackbar points to
                    // the app settings.
                    if(shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS) ||
                            shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_CONTACTS)) {
                        showContactPermissionRequestSnackbar();
                    } else {
                        // Snackbar pointing the user to the permission settings
                        Snackbar snackbar = ColoredSnackbar.make(view,
                                R.string.contactsync_read_write_contacts_permission_not_granted_goto_settings,
                                Snackbar.LENGTH_LONG
                        );
                        snackbar.show();
                    }
                }
                trackerHelper.callEnhancedTracker("account_settings", TrackerSection.PERMISSION_CONTACT_SETTINGS_DENIED);
            } else if (grantResults.length > 1) {
                // Contact permission was granted. Enable the Sync switch.
                mSyncPreference.setChecked(true);
                // Enabling is started here because handleSyncPrefChanged returned without doing it
                // when permissions were missing.
                new EnableAuthorityAsyncTask(getContext(), account.getLazyAndroidAccount(getContext()))
                        .execute(ContactsContract.AUTHORITY);
                trackerHelper.callEnhancedTracker("account_settings", TrackerSection.PERMISSION_CONTACT_SETTINGS_GRANTED);
            }
        }
    }

    /**
     * The snackbar stays until its action is tapped, and the action sends a new request with
     * REQUEST_CONTACTS, so the answer returns through onRequestPermissionsResult.
     */
    protected void showContactPermissionRequestSnackbar() {
        Snackbar snackbar = ColoredSnackbar.make(getView(),
                R.string.contactsync_read_write_contacts_permission_rational,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissions(PERMISSIONS_CONTACT, REQUEST_CONTACTS);
                    }
                });
        snackbar.show();
    }

    /**
     * Called by the contact sync dialog when it gets canceled or after the contacts have been wiped.
     *
     * @param newSettings the new checked state of the sync preference
     */
    public void syncSettingsChangedInPopUp(final boolean newSettings) {
        // Sets the checkbox directly, which does not fire the change listener, so the dialog is
        // not opened again.
        mSyncPreference.setChecked(newSettings);
    }

    private void onIncomingSettings() {
        AccountSetupDetailsActivity.actionEditIncomingSettings(getActivity(), account);
    }

    private void onOutgoingSettings() {
        AccountSetupOutgoing.actionEditOutgoingSettings(getActivity(), account);
    }

    /**
     * Shortens the signature to a size that can be consumed by the preference summary.
     *
     * @param fullSignature Signature to be shortened to a max of {@value #WORD_COUNT_IN_SIGNATURE_PREVIEW} words.
     * @return The signature shortened down to at most {@value #WORD_COUNT_IN_SIGNATURE_PREVIEW} words.
     */
    private static String shortenSignatureToSummary(final String fullSignature) {

        final StringTokenizer st;
        final StringBuilder sb;
        final String summary;

        // Example: "a b c d e f g h" gives "a b c d e f g ..."; exactly seven words gives no
        // ellipsis. Words split on whitespace, so a signature of only spaces returns "".
        if (fullSignature != null && fullSignature.length() > 0) {

            st = new StringTokenizer(fullSignature);
            sb = new StringBuilder();

            // The loop always makes seven passes; once tokens run out the remaining passes add
            // nothing.
            for (int i = 0; i < WORD_COUNT_IN_SIGNATURE_PREVIEW; ++i) {
                if (st.hasMoreTokens()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(st.nextToken());
                }
            }

            if (st.hasMoreTokens()) {
                sb.append(" ...");
            }

            summary = sb.toString();
        } else {
            summary = "";
        }

        return summary;
    }

    /**
     * Checks the account's brand configuration for the contacts authority; the checkbox parameter
     * is not used here.
     */
    protected boolean showContactSyncSetting(CheckBoxPreference syncPreference) {
        return new JsonAuthorityConfigFactoryFactory(getContext()).authorityConfigFactory(account.getEuebrand())
                .hasAuthority(ContactsContract.AUTHORITY);
    }

    @Override
    public void onStop() {
        super.onStop();
        // All state that is saved only here is lost if the fragment never reaches onStop.
        saveSettings();
    }

    protected void saveSettings() {
        if (mAccountDefault != null && mAccountDefault.isChecked()) {
            Preferences.getPreferences(getActivity()).setDefaultAccount(account);
        }

        // These calls repeat the per-listener saves and also store push, interval and ringtone,
        // which have no listener that writes to the Account.
        account.setNotifyNewMail(mAccountNotify.isChecked());
        account.getNotificationSetting().setVibrate(mAccountVibrate.isChecked());
        if (mUsingPush != null) {
            account.setUsingRestPush(mUsingPush.isChecked());
        }

        // The list value is parsed as an integer, so it must hold digits; e.g. "30" becomes 30
        // minutes unless push overrides it below.
        int refreshIntervalSelected = Integer.parseInt(mCheckFrequency.getValue());
        boolean isPushModeSelected = false;

        if ((mUsingPush != null) && mUsingPush.isChecked()) {
            refreshIntervalSelected = 30 * 6; // Poll every 3 hours while push is active
            isPushModeSelected = true;
        }

        // The boolean results of these two setters decide below which MailService action runs.
        boolean needsRefresh = account
                .setAutomaticCheckIntervalMinutes(refreshIntervalSelected);
        boolean needsPushRestart = account
                .setFolderPushMode(isPushModeSelected ? FolderMode.FIRST_CLASS
                        : FolderMode.NONE);

        if (account.getFolderPushMode() != FolderMode.NONE) {
            // Opening the incoming-server editor forces a pusher restart only while a push mode is
            // active.
            needsPushRestart |= mIncomingChanged;
        }
        if (mAccountRingtone != null) {
            String newRingtone = getPreferenceManager().getSharedPreferences().getString(PREFERENCE_RINGTONE,
                    null);
            // A selected ringtone turns ringing on. With no selection, a ringing account keeps
            // ringing but has its ringtone cleared.
            if (newRingtone != null) {
                account.getNotificationSetting().setRing(true);
                account.getNotificationSetting().setRingtone(newRingtone);
            } else if (account.getNotificationSetting().shouldRing()) {
                account.getNotificationSetting().setRingtone(null);
            }
        }
        account.save(Preferences.getPreferences(getActivity()));

        // Both changes need a full reset; otherwise only the affected part is rescheduled or
        // restarted, and nothing runs when neither changed.
        if (needsRefresh && needsPushRestart) {
            MailService.actionReset(getActivity(), null);
        } else if (needsRefresh) {
            MailService.actionReschedulePoll(getActivity(), null);
        } else if (needsPushRestart) {
            MailService.actionRestartPushers(getActivity(), null);
        }

        SharedPreferences prefs = Preferences.getPreferences(getActivity()).getPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        // Application-wide settings are written into the same shared preferences and committed
        // synchronously.
        MailApplication.save(ed);
        ed.commit();
    }

    /**
     * Forwards results to the ringtone preference and refreshes the security settings after the PGP setup.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the ringtone preference whatever its request code, so a
        // ringtone picker's result reaches it.
        mAccountRingtone.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PGP_SETUP) {
            // Rebuilding the section shows the key list once PGP setup has enabled PGP for the
            // account.
            initSecurityPreference();
        }
    }
}
