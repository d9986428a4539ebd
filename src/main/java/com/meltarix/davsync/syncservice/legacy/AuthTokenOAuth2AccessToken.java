/*
 * Supplies an OAuth2 access token taken from Android's AccountManager, using the scope's string
 * form as the auth token type. accessToken fetches the token on first use with a few retries and
 * then caches it for the object's lifetime. There is no refresh token, so renewal depends on a new
 * instance or on AccountManager itself.
 */
package com.meltarix.davsync.syncservice.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.OAuth2Scope;

class AuthTokenOAuth2AccessToken implements OAuth2AccessToken
{
    private final AccountManager accountManager;
    private final Account account;

    private final OAuth2Scope scope;
    /**
     * Stays null until the first successful fetch; once set it is never cleared.
     */
    private String cachedAccessToken;

    public AuthTokenOAuth2AccessToken(AccountManager accountManager, Account account, OAuth2Scope scope)
    {
        this.accountManager = accountManager;
        this.account = account;
        this.scope = scope;
    }

    @Override
    public String accessToken() throws ProtocolException
    {
        if (this.cachedAccessToken == null) {
            try {
                // The do-while runs once, then repeats while the token is null and the counter
                // passes: 3, 2, 1 and 0 are checked, so at most four calls are made.
                int tries = 3;
                do {
                    this.cachedAccessToken =
                            this.accountManager.blockingGetAuthToken(
                                    this.account,
                                    this.scope.toString(),
                                    true);
                } while (this.cachedAccessToken == null && tries-- > 0);

                if (this.cachedAccessToken == null) {
                    throw new IOException("Authenticator did not return an access token.");
                }
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                // Cancellation, I/O and authenticator failures, as well as a token still missing
                // after all tries, all become one ProtocolException.
                throw new ProtocolException("can't read authtoken", e);
            }
        }
        return this.cachedAccessToken;
    }

    @Override
    public boolean hasRefreshToken()
    {
        return false;
    }

    @Override
    public String refreshToken() throws ProtocolException
    {
        return null;
    }

    @Override
    public OAuth2Scope scope() throws ProtocolException
    {
        return this.scope;
    }
}
