package com.melletix.k9.activity.setup;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.K9Activity;

/**
 * Base of the setup screens: the account being set up is named by its uuid in the intent.
 */
public class K9SetupActivity extends K9Activity {
    protected static final String EXTRA_ACCOUNT = "account";

    @Override
    public Account getAccount() {
        return Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
    }
}
