/*
 * When a type button is tapped, reads user and password back out of the account's store URI. That
 * URI's host is used as the domain for the POP3 or IMAP setup helper. The settings check then
 * starts with the password and the makeDefault flag passed on. The screen closes after every tap,
 * also when the URI cannot be used, which is only logged.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Manual setup: the user picks POP3 or IMAP; the server addresses follow from the mail domain and
 * the settings are checked next.
 */
public class AccountSetupSelectAccountTypeActivity extends K9SetupActivity implements View.OnClickListener {
    /**
     * Same key the check screen reads, so the flag passes through unchanged.
     */
    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";

    @Inject
    Tracker trackerHelper;

    /**
     * @param account an account made by AccountSetupHelper.manualSetupAccount, with the user and
     *                password in its placeholder URI
     */
    public static void actionSelectAccountType(Context context, Account account, boolean makeDefault) {
        Intent intent = new Intent(context, AccountSetupSelectAccountTypeActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        intent.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.account_setup_account_type);
        findViewById(R.id.account_type_pop).setOnClickListener(this);
        findViewById(R.id.account_type_imap).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Account account = getAccount();
        if (account == null) {
            finish();
            return;
        }
        try {
            URI uri = new URI(account.getStoreUri());
            String userInfo = uri.getUserInfo();
            String user = URLDecoder.decode(userInfo.substring(0, userInfo.indexOf(':')), "UTF-8");
            String password = URLDecoder.decode(userInfo.substring(userInfo.indexOf(':') + 1), "UTF-8");
            if (view.getId() == R.id.account_type_pop) {
                // Any view other than the POP3 button is treated as IMAP.
                AccountSetupHelper.setPop3UrisForDomain(uri.getHost(), user, password, account);
            } else {
                AccountSetupHelper.setIMAPUrisForDomain(uri.getHost(), user, password, account);
            }
            // The password goes along so the check screen can hand it to the names screen.
            AccountSetupCheckSettingsActivity.actionCheckSettings(this, account, password,
                    getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false));
        } catch (URISyntaxException | UnsupportedEncodingException | RuntimeException e) {
            Timber.e(e, "Account has no usable setup URI");
        }
        finish();
    }
}
