/*
 * Runs the final account-setup screen, where the user enters a sender name and an optional
 * description and can choose contact sync before the account is saved and opened. onCreate loads
 * the account named by the UUID extra, adds a watcher that keeps Done enabled only while the name
 * passes ValidationUtils.requiredFieldValid, and decides whether the contact-sync checkbox is
 * shown. Done calls onNext, which may first go through the runtime contacts-permission flow. A
 * grant only checks the box in onRequestPermissionsResult, so the user must press Done again.
 * persistConfigAndStartSetup saves the account and shows FinalAccountSetupProgressFragment, whose
 * background task initializes sync, renames REST identities, saves again, opens the account and
 * finishes this activity.
 */
package com.melletix.k9.activity.setup;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.text.method.TextKeyListener.Capitalize;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.K9Activity;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.UI;
import com.meltarix.portal.helper.IntentBuilder;
import com.meltarix.portal.helper.MailboxRefreshHelper;
import com.meltarix.portal.helper.ValidationUtils;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.ServerSideIdentitiesManager;
import com.meltarix.portal.model.Identity;
import com.meltarix.portal.tracking.AnalyticsTracker;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.Arrays;

import javax.inject.Inject;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;
import meltarix.portal.ProgressDialog;

/**
 * Prompts the user for the account nick-name. Also, allows user to change the
 * name that will appear in sent messages.
 */
