/*
 * Routes app launch to the right screen: if any stored account exists it opens the host activity,
 * otherwise the login activity, and in both cases it finishes itself. The host is told which
 * account and folder to show, either copied from the launching intent or taken from the first
 * stored account.
 */
package com.melletix.k9.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.k9ui.activity.LoginActivity;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.HostActivity;

/**
 * Forwards to the host activity if accounts exist, otherwise to the login.
 */
public class Accounts extends BaseActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        // A null array and an empty array both count as having no accounts and lead to the login
        // screen.
        if (accounts != null && accounts.length != 0) {
            Intent hostIntent = new Intent(this, HostActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running host instance and drops anything above
            // it, instead of stacking a second host.
            hostIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (shouldReuseIntentExtra()) {
                final Intent oldIntent = getIntent();
                // getExtras() is non-null here because shouldReuseIntentExtra only returns true
                // when the extras bundle exists and holds both FOLDER and ACCOUNT_UUID.
                hostIntent.putExtra("FOLDER", oldIntent.getExtras().getString("FOLDER"));
                hostIntent.putExtra("ACCOUNT_UUID", oldIntent.getExtras().getString("ACCOUNT_UUID"));
                // MESSAGE_ID is optional; when absent the host receives -1.
                hostIntent.putExtra("MESSAGE_ID", oldIntent.getLongExtra("MESSAGE_ID", -1L));
                hostIntent.setAction(oldIntent.getAction());
            } else {
                hostIntent.putExtra("ACCOUNT_UUID", accounts[0].getUuid());
                hostIntent.putExtra("FOLDER", accounts[0].getInboxFolderName());
            }
            startActivity(hostIntent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        // Finishing immediately keeps this screen out of the back stack.
        finish();
    }

    private boolean shouldReuseIntentExtra() {
        final Intent intent = getIntent();
        // Both keys must be present; an intent with only FOLDER falls back to the first account's
        // inbox.
        return intent != null && intent.getExtras() != null &&
                intent.hasExtra("FOLDER") && intent.hasExtra("ACCOUNT_UUID");
    }
}
