/*
 * Hands out tokens for this app's accounts through Android's AccountManager. getAuthToken refuses
 * callers from any other UID. It answers the "legacy_coms" token type by logging into the mail
 * account's REST store and returning the addressbook URI. For any other type it loads the brand's
 * OAuth2 client config and finds a refresh token. That token is either stored encrypted in the
 * account's user data or, on first use, obtained by exchanging the account's legacy login token. A
 * refresh grant for the requested scope then yields the access token. addAccount only starts
 * LoginActivity; confirmCredentials, editProperties, getAuthTokenLabel and updateCredentials
 * throw, and hasFeatures always answers false.
 */
package com.meltarix.portal.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;

import com.melletix.k9.Preferences;
import com.melletix.k9.helper.EncryptHelper;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.davsync.davclient.okhttp.OkHttpExecutor;
import com.meltarix.portal.authenticator.oauth2client.JsonOAuth2ClientFactoryFactory;
import com.meltarix.portal.authenticator.oauth2client.OAuth2ClientFactory;
import com.meltarix.portal.authenticator.oauth2client.OAuth2ClientFactoryFactory;
import com.meltarix.portal.k9ui.activity.LoginActivity;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.network.oauth2.grants.LegacyTokenExchangeGrant;

import java.io.IOException;

import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.grants.TokenRefreshGrant;
import org.dmfs.oauth2.client.scope.StringScope;

import timber.log.Timber;