public class AccountSetupNames extends K9Activity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    public static final int REQUEST_CODE_CONTACTS = 1;
    /**
     * Intent extra keys read back in onCreate; the account is passed as its UUID, not as the
     * object itself.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_PASSWORD = "password";
    /**
     * Both contacts permissions are requested together and in this order, so grantResults[0] in
     * the callback refers to READ_CONTACTS.
     */
    private static final String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};
    private EditText mDescription;
    private EditText mName;
    private Button mDoneButton;
    /**
     * Loaded in onCreate from Preferences and never null afterwards, because onCreate throws when
     * the UUID is unknown.
     */
    private Account mAccount;
    /**
     * Login name and password are only handed on to the progress fragment; a null password also
     * hides the contact-sync option.
     */
    private String mLoginName;
    private String mPassword;
    /**
     * Holds the most recent rationale or settings snackbar, so toggling the checkbox can dismiss
     * it.
     */
    private Snackbar snackbar;
    private CoordinatorLayout snackbarContainer;

    /**
     * Fetched lazily from the application by getTracker.
     */
    private AnalyticsTracker tracker;

    @Inject
    Tracker trackerHelper;

    /**
     * Starts this screen for an account that must already be stored in Preferences, or onCreate
     * throws.
     */
    public static void actionSetNames(Context context, Account account, String password) {
        Intent i = new Intent(context, AccountSetupNames.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_PASSWORD, password);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen here because onResume uses trackerHelper.
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.account_setup_names);
        setupToolbar();
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ic_logo_login_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        mDescription = (EditText)findViewById(R.id.account_description);
        mName = (EditText)findViewById(R.id.account_name);
        mDoneButton = (Button)findViewById(R.id.done);
        snackbarContainer = (CoordinatorLayout) findViewById(R.id.setup_names_container);

        mDoneButton.setOnClickListener(this);
        // Revalidates the name after every edit so Done stays enabled only while the name is
        // valid; the description field gets no watcher.
        TextWatcher validationTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                //we need to implement this, but we don't need to use it.
            }
        };

        mName.addTextChangedListener(validationTextWatcher);

        // Capitalizes each typed word, with auto-text turned off.
        mName.setKeyListener(TextKeyListener.getInstance(false, Capitalize.WORDS));

        String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);

        Preferences prefs = Preferences.getPreferences(this);
        mAccount = prefs.getAccount(accountUuid);
        if (mAccount == null) {
            // Fails fast on an unknown UUID; the message lists the default account and all stored
            // accounts to help diagnosis.
            throw new IllegalArgumentException("mAccount is null for accountId: " + accountUuid + ". " + prefs.getDefaultAccount()
                    + " - " + Arrays.toString(prefs.getAccounts()));
        }

        mLoginName = mAccount.getLoginName();
        mPassword= getIntent().getStringExtra(EXTRA_PASSWORD);

        Timber.d("checking for syncing contacts");
        // onNext and persistConfigAndStartSetup later read this checkbox's visibility as the sign
        // that sync is offered, so each hiding branch below sets INVISIBLE rather than just
        // unchecking it; a box disabled in the layout is hidden and never gets a listener.
        final CheckBox cb = (CheckBox) findViewById(R.id.create_sync_service);

        // not enabled - totally invisible
        if (!cb.isEnabled()) {
            cb.setVisibility(View.INVISIBLE);
            Timber.i("contact sync disabled via xml - checkbox was invisible");
        } else {
            boolean sdkSupport = true;
            // API levels 11 to 13 count as lacking support; every other level passes this check.
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.HONEYCOMB:
                case Build.VERSION_CODES.HONEYCOMB_MR1:
                case Build.VERSION_CODES.HONEYCOMB_MR2:
                    sdkSupport = false;
            }
            // not possible with password not stored locally at this point
            if (mPassword == null) {
                // The branches are checked in order, so a missing password hides the option before
                // SDK support or REST infrastructure are considered.
                Timber.i("no password, cannot sync contacts");
                cb.setVisibility(View.INVISIBLE);
            } else if (!sdkSupport) {
                Timber.i("no sdk-support, cannot sync contacts");
                cb.setVisibility(View.INVISIBLE);
            } else if (!mAccount.hasRestInfrastructure()) {
                cb.setVisibility(View.INVISIBLE);
            } else {
                // show sync option
                cb.setVisibility(View.VISIBLE);
                // Toggling the box in either direction closes a permission snackbar that is still
                // showing.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                    }
                });
            }
        }

        // setText triggers the watcher and so validates a prefilled name; the explicit check below
        // covers a null name, where setText is never called.
        if (mAccount.getName() != null) {
            mName.setText(mAccount.getName());
        }
        if (!ValidationUtils.requiredFieldValid(mName)) {
            mDoneButton.setEnabled(false);
        }
        //try to bring the remote folders.
        MailboxRefreshHelper.refreshMailbox(this, mAccount, mAccount.getInboxFolderName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking runs on every resume, not only on first creation.
        trackerHelper.callTracker(TrackerSection.SETUPWIZARD);
        trackScreen();
    }

    /**
     * Creates the tracker once but resets its screen name on each call, so a subclass that
     * overrides getScreenname is reflected.
     */
    public AnalyticsTracker getTracker() {
        if (tracker == null) {
            MailApplication mailApplication = (MailApplication) getApplication();
            tracker = mailApplication.getAnalyticsTracker();

        }
        tracker.setScreenName(getScreenname());
        return tracker;
    }

    protected void trackScreen() {
        // getTracker is called twice here, so the screen name is set twice before the event is
        // created and sent.
        getTracker().send(getTracker().createScreenEvent());
    }

    /**
     * Default screen name; the method is public and non-final, so subclasses can override it.
     */
    public String getScreenname() {
        return "not_defined";
    }

    private void validateFields() {
        mDoneButton.setEnabled(ValidationUtils.requiredFieldValid(mName));
    }

    protected void onNext() {
        // An invalid description is ignored, which keeps the account's previous description
        // instead of clearing it.
        if (ValidationUtils.requiredFieldValid(mDescription)) {
            mAccount.setDescription(mDescription.getText().toString());
        }
        UI.hideSoftwareKeyboard(this, mName);

        final CheckBox syncServiceIcon = (CheckBox) findViewById(R.id.create_sync_service);
        // Sync counts as chosen only when the box is both visible and checked, so a checked but
        // hidden box means no sync.
        boolean contactSyncEnabled = syncServiceIcon.getVisibility() == View.VISIBLE && syncServiceIcon.isChecked();
        if (contactSyncEnabled) {
            // If either permission is missing, the request is made and setup stops in this branch;
            // a later grant only checks the box, so Done must be pressed again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                Timber.i("Contact permissions has NOT been granted. Requesting permissions.");
                requestContactsPermissions();
            } else {
                persistConfigAndStartSetup(syncServiceIcon, contactSyncEnabled);
            }
        } else {
            persistConfigAndStartSetup(syncServiceIcon, contactSyncEnabled);
        }
    }

    private void persistConfigAndStartSetup(final CheckBox syncServiceIcon, final boolean contactSyncEnabled) {
        // The name is not revalidated here, because Done is only enabled while the name passes
        // validation.
        String name = mName.getText().toString();

        final long accountId = mAccount.getId();

        // Local identities are written here only for non-REST accounts; for REST accounts the
        // progress fragment renames identities on the server instead.
        if (!mAccount.isUsingRestStore()) {
            // Splits the address at '@', so for local@domain element 0 is the local part and
            // element 1 the domain; the address must therefore contain '@'.
            final String localpart = mAccount.getEmail().split("@")[0];
            final String domain = mAccount.getEmail().split("@")[1];

            MailProviderClient.addIdentity(accountId, "IMAP", localpart, domain, name, "IMAP",
                mAccount.getEmail(), mAccount.getSignature(), false, false, false, false);

            // Adds a second identity for the same address with a null display name; all four
            // boolean flags are false in both calls.
            MailProviderClient.addIdentity(accountId, "IMAP", localpart, domain, null, "IMAP",
                mAccount.getEmail(), mAccount.getSignature(), false, false, false, false);
        }
        /*
         * Set the name as provided by the user.
         */
        mAccount.setName(name);
        // The account must be saved before the fragment is shown, because the fragment reloads it
        // from Preferences by UUID.
        mAccount.save(Preferences.getPreferences(this));
        Preferences.getPreferences(this).setLastUsedAccountUuid(mAccount.getUuid());
        // Visibility and checked state reach the fragment as separate flags, and the fragment
        // enables sync only when both are true.
        FinalAccountSetupProgressFragment.newInstance(mAccount.getUuid(), mLoginName, name, mPassword,
                syncServiceIcon.getVisibility() == View.VISIBLE, contactSyncEnabled)
                .show(getSupportFragmentManager(), FinalAccountSetupProgressFragment.TAG);
    }

    private void requestContactsPermissions() {
        // If either permission warrants a rationale, a snackbar explains first and its OK action
        // makes the request; without a focused view nothing is shown and no request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (getCurrentFocus() != null) {
                showContactPermissionRequestSnackbar();
            }
        } else {
            // Contact permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACT, REQUEST_CODE_CONTACTS);
        }
    }

    private void showContactPermissionRequestSnackbar() {
        // Indefinite length keeps the explanation up until OK is pressed or the checkbox is
        // toggled.
        snackbar = ColoredSnackbar.make(
                snackbarContainer, R.string.contactsync_read_write_contacts_permission_rational, Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(AccountSetupNames.this,
                        PERMISSIONS_CONTACT, REQUEST_CODE_CONTACTS);
            }
        });
        snackbar.show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only this screen's contacts request is handled.
        if (requestCode == REQUEST_CODE_CONTACTS) {
            final CheckBox syncServiceIcon = (CheckBox) findViewById(R.id.create_sync_service);

            // Only the first result is examined, and an empty array takes the else branch, which
            // checks the box.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // If the system would still show a rationale, the explanation snackbar appears
                // again; otherwise further prompts are blocked and a snackbar points the user to
                // settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_CONTACTS)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    showContactPermissionRequestSnackbar();
                } else {
                    // Contact permissions have not been granted.
                    snackbar = ColoredSnackbar.make(
                            snackbarContainer, R.string.contactsync_read_write_contacts_permission_not_granted_goto_settings, Snackbar.LENGTH_LONG
                    );
                    snackbar.show();
                }
                // Unchecking the box means a later Done press continues without contact sync.
                syncServiceIcon.setChecked(false);
                trackerHelper.callEnhancedTracker("setup_name", mAccount, TrackerSection.PERMISSION_CONTACT_LOGIN_DENIED, null);
            } else {
                syncServiceIcon.setChecked(true);
                trackerHelper.callEnhancedTracker("setup_name", mAccount, TrackerSection.PERMISSION_CONTACT_LOGIN_GRANTED, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Done button is registered with this listener.
        switch (v.getId()) {
            case R.id.done:
                onNext();
                break;
        }
    }

    /**
     * Progress dialog that finishes setup in the background and then opens the account; it
     * receives all its inputs through the arguments bundle.
     */
    public static class FinalAccountSetupProgressFragment extends AbstractDialogFragment {

        public static final String TAG = "AccountSetupProgress";

        public static FinalAccountSetupProgressFragment newInstance(String accountUUID, String loginName, String name, String password,
                                                                    boolean syncIconVisible, boolean syncIconChecked) {
            FinalAccountSetupProgressFragment fragment = new FinalAccountSetupProgressFragment();

            Bundle arguments = new Bundle();
            arguments.putString("accountUUID", accountUUID);
            arguments.putString("loginName",loginName);
            arguments.putString("password", password);
            arguments.putBoolean("syncIconVisible", syncIconVisible);
            arguments.putBoolean("syncIconChecked", syncIconChecked);
            arguments.putString("name", name);

            fragment.setArguments(arguments);
            // A retained instance survives configuration changes without onCreate running again,
            // so the background task is started only once.
            fragment.setRetainInstance(true);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // If no activity is attached, no task is started.
            final FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                String accountUUID = getArguments().getString("accountUUID");
                // The account is read fresh from Preferences, which is why
                // persistConfigAndStartSetup saves it before showing this fragment.
                final Account account = Preferences.getPreferences(fragmentActivity).getAccount(accountUUID);
                String loginName = getArguments().getString("loginName");
                String password = getArguments().getString("password");
                final String name = getArguments().getString("name");

                final boolean syncIconVisible = getArguments().getBoolean("syncIconVisible");
                final boolean syncIconChecked = getArguments().getBoolean("syncIconChecked");

                // Runs off the main thread; whether or not the identity update succeeds, the
                // account is saved and the activity is finished.
                AsyncTask<Void, Void, Void> createAccountTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Sync is initialized as enabled only when the checkbox was both visible
                        // and checked.
                        account.initializeSync(fragmentActivity, syncIconVisible && syncIconChecked);
                        try {
                            if (account != null) {
                                if (account.isUsingRestStore()) {
                                    RESTStore store = (RESTStore) account.getRemoteStore();
                                    LoginLogic loginLogic = store.getLoginLogic();

                                    ServerSideIdentitiesManager identitiesManager = new ServerSideIdentitiesManager(loginLogic, account);

                                    long accountId = account.getId();
                                    Cursor identitiesCursor = null;
                                    try {
                                        // Gives every stored identity of the account the user's
                                        // name and pushes each one to the server; the finally
                                        // block closes the cursor even if an update throws.
                                        identitiesCursor = MailProviderClient.getAllIdentitiesForAccount(accountId, null);
                                        while (identitiesCursor != null && identitiesCursor.moveToNext()) {
                                            Identity identity = new Identity(identitiesCursor);
                                            identity.setName(name);
                                            identitiesManager.updateIdentity(identity);
                                        }
                                    } finally {
                                        Io.closeQuietly(identitiesCursor);
                                    }
                                    // After the updates, the server's identities are fetched and
                                    // stored locally.
                                    identitiesManager.fetchAndSaveIdentities();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the REST steps is logged and swallowed, so the save
                            // below still runs.
                            Timber.e(e, "Error when updating sent name");
                        }

                        account.save(Preferences.getPreferences(fragmentActivity));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void returnValue) {
                        // Looked up again because the activity captured in onCreate may have been
                        // replaced while the task ran.
                        final FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null) {
                            /*
                             * If we're still attached to our Activity dismiss
                             * the progress dialog, then open the account and
                             * finish the Activity.
                             */
                            if (isResumed() && getFragmentManager() != null) {
                                // Dismisses only while resumed and allows state loss, so no
                                // fragment transaction fails after state has been saved.
                                dismissAllowingStateLoss();
                            }
                            // Opens the account, then finishes the setup activity so it is removed
                            // from the back stack.
                            Intent i = IntentBuilder.createIntentOpenFromIntentOrWidget(fragmentActivity, account, null, -1L);
                            startActivity(i);
                            fragmentActivity.finish();
                        }
                    }
                };
                createAccountTask.execute();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The superclass dialog is discarded and this progress dialog is returned instead.
            super.onCreateDialog(savedInstanceState);

            ProgressDialog dialog = ProgressDialog.show(
                    getActivity(),
                    getResources().getString(R.string.account_setup_names_progress_title),
                    getResources().getString(R.string.folder_operation_please_wait), true);

            dialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the dialog while the task runs.
            this.setCancelable(false);
            return dialog;
        }
    }
}
