/*
 * Asks whether PGP should be set up for one account, with yes and no buttons built through the
 * GenericDialogFragment argument bundle. The account id travels in the same bundle and is read
 * back in onCreate, after the tracker has been injected. Either answer marks the account as
 * already asked and records a tracking event; yes then opens the PGP setup screen for that
 * account.
 */
package com.meltarix.portal.ui.pgp;

import android.content.Intent;
import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.dialog.GenericDialogFragment;
import com.meltarix.portal.ui.pgp.setup.PGPSetupActivity;

import javax.inject.Inject;

import timber.log.Timber;

public class ActivatePGPOnMobileDialogFragment extends GenericDialogFragment {
    public static final String TAG = "ActivatePGPOnMobileDialogFragment";

    public static final String ACCOUNT_ID_ARG = "ACCOUNT_ID";

    private long accountId;

    @Inject
    Tracker trackerHelper;

    /**
     * Builds the dialog from localized title, text and button labels. The account id goes into the
     * same arguments bundle, so it comes back after the fragment is recreated.
     */
    public static ActivatePGPOnMobileDialogFragment newInstance(long accountId) {
        ActivatePGPOnMobileDialogFragment fragment = new ActivatePGPOnMobileDialogFragment();

        Bundle args = getGenericArgsBundle(
                MailApplication.app.getString(R.string.pgp_activate_dialog_title),
                MailApplication.app.getString(R.string.pgp_activate_dialog_text),
                MailApplication.app.getString(android.R.string.yes),
                MailApplication.app.getString(android.R.string.no));

        args.putLong(ACCOUNT_ID_ARG, accountId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens here, before any button can be clicked, because both click handlers
        // use trackerHelper.
        ComponentProvider.getApplicationComponent().inject(this);

        if (getArguments() != null) {
            if (getArguments().containsKey(ACCOUNT_ID_ARG)) {
                accountId = getArguments().getLong(ACCOUNT_ID_ARG);
            } else {
                Timber.w("No account id found -> dismissing dialog");
                // An id is required. Without one, the dialog closes at once instead of acting on
                // account 0.
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Both buttons call this, so the account is marked as asked whatever the answer. If no account
     * matches the id, nothing is saved.
     */
    private void saveAccountHasAskedForPGPActivation() {
        Account account = ConversionHelper.getInstance().getAccountById(accountId);
        if (account != null) {
            account.setAlreadyAskedForPGPActivation(true);
            account.save(Preferences.getPreferences(MailApplication.app));
        }
    }

    @Override
    protected void onNegativeButtonClicked() {
        super.onNegativeButtonClicked();
        saveAccountHasAskedForPGPActivation();
        trackerHelper.callEnhancedTracker("mail_list", accountId,
                TrackerSection.PGP_ACTIVATION_POPUP_CANCEL);
        dismissAllowingStateLoss();
    }

    @Override
    protected void onPositiveButtonClicked() {
        super.onPositiveButtonClicked();
        saveAccountHasAskedForPGPActivation();
        trackerHelper.callEnhancedTracker("mail_list", accountId,
                TrackerSection.PGP_ACTIVATION_POPUP_OK);

        Intent showPGPSetup = new Intent(getActivity(), PGPSetupActivity.class);
        // The setup activity reads the account id under the "accountIDKey" extra.
        showPGPSetup.putExtra("accountIDKey", accountId);
        startActivity(showPGPSetup);
    }
}
