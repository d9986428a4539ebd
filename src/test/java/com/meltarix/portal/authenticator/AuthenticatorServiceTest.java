/*
 * Signs a new user in through MailJobs under NewProcessApplication and asks the account manager
 * for auth tokens of two types. The legacy_coms type yields a URL under the server's /coms/ path
 * that ends in a slash. addressbook_user_full_access yields an access token that /oauth/introspect
 * maps to the user and that scope. A second request for that type must return a different, active
 * token while the stored refresh_token user data stays the same.
 */
package com.meltarix.portal.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AuthenticatorServiceTest {

    @Test
    public void legacyComsGivesTheAddressBookAndOtherTypesAnOAuth2AccessToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = MailJobs.newUser();
        MailJobs.logIn(email);
        AccountManager accountManager = AccountManager.get(app);
        // The first account of the app's account type is used as the one logIn created.
        Account account = accountManager.getAccountsByType(app.getString(R.string.account_type))[0];

        String addressBook = MailJobs.authToken(account, "legacy_coms").getString(AccountManager.KEY_AUTHTOKEN);
        // The token itself is the assertion message, so a failing check shows the URL received.
        assertTrue(addressBook, addressBook.startsWith(StandInServer.BASE + "/coms/") && addressBook.endsWith("/"));

        String first = MailJobs.authToken(account, "addressbook_user_full_access").getString(AccountManager.KEY_AUTHTOKEN);
        String refreshToken = accountManager.getUserData(account, "refresh_token");
        // Introspection on the server shows which user and scope the token was issued for.
        JsonNode info = StandInServer.JSON.readTree(StandInServer.request("POST", "/oauth/introspect", MailJobs.FORM, "token=" + first));
        assertEquals(email, info.path("username").asText());
        assertEquals("addressbook_user_full_access", info.path("scope").asText());

        // the stored refresh token serves the next call: a new access token, no new exchange
        String second = MailJobs.authToken(account, "addressbook_user_full_access").getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(first, second);
        // Compares against the refresh token read right after the first token request, so this
        // checks only what the second request changed.
        assertEquals(refreshToken, accountManager.getUserData(account, "refresh_token"));
        assertTrue(StandInServer.JSON.readTree(StandInServer.request("POST", "/oauth/introspect", MailJobs.FORM, "token=" + second)).path("active").asBoolean());
    }
}