public final class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Stripped from the stored legacy login token before the exchange, so
     * "urn:password:mobiletoken:abc" is sent as "abc".
     */
    private static final String PREFIX_LEGACY_TOKEN = "urn:password:mobiletoken:";
    /**
     * User-data key under which the refresh token is kept, encrypted with EncryptHelper and then
     * Base64 encoded with NO_WRAP.
     */
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    private final Context context;
    private final AccountManager accountManager;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }


    /**
     * Creates no account itself; the returned intent makes AccountManager open LoginActivity,
     * which handles the sign-in.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle reply = new Bundle();

        Intent intent = new Intent(context, LoginActivity.class);
        reply.putParcelable(AccountManager.KEY_INTENT, intent);

        return reply;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        
        // Only this app's own process UID gets tokens. Bundle.getInt yields 0 when the key is
        // absent, so such a request fails unless the app itself runs as UID 0.
        if (loginOptions.getInt(AccountManager.KEY_CALLER_UID) != Process.myUid()) {
            Timber.e("Auth token request from unauthorized uid %d", loginOptions.getInt(AccountManager.KEY_CALLER_UID));

            return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "Calling process UID not authorized to get auth token.");
        }

        com.melletix.k9.Account mailAccount = Preferences.getPreferences(context).getAccountByAndroidAccount(account);

        // One executor serves both the legacy exchange and the refresh grant within this request.
        HttpRequestExecutor httpRequestExecutor = new OkHttpExecutor();
        Bundle result;
        // This token type bypasses OAuth2: the "token" is the addressbook URI. Any
        // MessagingException from the login becomes ERROR_CODE_BAD_ARGUMENTS.
        if ("legacy_coms".equals(authTokenType)) {
            try {
                return tokenBundle(account, legacyAuthToken(mailAccount));
            } catch (MessagingException e) {
                return errorBundle(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Can't authenticate this account, legacy token not supported");
            }
        }

        OAuth2ClientFactoryFactory oAuth2ClientFactoryFactory = new JsonOAuth2ClientFactoryFactory(context);
        // The client config is chosen by the account's brand. A missing or unreadable config
        // throws a RuntimeException out of this method instead of returning an error bundle.
        OAuth2ClientFactory oAuth2ClientFactory = oAuth2ClientFactoryFactory.oAuth2ClientFactory(mailAccount.getEuebrand());
        EncryptHelper encryptHelper = EncryptHelper.getInstance(context.getApplicationContext());

        String refreshToken;
        // A null value means no refresh token has been stored yet, so this is the first OAuth2
        // request for the account.
        String encryptedRefreshToken = accountManager.getUserData(account, KEY_REFRESH_TOKEN);
        if (encryptedRefreshToken == null) {

            // Without a stored refresh token, only accounts allowed to use token login can go on
            // to the legacy exchange.
            if (!mailAccount.canUseTokenLogin()) {
                Timber.e("Can't authenticate account %s, not refresh token present and legacy token not supported.", account);

                return errorBundle(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Can't authenticate this account, legacy token not supported");
            }

            // no refresh token found, convert legacy token
            String legacyToken = mailAccount.getLoginToken();
            // The prefix is removed only when present; a token without it is sent unchanged.
            if (legacyToken.startsWith(PREFIX_LEGACY_TOKEN)) {
                legacyToken = legacyToken.substring(PREFIX_LEGACY_TOKEN.length());
            }

            try {
                // The first attempt names the device after manufacturer and model, with spaces
                // replaced. For example, manufacturer "X" and model "Y Z" give "X_Y_Z".
                refreshToken = getRefreshToken(httpRequestExecutor, oAuth2ClientFactory, legacyToken,
                        String.format("%s %s", Build.MANUFACTURER, Build.MODEL).replace(" ", "_"));
            } catch (IOException | ProtocolError | ProtocolException e) {
                Timber.e(e, "Error in legacy token request. Can't authenticate account %s. will retry with default device name", account);
                refreshToken = null;
            }
            // Falls back to the fixed name "AndroidDevice" when the first exchange threw or
            // produced null. Only a failure of this second attempt ends the request.
            if (refreshToken == null) {
                try {
                    refreshToken = getRefreshToken(httpRequestExecutor, oAuth2ClientFactory, legacyToken,
                            "AndroidDevice");
                } catch (IOException | ProtocolError | ProtocolException e) {
                    Timber.e(e, "Error in legacy token request. Can't authenticate account %s. for second time", account);
                    return errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, e.getMessage());
                }
            }

            // Stored before the refresh grant runs, so later calls skip the exchange even if the
            // refresh below fails.
            accountManager.setUserData(account, KEY_REFRESH_TOKEN, Base64.encodeToString(encryptHelper.encrpyt(refreshToken), Base64.NO_WRAP));

        } else {
            // Reverses the encoding used when storing: Base64 decode first, then decrypt.
            refreshToken = encryptHelper.decrypt(Base64.decode(encryptedRefreshToken, Base64.NO_WRAP));

        }
        try {
            // TokenRefreshGrant reads the refresh token and scope from the token object it is
            // given. RefreshOAuth2AccessToken supplies the stored refresh token and the requested
            // authTokenType as the scope.
            OAuth2AccessToken accessToken = new TokenRefreshGrant(oAuth2ClientFactory.oAuth2Client(), new RefreshOAuth2AccessToken(refreshToken, new StringScope(authTokenType))).accessToken(httpRequestExecutor);
            // When the server returns a new refresh token, it replaces the stored one so the next
            // call uses it.
            if (accessToken.hasRefreshToken()) {
                accountManager.setUserData(account, KEY_REFRESH_TOKEN, Base64.encodeToString(encryptHelper.encrpyt(accessToken.refreshToken()), Base64.NO_WRAP));
            }

            result = tokenBundle(account, accessToken.accessToken());

        } catch (IOException | ProtocolError | ProtocolException e) {
            Timber.e(e, "Error in token request. Can't authenticate account %s.", account);
            // Any failure of the refresh grant is reported as a network error. The stored refresh
            // token is left in place.
            result = errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, e.getMessage());
        }


        return result;
    }

    /**
     * Exchanges a legacy token through LegacyTokenExchangeGrant on the factory's legacy-token
     * client, passing the fixed value "mobile" and the given device name. It requests the
     * calendar, addressbook and hsp full-access scopes. The access token from that response is
     * discarded; only its refresh token is returned.
     */
    protected String getRefreshToken(HttpRequestExecutor httpRequestExecutor, OAuth2ClientFactory oAuth2ClientFactory, String token, String device) throws ProtocolException, IOException, ProtocolError {
        return new LegacyTokenExchangeGrant(oAuth2ClientFactory.legacyTokenOAuth2Client(),
                "mobile",
                token,
                new StringScope("calendar_user_full_access addressbook_user_full_access hsp_user_full_access"),
                device).accessToken(httpRequestExecutor).refreshToken();
    }

    /**
     * AccountManager passes a bundle carrying these keys to the caller as a failure.
     */
    private Bundle errorBundle(int err, String message) {
        Bundle b = new Bundle();
        b.putInt(AccountManager.KEY_ERROR_CODE, err);
        b.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        return b;
    }

    private Bundle tokenBundle(Account account, String token) {
        Bundle b = new Bundle();
        b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        b.putString(AccountManager.KEY_AUTHTOKEN, token);

        // KEY_CUSTOM_TOKEN_EXPIRY exists only from API 23 (M), so older platforms get the bundle
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b.putLong(AbstractAccountAuthenticator.KEY_CUSTOM_TOKEN_EXPIRY, 0);
        }

        Timber.i("Deliver token for %s", account);

        return b;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle b = new Bundle();
        b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return b;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    /**
     * Serves the "legacy_coms" type. It reuses the account's REST remote store when there is one,
     * otherwise it builds one and logs in. It returns the addressbook URI with a trailing slash.
     */
    private final String legacyAuthToken(com.melletix.k9.Account account) throws MessagingException {
        RESTStore store;
        if (account.getRemoteStore() instanceof RESTStore) {
            store = (RESTStore) account.getRemoteStore();
        } else {
            store = new RESTStore(account);
            // The result is not checked here; isLoginNeeded below decides whether a further login
            // is required.
            store.doLogin();
        }

        RESTManager mgr = store.getRESTManagerAndLoginIfNecessary();
        if (mgr != null) {
            mgr.getLoginLogic();

            // A second login happens only while the store still needs one. A failure surfaces as
            // MessagingException, which getAuthToken maps to ERROR_CODE_BAD_ARGUMENTS.
            if (store.isLoginNeeded()) {
                boolean loginSuccess = store.doLogin();
                if (!loginSuccess) {
                    throw new MessagingException("Can't authenticate");
                }
            }
            String addressbookUri = store.getLoginLogic().getPacs().getAddressbookURI();
            if (addressbookUri == null) {
                throw new MessagingException("Could not load contacts, addressbookURI is null");
            }

            // Normalises to a trailing slash, e.g. ".../dav" becomes ".../dav/". A URI already
            // ending in "/" is kept as is.
            if (!addressbookUri.endsWith("/")) {
                addressbookUri = addressbookUri + "/";
            }

            return addressbookUri;
        }
        // A null manager also ends as MessagingException, so getAuthToken answers with the same
        // error bundle.
        throw new MessagingException("Could not login, RESTManager is null");
    }
}
