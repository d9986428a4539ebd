/*
 * Shows the login screen around a layout-declared LoginFragment and reacts to the outcome of
 * account setup. Setup starts with showProgressDialogAndSetupAccountProcessListener, which shows a
 * tagged progress dialog and registers a LoginAccountSetupProcessListener on the
 * AccountSetupController. Results arrive either through the LoginInterface callbacks or through
 * that listener, often from worker threads. Most of those handlers post to the UI thread, dismiss
 * the progress dialog found by its tag, and then show an error response or a dialog. The
 * certificate dialog lets the user trust the server chain and restart setup, or close the
 * activity. The automatic-setup error dialog offers manual setup instead.
 */
package com.meltarix.portal.k9ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.AccountProviderDetector;
import com.melletix.k9.activity.setup.AccountSetupHelper;
import com.melletix.k9.activity.setup.AccountSetupNames;
import com.melletix.k9.activity.setup.AccountSetupSelectAccountTypeActivity;
import com.melletix.k9.mail.AccountLockedException;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.store.TrustManagerFactory;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.login.LoginInterface;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.commands.forceupdate.ForceUpdateCommand;
import com.meltarix.portal.k9ui.accountsetup.AccountSetupController;
import com.meltarix.portal.k9ui.fragment.AccountLockedDialogFragment;
import com.meltarix.portal.k9ui.fragment.LoginFragment;
import com.meltarix.portal.k9ui.restmigration.RestMigrationHelper;
import com.meltarix.portal.tracking.AnalyticsTracker;
import com.meltarix.portal.ui.login.LoginDialogFragment;

