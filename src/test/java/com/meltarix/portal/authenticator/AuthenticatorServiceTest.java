package com.meltarix.portal.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Account account = accountManager.getAccountsByType(app.getString(R.string.account_type))[0];

        String addressBook = token(account, "legacy_coms").getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(addressBook, addressBook.startsWith(StandInServer.BASE + "/coms/") && addressBook.endsWith("/"));

        String first = token(account, "addressbook_user_full_access").getString(AccountManager.KEY_AUTHTOKEN);
        String refreshToken = accountManager.getUserData(account, "refresh_token");
        JsonNode info = StandInServer.JSON.readTree(StandInServer.request("POST", "/oauth/introspect", MailJobs.FORM, "token=" + first));
        assertEquals(email, info.path("username").asText());
        assertEquals("addressbook_user_full_access", info.path("scope").asText());

        // the stored refresh token serves the next call: a new access token, no new exchange
        String second = token(account, "addressbook_user_full_access").getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(first, second);
        assertEquals(refreshToken, accountManager.getUserData(account, "refresh_token"));
        assertTrue(StandInServer.JSON.readTree(StandInServer.request("POST", "/oauth/introspect", MailJobs.FORM, "token=" + second)).path("active").asBoolean());
    }

    /** What the system's account manager does for the app's getAuthToken: binds the authenticator and asks it. */
    private static Bundle token(Account account, String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle options = new Bundle();
        options.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
        Bundle[] result = new Bundle[1];
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorCode + " " + errorMessage);
            }
        }, account, type, options);
        assertTrue(String.valueOf(result[0]), result[0] != null && result[0].containsKey(AccountManager.KEY_AUTHTOKEN));
        return result[0];
    }
}
