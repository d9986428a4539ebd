/*
 * Hosts the PGP setup flow in one fragment container and swaps between the info, enter-code and
 * finished screens in response to callbacks from those fragments and from the key download.
 * currentFragmentTag records whether the enter-code or the finished screen should be shown. It
 * survives recreation through the saved state and drives the fragment chosen in onResume. A code
 * from the enter-code screen triggers a background login, after which a headless download fragment
 * is added. The download's callbacks show or dismiss the progress dialog and, on success, mark the
 * account as PGP-enabled.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.android.pgp.trinity.PGPKeyDownloadHeadlessFragment;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;
import meltarix.portal.ProgressDialog;

/**
 * Activity for setting up the PGP encryption
 * Decides which fragment will be shown
 */
public class PGPSetupActivity extends BaseActivity
        implements PGPKeyDownloadHeadlessFragment.PGPKeyDownloadListener,
        PGPEnterCodeFragment.PGPEnterCodeFragmentCallback,
        PGPSetupInfoFragment.PgpCheckLoginCallback {

    /**
     * Intent extra of account being used
     */
    public static final String ACCOUNTID_KEY = "accountIDKey";
    /**
     * Saved-state key holding currentFragmentTag.
     */
    public static final String CURRENT_FRAGMENT_TAG_KEY = "CurrentFragmentTag";

    @Bind(R.id.withfragmentcontainer_coordinator)
    protected CoordinatorLayout coordinatorLayout;

    /**
     * Starts on the enter-code screen; set to the finished screen after a download and back to
     * enter-code after a successful login check.
     */
    private String currentFragmentTag = PGPEnterCodeFragment.TAG;
    /**
     * Stays invalid when the intent carries no account, in which case onStartDownLoad does
     * nothing.
     */
    private long accountId = AccountHelper.ACCOUNT_ID_INVALID;


    /**
     * Set by showProgressDialog and dismissed on success, error and pause.
     */
    private ProgressDialog progressDialog;

    /**
     * True while the background login for a download runs and its loader is not yet added.
     */
    private boolean downloadStarting;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_withfragmentcontainer);
        ButterKnife.bind(this);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing extra falls back to the invalid id.
            accountId = getIntent().getExtras().getLong(ACCOUNTID_KEY, AccountHelper.ACCOUNT_ID_INVALID);
        }

        if (savedInstanceState != null) {
            String currentFragment = savedInstanceState.getString(CURRENT_FRAGMENT_TAG_KEY);
            // An empty or missing saved tag keeps the default, so the enter-code screen is shown.
            if (!TextUtils.isEmpty(currentFragment)) {
                currentFragmentTag = currentFragment;
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle(R.string.pgp_setup_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final FragmentManager fragmentManager = getFragmentManager();
        // Reuses a fragment the FragmentManager restored under the current tag, so recreation does
        // not add a second copy.
        Fragment fragment = fragmentManager.findFragmentByTag(currentFragmentTag);

        boolean isPgpPossible = MailProviderClient.isPGPSetupPossible(accountId);
        // When setup is not possible, the info fragment replaces the container. Because fragment
        // is then non-null, the block below is skipped.
        if (!isPgpPossible) {
            fragment = PGPSetupInfoFragment.newInstance(accountId, true);
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment, "PGPSetupInfoFragment");
            fragmentTransaction.commit();
        }

        if (fragment == null) {
            // Any tag other than the enter-code one maps to the finished screen.
            if (PGPEnterCodeFragment.TAG.equals(currentFragmentTag)) {
                fragment = new PGPEnterCodeFragment();
            } else {
                fragment = new PGPSetupFinishedFragment();
            }
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment, currentFragmentTag);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the current screen tag so onCreate can restore it after recreation.
        outState.putString(CURRENT_FRAGMENT_TAG_KEY, currentFragmentTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;
        
        // The toolbar's home button closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        
        return consumed;
    }

    @Override
    public void onStartDownLoad(final String recoveryKey) {
        // Without a valid account no download starts and no message is shown.
        if (accountId != AccountHelper.ACCOUNT_ID_INVALID) {
            final FragmentManager fm = getFragmentManager();
            PGPKeyDownloadHeadlessFragment loader = (PGPKeyDownloadHeadlessFragment)
                    fm.findFragmentByTag("PGPKeyDownloadHeadlessFragment");
            // An existing loader or a login still in progress means a download is already
            // running, so a repeated call does nothing.
            if (loader == null && !downloadStarting) {
                // Set on the UI thread before the worker starts, so a second tap in the meantime
                // sees the flag and returns.
                downloadStarting = true;
                // Login and the service lookup run off the UI thread; each view change is posted
                // back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Preferences preferences = Preferences.getPreferences(PGPSetupActivity.this);
                            Account account = preferences.getAccount(accountId);
                            RESTStore restStore = (RESTStore) account.getRemoteStore();
                            // Logs in if needed, so the login logic can provide a
                            // PersonalAgentContext whose PGP service URI becomes the download's
                            // base URL.
                            restStore.loginIfNeeded();
                            PersonalAgentContext pacs = restStore.getLoginLogic().getPacs();
                            // With no context after login, nothing is added and no error is shown;
                            // the finally block still clears the flag.
                            if (pacs != null) {
                                String pgpBaseUrl = pacs.getPgpServiceUri();
                                PGPKeyDownloadHeadlessFragment loader = PGPKeyDownloadHeadlessFragment.newInstance(
                                        recoveryKey, pgpBaseUrl, accountId, LoginLogic.getXuiAppHeader(),
                                        account.getEmail());
                                // Once the loader is added under this tag, later calls find it and
                                // return without starting another download.
                                fm.beginTransaction().add(loader, "PGPKeyDownloadHeadlessFragment").commit();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgressDialog();
                                    }
                                });
                            }
                        } catch (MessagingException e) {
                            // A login failure is shown to the user as a network error snackbar on
                            // the coordinator layout.
                            Timber.e(e, "Error while logging in for downloading private key");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ColoredSnackbar.make(coordinatorLayout,
                                            R.string.pgp_error_msg_std_fail_network_error, Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            });
                        } finally {
                            // The flag is cleared on the UI thread on every path, including
                            // failures, so the user can tap again when no loader was added.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadStarting = false;
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public long getAccountId() {
        return accountId;
    }

    @Override
    public void onAsyncTaskRunning() {
        // Shows the same progress dialog as a download started from this activity.
        showProgressDialog();
    }

    private void showProgressDialog() {
        // Each call replaces the stored reference, so only the latest dialog is dismissed by the
        // handlers below.
        progressDialog = ProgressDialog.show(this,
                getString(R.string.pgp_setup_inprogress_headline),
                getString(R.string.pgp_setup_inprogress_text),
                true,
                false);
    }

    @Override
    public void onSuccessfullyDownloaded(final boolean keySyncEnabled) {
        // The tag is updated first, so onResume and the saved state restore the finished screen
        // from now on.
        currentFragmentTag = "PGPSetupFinishedFragment";
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, new PGPSetupFinishedFragment(), currentFragmentTag);
        fragmentTransaction.commit();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Stores the key-sync choice reported by the download and marks PGP as enabled for this
        // account.
        MailProviderClient.setAccountPGPKeySyncEnabled(accountId, keySyncEnabled);
        MailProviderClient.setAccountPGPEnabled(accountId, true);

    }

    @Override
    public void onError(final int messageStringResource) {
        // The null check covers errors reported before any dialog was shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        
        // The message is shown only while the coordinator layout is bound.
        if (coordinatorLayout != null) {
            ColoredSnackbar.make(coordinatorLayout, messageStringResource, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissed on pause; it appears again only through another call to showProgressDialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoginSuccessfull(final boolean isPgpPossible) {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the enter-code branch updates currentFragmentTag; the info fragment uses its own
        // tag, which onResume never looks up.
        if (isPgpPossible) {

            currentFragmentTag = PGPEnterCodeFragment.TAG;
            fragmentTransaction.replace(R.id.fragment_container, new PGPEnterCodeFragment(), currentFragmentTag);
            fragmentTransaction.commit();
        } else {

            PGPSetupInfoFragment pgpInfoFragment = PGPSetupInfoFragment.newInstance(accountId, false);
            fragmentTransaction.replace(R.id.fragment_container, pgpInfoFragment, "PGPSetupInfoFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onLoginFailed() {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A failed login falls back to the info screen with the same arguments as an impossible
        // setup, and adds an error snackbar.
        PGPSetupInfoFragment pgpInfoFragment = PGPSetupInfoFragment.newInstance(accountId, false);
        fragmentTransaction.replace(R.id.fragment_container, pgpInfoFragment, "PGPSetupInfoFragment");
        fragmentTransaction.commit();

        if (coordinatorLayout != null) {
            ColoredSnackbar.make(coordinatorLayout, R.string.pgp_setup_info_error, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public View getViewForSnackbar() {
        // Gives the fragments the coordinator layout as the anchor for their snackbars.
        return coordinatorLayout;
    }

    @Override
    public String getScreenname() {
        return "pgp_setup";
    }
}