import de.infonline.lib.IOLSession;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity implements LoginInterface {

    public static final int REQUEST_CREATE_ACCOUNT = 2014;
    /**
     * Tag of the progress dialog. getLoginProgressDialogFragment looks the dialog up by this same
     * tag, so every dismiss path depends on the two matching.
     */
    private static final String TAG_LOGIN_PROGRESS_DIALOG = "login_progress_dialog";
    private static final String TAG_CERTIFICATE_ERROR_DIALOG = "certErrorDialog";
    public static final String SCREEN_NAME = "login";
    /**
     * Filled lazily by getTracker; do not read it directly.
     */
    private AnalyticsTracker tracker;
    private LoginFragment loginFragment;
    /**
     * Set by each call to showProgressDialogAndSetupAccountProcessListener; handleTimeout uses it
     * to unregister. It stays null until setup has been started once.
     */
    private LoginAccountSetupProcessListener loginAccountSetupProcessListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prevent screen recording / screenshot
        if (!MailApplication.isScreenshotsEnabled()) {
            // Set right after super.onCreate, before any content view is inflated.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The account list is used only to decide whether up navigation is offered.
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        setContentView(R.layout.login);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_logo_login_toolbar));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // With at least one account, the toolbar gets an up arrow, which routes through
        // onOptionsItemSelected to onBackPressed, and the launching intent is cleared. With a null
        // or empty array neither happens.
        if (accounts != null && accounts.length > 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setIntent(null);
        }

        // The fragment comes from the layout, so this lookup must follow setContentView. Later
        // calls such as getEmail and startSetupProcess assume it is non-null.
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.login_fragment);

        // Each creation of the activity requests an app config update and runs a force-update
        // check.
        MailApplication.app.doAppConfigUpdate("");
        ForceUpdateCommand forceUpdateCommand = new ForceUpdateCommand(true);
        forceUpdateCommand.execute();
    }
    

    @Override
    protected void onStart() {
        super.onStart();
        // The same flag guards onStop, so session start and stop calls stay paired.
        if (MailApplication.app.useAGOFTracking()) {
            IOLSession.onActivityStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen event is sent on every resume; getTracker sets the screen name to SCREEN_NAME
        // before returning.
        getTracker().send(getTracker().createScreenEvent());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Provider detection runs on a minimum-priority background thread to keep it off the UI
        // thread. A new thread is started on every resume.
        new Thread() {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                AccountProviderDetector.loadProviders(LoginActivity.this);
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // First removes croutons tied to this activity, then cancels any still queued.
        Crouton.clearCroutonsForActivity(this);
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MailApplication.app.useAGOFTracking()) {
            IOLSession.onActivityStop();
        }
    }

    /**
     * The progress dialog is shown before the listener is registered. Each call creates a new
     * listener and overwrites the field, so handleTimeout can only unregister the most recent one.
     */
    public void showProgressDialogAndSetupAccountProcessListener(final AccountSetupController setupController) {
        LoginDialogFragment
                .newInstance(R.string.account_setup_check_settings_authenticate, R.string.account_setup_check_settings_check_incoming_msg)
                .show(getSupportFragmentManager(), TAG_LOGIN_PROGRESS_DIALOG);
        loginAccountSetupProcessListener = new LoginAccountSetupProcessListener(setupController);
        setupController.addAccountSetupProcessListener(loginAccountSetupProcessListener);
    }

    /**
     * Returns null when no dialog with the tag is attached. Callers therefore null-check it and
     * then look it up a second time to dismiss it.
     */
    private LoginDialogFragment getLoginProgressDialogFragment() {
        return (LoginDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN_PROGRESS_DIALOG);
    }

    public void handleAutomaticAccountSetupException() {
        // Posted with runOnUiThread so a worker thread may call this. The progress dialog is
        // dismissed first so the error dialog does not sit under it. dismissAllowingStateLoss
        // avoids an exception if state was already saved.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*
                 * Dismiss progress dialog fragment before showing new dialog fragment.
                 */
                if (getLoginProgressDialogFragment() != null) {
                    getLoginProgressDialogFragment().dismissAllowingStateLoss();
                }
                final AutomaticSetupErrorDialogFragment autoSetupFailureDialog = AutomaticSetupErrorDialogFragment.newInstance();
                autoSetupFailureDialog.show(getSupportFragmentManager(), "autoErrorDialog");
            }
        });
    }

    public void handleCertificateException(final CertificateValidationException cve) {
        // Same UI-thread posting and dismissal as above. The exception travels into the dialog so
        // its accept button can add the chain later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*
                 * Dismiss progress dialog fragment before showing new dialog fragment.
                 */
                if (getLoginProgressDialogFragment() != null) {
                    getLoginProgressDialogFragment().dismissAllowingStateLoss();
                }
                final CertificateErrorDialogFragment certErrorDialog = CertificateErrorDialogFragment.newInstance(cve);
                certErrorDialog.show(getSupportFragmentManager(), TAG_CERTIFICATE_ERROR_DIALOG);
            }
        });

    }

    /**
     * Takes the current email and password from the fragment, builds an account through the manual
     * setup helper, and opens the account-type selection for it with the flag set to false.
     */
    private void performStartManualSetup() {
        final String email = loginFragment.getEmail();
        final String password = loginFragment.getPassword();
        Account account = AccountSetupHelper.manualSetupAccount(this, email, password);
        AccountSetupSelectAccountTypeActivity.actionSelectAccountType(this, account, false);

    }

    /**
     * Accept path of the certificate dialog. Alias and chain both come from the exception that the
     * dialog kept.
     */
    private void performAddCertificate(CertificateValidationException cve) {
        String alias = cve.getAlias();
        X509Certificate[] chain = cve.getChain();

        // Without a chain, nothing can be trusted. A generic error is shown, setup is not
        // restarted, and the activity stays open.
        if (chain == null) {
            Timber.e("cve.getChain() returned null -> no certificate for SSL-server on the other side");
            LoginLogic.handleGenericErrorResponse(this, R.string.account_setup_failed_dlg_server_message_fmt);
        } else {
            try {
                // The chain is stored under the alias before setup restarts, so the new attempt
                // runs against the updated trust manager.
                TrustManagerFactory.addCertificateChain(alias, chain);

                loginFragment.startSetupProcess();
            } catch (CertificateException e) {
                Timber.e(e, "Failed to add certificate to chain. Cannot finish setup process. Cancelling.");
                // A null exception message is swapped for an empty string so the format argument
                // is never null. The activity then finishes, ending the login flow.
                LoginLogic.handleGenericErrorResponse(this,
                        getString(R.string.account_setup_failed_dlg_certificate_message_fmt, (e.getMessage() == null ? "" : e.getMessage())));
                finish();
            }
        }
    }

    /**
     * Reject adds nothing to the trust store and just closes the activity.
     */
    private void performRejectCertificate() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the caller sees a cancellation. The toolbar up button
        // also lands here.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, so the activity reports any menu item as handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void startApp() {
        Timber.e("not needed here....");
    }

    /**
     * The progress dialog is dismissed in the posted UI work. The abuse link is shown only
     * for the detected brands Brand.GMX and Brand.WEB_DE.
     */
    @Override
    public void handleBadPasswort() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*
                 * Dismiss progress dialog fragment.
                 */
                if ( getLoginProgressDialogFragment() != null) {
                    getLoginProgressDialogFragment().dismissAllowingStateLoss();
                }
                // Goes through a protected method, which a subclass can override to change the
                // bad-password response.
                handleBadPasswortResponseInLoginLogic();
                final int brand = BrandHelper.detectBrand(MailApplication.app);
                if (brand == Brand.WEB_DE || brand == Brand.GMX) {
                    loginFragment.showMobileAbuseLink();
                }
            }
        });
    }

    protected void handleBadPasswortResponseInLoginLogic() {
        LoginLogic.handleBadPasswortResponse(this);
    }

    @Override
    public void handleTimeout() {
        // Unlike the other callbacks, a timeout also re-enables the login button and unregisters
        // the listener. Later results from the abandoned attempt then produce no further dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getLoginProgressDialogFragment() != null) {
                    getLoginProgressDialogFragment().dismissAllowingStateLoss();
                }
                LoginLogic.handleTimeoutResponse(LoginActivity.this);
                if (loginFragment.getLoginButton() != null) {
                    loginFragment.getLoginButton().setEnabled(true);
                }

                // Both values are null-checked. Removal uses the stored listener with whatever
                // controller the fragment currently returns.
                if (loginFragment.getAccountSetupController() != null &&
                        loginAccountSetupProcessListener != null) {
                    loginFragment.getAccountSetupController().removeAccountSetupProcessListener(loginAccountSetupProcessListener);
                }
            }
        });
    }

    @Override
    public void handleRoamingNotAllowed() {
        Timber.e("not needed here....");
    }

    @Override
    public void handleConnectionError() {
        Timber.e("not needed here....");
    }

    @Override
    public void handleGenericError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*
                 * Dismiss progress dialog fragment.
                 */
                if ( getLoginProgressDialogFragment() != null) {
                    getLoginProgressDialogFragment().dismissAllowingStateLoss();
                }
                // The alert message is the login-failed title and the generic error text joined
                // with ". ".
                final String alertMessage = getString(R.string.alert_title_login_failed)
                        + ". "
                        + getString(R.string.alert_error_login_generic);
                LoginLogic.handleGenericErrorResponse(LoginActivity.this, alertMessage);

            }
        });
    }

    /**
     * Creates the tracker on first use and resets the screen name on every call, so a tracker
     * shared through the application reports this screen at the moment of use.
     */
    public AnalyticsTracker getTracker() {
        if (tracker == null) {
            MailApplication mailApplication = (MailApplication) getApplication();
            tracker = mailApplication.getAnalyticsTracker();
        }
        tracker.setScreenName(SCREEN_NAME);
        return tracker;
    }

    /**
     * Non-static, so it can reach the activity's dialogs and helpers. It keeps the controller it
     * was registered on so each failure path can unregister itself there.
     */
    protected final class LoginAccountSetupProcessListener implements AccountSetupController.AccountSetupProcessListener {

        /**
         * Inside the anonymous Runnables below, this refers to the Runnable, so this alias is how
         * they pass the listener itself to removeAccountSetupProcessListener.
         */
        final AccountSetupController.AccountSetupProcessListener accountSetupProcessListener = this;
        private final AccountSetupController setupController;

        protected LoginAccountSetupProcessListener(final AccountSetupController setupController) {
            this.setupController = setupController;
        }

        @Override
        public void onSetupSuccessful(final Account account, String incomingPassword) {
            // On success the name setup screen opens with the account and its incoming password.
            // Migrated-brand state is reset before this activity finishes.
            AccountSetupNames.actionSetNames(LoginActivity.this, account, incomingPassword);
            RestMigrationHelper restMigrationHelper = new RestMigrationHelper(LoginActivity.this);
            restMigrationHelper.resetFullyMigratedBrands();
            finish();
        }

        @Override
        public void onMessageChanged(String message) {
        }

        @Override
        public void onError(String message, Throwable t) {
            // Calls the inner handleGenericError below, not the activity's. That path shows the
            // no-argument generic response rather than the activity's combined title and text.
            handleGenericError();
        }

        private void handleGenericError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /*
                     * Dismiss progress dialog fragment.
                     */
                    if ( getLoginProgressDialogFragment() != null) {
                        getLoginProgressDialogFragment().dismissAllowingStateLoss();
                    }
                    LoginLogic.handleGenericErrorResponse(LoginActivity.this);
                    setupController.removeAccountSetupProcessListener(accountSetupProcessListener);
                }
            });
        }

        @Override
        public void onCertificateError(final String message, CertificateValidationException cve) {
            // A certificate failure reported here shows only the message as a generic error. It
            // offers no accept-or-reject dialog, unlike handleCertificateException.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( getLoginProgressDialogFragment() != null) {
                        getLoginProgressDialogFragment().dismissAllowingStateLoss();
                    }
                    LoginLogic.handleGenericErrorResponse(LoginActivity.this, message);
                    setupController.removeAccountSetupProcessListener(accountSetupProcessListener);
                }
            });
        }

        @Override
        public void onAuthenticationFailed(final String message, AuthenticationFailedException afe) {
            // The passed message is ignored; a fixed login-failed text is shown instead.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( getLoginProgressDialogFragment() != null) {
                        getLoginProgressDialogFragment().dismissAllowingStateLoss();
                    }
                    LoginLogic.handleGenericErrorResponse(LoginActivity.this, R.string.alert_text_login_failed);
                    setupController.removeAccountSetupProcessListener(accountSetupProcessListener);
                }
            });
        }

        @Override
        public void onAccountLocked(final String message, AccountLockedException ale) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( getLoginProgressDialogFragment() != null) {
                        getLoginProgressDialogFragment().dismissAllowingStateLoss();
                    }
                    // The locked-account dialog is chosen by the brand detected from the
                    // application context.
                    int brand = BrandHelper.detectBrand(getApplication());
                    AccountLockedDialogFragment accountLockedDialogFragment = AccountLockedDialogFragment.newInstance(brand);
                    accountLockedDialogFragment.show(getSupportFragmentManager(), "AccountLockedDialog");
                    setupController.removeAccountSetupProcessListener(accountSetupProcessListener);
                }
            });
        }
    }

    /**
     * Static nested class, so the framework can instantiate it without an outer activity. The
     * exception is held in a field, not in arguments, and only the retained instance carries it
     * across configuration changes.
     */
    public static class CertificateErrorDialogFragment extends DialogFragment {
        private CertificateValidationException cve;

        public static CertificateErrorDialogFragment newInstance(final CertificateValidationException cve) {
            CertificateErrorDialogFragment frag = new CertificateErrorDialogFragment();
            frag.setException(cve);
            frag.setRetainInstance(true);
            return frag;
        }

        public void setException(final CertificateValidationException cve) {
            this.cve = cve;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // cve is set by newInstance and kept by the retained instance. After the process is
            // restored it is missing, so the dialog is dropped. The message combines the formatted
            // exception text with the chain details.
            if (cve == null) {
                dismissAllowingStateLoss();
                // Returns the default dialog from super so onCreateDialog still returns a dialog
                // while dismissal is already requested.
                return super.onCreateDialog(savedInstanceState);
            }
            return new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.account_setup_failed_dlg_invalid_certificate_title)
                    .setMessage(
                            getString(R.string.account_setup_failed_dlg_certificate_message_fmt, cve.getMessage())
                                    + " " + cve.getChainInfo())
                    .setPositiveButton(
                            R.string.account_setup_failed_dlg_invalid_certificate_accept,
                            new DialogInterface.OnClickListener() {
                                // Calls back into the host through a cast, so this fragment must
                                // only be shown from a LoginActivity.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((LoginActivity) getActivity()).performAddCertificate(cve);
                                }
                            })
                    .setNegativeButton(
                            R.string.account_setup_failed_dlg_invalid_certificate_reject,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((LoginActivity) getActivity()).performRejectCertificate();
                                }
                            })
                    .create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // When showing a DialogFragment, an IllegalStateException is logged instead of crashing.
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                Timber.e(e, "CertificateErrorDialogFragment show exception");
            }
        }
        @Override
        public void onDestroyView() {
            // detach the dismiss listener of a retained dialog before its view is destroyed
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * Retained across configuration changes like the certificate dialog, but it holds no state, so
     * recreating it loses nothing.
     */
    public static class AutomaticSetupErrorDialogFragment extends DialogFragment {

        public static AutomaticSetupErrorDialogFragment newInstance() {
            AutomaticSetupErrorDialogFragment frag = new AutomaticSetupErrorDialogFragment();
            frag.setRetainInstance(true);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.automatic_account_setup_failed)
                    .setMessage(R.string.manual_account_setup_or_abort)
                    .setPositiveButton(
                            R.string.account_setup_basics_manual_setup_action,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The progress dialog is dismissed again before manual setup
                                    // starts. If it is already gone, the null check makes this a
                                    // no-op.
                                    dismissLoginProgressDialogFragment();
                                    ((LoginActivity) getActivity()).performStartManualSetup();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel only clears the progress dialog; the activity stays
                                    // on the login screen so the user can try again.
                                    dismissLoginProgressDialogFragment();
                                }
                            })
                    .create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // When showing a DialogFragment, an IllegalStateException is logged instead of crashing.
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                Timber.e(e, "AutomaticSetupErrorDialogFragment show exception");
            }
        }

        @Override
        public void onDestroyView() {
            // detach the dismiss listener of a retained dialog before its view is destroyed
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        }

        /**
         * Reaches the progress dialog through the host activity by casting getActivity, which
         * assumes the fragment is still attached to a LoginActivity when a button is pressed.
         */
        private void dismissLoginProgressDialogFragment() {
            if (((LoginActivity) getActivity()).getLoginProgressDialogFragment() != null) {
                ((LoginActivity) getActivity()).getLoginProgressDialogFragment().dismissAllowingStateLoss();
            }
        }
    }
}
