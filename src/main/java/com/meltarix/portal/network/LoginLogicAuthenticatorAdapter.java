/*
 * Maps the two calls a LoginLogic makes onto a UasAuthenticator and ignores their token, URL, user
 * and service arguments. checkLogin only verifies the current login. doLogin creates a new session
 * and hands its result to the PACContainer. Both answer LOGGED_IN with status 0 on success and
 * turn a LoginException into a result through toResult.
 */
package com.meltarix.portal.network;

import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.login.LoginLogicAuthenticator;
import com.meltarix.portal.android.lib.login.PACContainer;
import com.meltarix.portal.network.auth.LoginException;
import com.meltarix.portal.network.auth.UasAuthenticator;

import java.io.IOException;

/**
 * Lets a LoginLogic log in through the UasAuthenticator of a MailCommunicator, so both share one
 * login token and one service context. The arguments LoginLogic passes are already known to the
 * authenticator.
 */
public class LoginLogicAuthenticatorAdapter implements LoginLogicAuthenticator {

    private final UasAuthenticator authenticator;
    private final PACContainer pacContainer;

    public LoginLogicAuthenticatorAdapter(UasAuthenticator authenticator, PACContainer pacContainer) {
        this.authenticator = authenticator;
        this.pacContainer = pacContainer;
    }

    @Override
    public LoginLogic.LoginResponseResult checkLogin(String loginToken, String tokenLoginUrl, String userName,
                                                     String serviceId) throws IOException {
        try {
            authenticator.verifyLogin();
            return new LoginLogic.LoginResponseResult(LoginLogic.LoginResponseResult.Status.LOGGED_IN, 0);
        } catch (LoginException e) {
            return toResult(e);
        }
    }

    @Override
    public LoginLogic.LoginResponseResult doLogin(String loginToken, String tokenLoginUrl, String userName,
                                                  String serviceId) throws IOException {
        try {
            // setPAC runs only when createSession returns, so a failed login leaves the container
            // untouched.
            pacContainer.setPAC(authenticator.createSession());
            return new LoginLogic.LoginResponseResult(LoginLogic.LoginResponseResult.Status.LOGGED_IN, 0);
        } catch (LoginException e) {
            // A wrapped I/O failure is rethrown as the plain IOException, so the caller sees a
            // network error rather than a login status. checkLogin does not unwrap this way.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            return toResult(e);
        }
    }

    private static LoginLogic.LoginResponseResult toResult(LoginException e) {
        // Type 0 gives LOGGED_OUT and any other type gives UNKNOWN. The exception's status passes
        // through, so type 0 with status 20 gives LOGGED_OUT with 20, and a wrapped cause gives
        // UNKNOWN with -1.
        LoginLogic.LoginResponseResult.Status status = e.getType() == LoginException.TYPE_LOGGED_OUT
                ? LoginLogic.LoginResponseResult.Status.LOGGED_OUT : LoginLogic.LoginResponseResult.Status.UNKNOWN;
        return new LoginLogic.LoginResponseResult(status, e.getStatus());
    }
}
