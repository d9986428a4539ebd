/*
 * Reuses the incoming-server screen for the outgoing server by pointing its two URI hooks at the
 * transport URI, so the same parsing and saving apply, and an smtp scheme gets +tls+ when SSL is
 * checked.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.Intent;

import com.melletix.k9.Account;

/**
 * Edits the outgoing server of an account, like the incoming one.
 */
public class AccountSetupOutgoing extends AccountSetupDetailsActivity {

    public static void actionEditOutgoingSettings(Activity context, Account account) {
        context.startActivity(new Intent(context, AccountSetupOutgoing.class).putExtra(EXTRA_ACCOUNT, account.getUuid()));
    }

    @Override
    protected String getServerUri(Account account) {
        return account.getTransportUri();
    }

    @Override
    protected void setServerUri(Account account, String uri) {
        account.setTransportUri(uri);
    }
}
