/*
 * Runs a two-step login check in the background for the account named in the intent and acts on
 * the result on the main thread. The incoming store is checked first, then an outgoing connection
 * is opened and closed. Progress values are string resource ids shown in the message view. On
 * success the account is saved, optionally made default and the account list reloaded, then the
 * names screen is started with the password. On failure the error text is shown and the account is
 * handed to deletePendingNewAccount.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.mail.Transport;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Logs in to the incoming and the outgoing server of a manually set up account. On success the
 * account is stored and its names are asked next; on failure the reason is shown and the account
 * is dropped.
 */
public class AccountSetupCheckSettingsActivity extends K9Activity {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";

    @Inject
    Tracker trackerHelper;

    private Account account;
    private TextView message;

    /**
     * The account travels as its uuid, so it must be in the Preferences account list, which an
     * unsaved account from newAccount already is. The password is carried only to pass it on to
     * the names screen.
     */
    public static void actionCheckSettings(Context context, Account account, String password, boolean makeDefault) {
        Intent intent = new Intent(context, AccountSetupCheckSettingsActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.account_setup_check_settings);
        message = (TextView) findViewById(R.id.account_setup_check_message);
        account = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        // Without a known account the check is never started, since the task dereferences account.
        if (account == null) {
            finish();
            return;
        }
        new CheckTask().execute();
    }

    @Override
    public Account getAccount() {
        return account;
    }

    private class CheckTask extends AsyncTask<Void, Integer, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                publishProgress(R.string.core_setup_checking_incoming);
                account.getRemoteStore().checkSettings();
                publishProgress(R.string.core_setup_checking_outgoing);
                Transport transport = Transport.getInstance(account);
                transport.open();
                transport.close();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... text) {
            // The value is a string resource id, so setText looks the text up.
            message.setText(text[0]);
        }

        @Override
        protected void onPostExecute(Exception failure) {
            Preferences preferences = Preferences.getPreferences(AccountSetupCheckSettingsActivity.this);
            findViewById(R.id.account_setup_check_progress).setVisibility(View.GONE);
            if (failure != null) {
                Timber.w(failure, "Settings of %s do not work", account.getUuid());
                message.setText(getString(R.string.core_setup_failed_fmt, failure.getMessage()));
                // Removes the account only while it is the unsaved one from newAccount; an account
                // that is already stored stays.
                preferences.deletePendingNewAccount(account);
                return;
            }
            account.save(preferences);
            if (getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false)) {
                preferences.setDefaultAccount(account);
            }
            // Once the stored uuid list holds this account, refreshAccounts stops treating it as
            // the pending new account, so a later deletePendingNewAccount leaves it alone.
            preferences.refreshAccounts();
            MailApplication.setServicesEnabled(AccountSetupCheckSettingsActivity.this);
            ServiceCommandFactory.createAccount(account.getUuid(), false, true);
            AccountSetupNames.actionSetNames(AccountSetupCheckSettingsActivity.this, account, getIntent().getStringExtra(EXTRA_PASSWORD));
            finish();
        }
    }
}
