/*
 * Gets a login token from a brand-specific token URL and, for an existing account, replaces the
 * stored password with the encrypted token in the account's store URI. Both public createToken
 * overloads pick a URL string resource, one by account type checks and one by the provider's brand
 * string, then hand it to a private overload that calls TokenAuthenticator.
 * migrateFromPasswordToToken builds on the account overload and saves the result through
 * Preferences. setSessionXuiAppHeader passes a string resource and the app's version name to
 * LoginLogic.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.Provider;
import com.melletix.k9.helper.EncryptHelper;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.model.UserData;
import com.meltarix.portal.network.auth.LoginException;
import com.meltarix.portal.network.auth.TokenAuthenticator;

import java.net.URI;

import timber.log.Timber;

/**
 * Helper methods for setup/login.
 * <p>
 */
public class LoginLogicHelper {

    /**
     * password update: migrate from local storage of password to token.
     *
     * @param context       context to call for resources.
     * @param account       stored in {@link Preferences}.
     * @param mailsettings  unused.
     * @return true if the token was created and stored, false otherwise.
     */
    public boolean migrateFromPasswordToToken(Context context, Account account, UserData mailsettings) {
        // result stays false unless the token is stored; the outer catch turns any exception, such
        // as a malformed store URI or a failed save, into false.
        boolean result = false;


        try {
            URI storeUri = new URI(account.getStoreUri());


            EncryptHelper encryptHelper = EncryptHelper.getInstance(context);

            String token = null;
            String password = null;
            String username = null;

            // A SmartDriveException from token creation is logged here and leaves token null, so
            // the method returns false without changing the account.
            try {
                username = account.getLoginName();
                password = account.getPassword();
                token = createToken(account, username, password, context);
            } catch (SmartDriveException e) {
                Timber.e(e, "Failed to receive token!");
            }
            // A null token also results when the account matches none of the type checks in
            // createToken, because no URL is chosen.
            if (token == null) {
                result = false;
            } else {
                // The token is encrypted before it goes into the URI. The rebuilt URI takes only
                // scheme, host and port from the old one, with the encrypted token as user info;
                // path, query and fragment are passed as null.
                String encTokenStr = encryptHelper.encryptToken(token);
                // Rebuild the store URI with the encrypted token as user info
                URI encTokenUri = new URI(storeUri.getScheme(), encTokenStr, storeUri.getHost(), storeUri.getPort(),
                        null, null, null);
                account.setStoreUri(encTokenUri.toString());
                // The save uses the application-wide Preferences, not the context passed in.
                account.save(Preferences.getPreferences(MailApplication.app));
                result = true;
            }

        } catch (Exception e) {
            // just catch all
            Timber.e(e, "migrateFromPasswordToToken error ");
        }
        return result;
    }

    /**
     * @param account   account.
     * @param email     mail.
     * @param password  pw.
     * @param context   context.
     * @return          token.
     * @throws SmartDriveException smart drive exception.
     */
    public static String createToken(Account account, String email, String password, Context context)
            throws SmartDriveException {
        // The checks run in order and the first match wins; an account matching none leaves
        // loginUrl null, and the call returns null without a network request.
        String loginUrl = null;
        if (account.isWEBDE()) {
            loginUrl = context.getString(R.string.WEBDE_create_logintoken_url);
        } else if (account.isMailcom()) {
            loginUrl = context.getString(R.string.MAILCOM_create_logintoken_url);
        } else if (account.isGMXNet()) {
            loginUrl = context.getString(R.string.GMX_create_logintoken_url);
        } else if (account.isEue()) {
            loginUrl = context.getString(R.string.EUE_create_logintoken_url);
        } else if (account.isGMXCom()) {
            loginUrl = context.getString(R.string.GMXCOM_create_logintoken_url);
        }

        return createToken(email, password, loginUrl);
    }

    /**
     * @param provider  provider whose brand selects the token url.
     * @param email     mail.
     * @param password  pw.
     * @param context   context.
     * @return          token.
     * @throws SmartDriveException smart drive exception.
     */
    public static String createToken(Provider provider, String email, String password, Context context)
            throws SmartDriveException {
        String loginUrl = null;
        // The same mapping as the account overload, keyed on the provider's brand string with
        // exact, case-sensitive equals; an unknown or null brand gives a null URL and so a null
        // token.
        if ("webde".equals(provider.getEuebrand())) {
            loginUrl = context.getString(R.string.WEBDE_create_logintoken_url);
        } else if ("mailcom".equals(provider.getEuebrand())) {
            loginUrl = context.getString(R.string.MAILCOM_create_logintoken_url);
        } else if ("gmxde".equals(provider.getEuebrand())) {
            loginUrl = context.getString(R.string.GMX_create_logintoken_url);
        } else if ("eue".equals(provider.getEuebrand())) {
            loginUrl = context.getString(R.string.EUE_create_logintoken_url);
        } else if ("gmxcom".equals(provider.getEuebrand())) {
            loginUrl = context.getString(R.string.GMXCOM_create_logintoken_url);
        }

        return createToken(email, password, loginUrl);
    }

    private static String createToken(String email, String password, String loginUrl) throws SmartDriveException {
        String dynamicSmartDriveToken = null;
        try {
            // Authentication runs only when a URL was chosen. A LoginException is rewrapped as a
            // SmartDriveException of type HTTP_CONNECTION_ERROR.
            if (loginUrl != null) {
                TokenAuthenticator tokenCreator = new TokenAuthenticator(loginUrl);
                dynamicSmartDriveToken = tokenCreator.authenticate(email, password);
                if (dynamicSmartDriveToken != null) {
                    // replace removes every occurrence of RECEIVED_TOKEN_PREFIX, not only a
                    // leading one; a null result from authenticate is returned as null.
                    dynamicSmartDriveToken = dynamicSmartDriveToken.replace(LoginLogic.RECEIVED_TOKEN_PREFIX, "");
                }
            }
        } catch (LoginException e) {
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
        }
        return dynamicSmartDriveToken;
    }

    /**
     * Sets the xui header and suffix in the LoginManager of library.
     */
    public void setSessionXuiAppHeader(){
        // If the package info lookup fails, this placeholder is sent as the version, so LoginLogic
        // still receives its headers.
        String versionName = "unknown-version";
        try {
            PackageManager pm = MailApplication.app.getPackageManager();
            versionName = pm.getPackageInfo(MailApplication.app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Timber.e(e, "canot get version for X-UI-APP -header");
        }
        LoginLogic.setXuiAndAppHeaders(MailApplication.app.getString(R.string.xuiapp), versionName);
    }
}
