/*
 * Parses the URI supplied by getServerUri into the form fields. On save it rebuilds a URI from
 * them and hands it to setServerUri before saving the account. Subclasses reuse the whole screen
 * for another URI by overriding just those two methods. The protocol from the loaded scheme is
 * kept in a field because onClick needs it to rebuild the scheme.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import timber.log.Timber;

/**
 * Edits the incoming server of an account: host, port, user, password and whether SSL is used.
 */
public class AccountSetupDetailsActivity extends K9SetupActivity implements View.OnClickListener {
    private EditText server;
    private EditText port;
    private EditText username;
    private EditText password;
    private CheckBox ssl;
    private String protocol;

    public static void actionEditIncomingSettings(Activity context, Account account) {
        context.startActivity(new Intent(context, AccountSetupDetailsActivity.class).putExtra(EXTRA_ACCOUNT, account.getUuid()));
    }

    /**
     * The URI this screen edits.
     */
    protected String getServerUri(Account account) {
        return account.getStoreUri();
    }

    protected void setServerUri(Account account, String uri) {
        account.setStoreUri(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_server);
        server = (EditText) findViewById(R.id.account_server);
        port = (EditText) findViewById(R.id.account_port);
        username = (EditText) findViewById(R.id.account_username);
        password = (EditText) findViewById(R.id.account_password);
        ssl = (CheckBox) findViewById(R.id.account_ssl);
        findViewById(R.id.account_server_save).setOnClickListener(this);
        Account account = getAccount();
        if (account == null) {
            finish();
            return;
        }
        try {
            URI uri = new URI(getServerUri(account));
            // Keeps the text before the first plus, so imap+ssl+ gives imap. A URI without a
            // scheme throws NullPointerException here, and the catch below closes the screen.
            protocol = uri.getScheme().split("\\+")[0];
            server.setText(uri.getHost());
            // getPort is -1 when the URI has no port, shown as an empty field.
            port.setText(uri.getPort() == -1 ? "" : String.valueOf(uri.getPort()));
            ssl.setChecked(uri.getScheme().contains("+ssl") || uri.getScheme().contains("+tls"));
            String userInfo = uri.getUserInfo();
            if (userInfo != null && userInfo.contains(":")) {
                username.setText(URLDecoder.decode(userInfo.substring(0, userInfo.lastIndexOf(':')), "UTF-8"));
                password.setText(URLDecoder.decode(userInfo.substring(userInfo.lastIndexOf(':') + 1), "UTF-8"));
            }
        } catch (URISyntaxException | UnsupportedEncodingException | NullPointerException e) {
            Timber.e(e, "Server URI of %s cannot be edited", account.getUuid());
            finish();
        }
    }

    /**
     * Stores the edited server; with SSL the certificate must be trusted.
     */
    @Override
    public void onClick(View view) {
        Account account = getAccount();
        try {
            // Both parts are URL-encoded, so a colon typed in the user name cannot move the split
            // point onCreate looks for.
            String userInfo = URLEncoder.encode(username.getText().toString(), "UTF-8") + ":"
                    + URLEncoder.encode(password.getText().toString(), "UTF-8");
            String portText = port.getText().toString().trim();
            // With SSL, smtp becomes smtp+tls+ and any other protocol, such as imap, becomes
            // imap+ssl+. Without SSL the bare protocol is used. Both SSL forms contain the marker
            // onCreate tests for.
            String scheme = protocol + (ssl.isChecked() ? (protocol.equals("smtp") ? "+tls+" : "+ssl+") : "");
            URI uri = new URI(scheme, userInfo, server.getText().toString().trim(),
                    portText.isEmpty() ? -1 : Integer.parseInt(portText), null, null, null);
            setServerUri(account, uri.toString());
            account.save(Preferences.getPreferences(this));
            finish();
        } catch (URISyntaxException | UnsupportedEncodingException | NumberFormatException e) {
            // Invalid input keeps the screen open with the error on the server field and nothing
            // saved.
            Timber.w(e, "Invalid server settings");
            server.setError(getString(R.string.core_setup_invalid_server));
        }
    }
}
