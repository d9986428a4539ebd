package com.meltarix.portal.android.lib.login;

import java.io.IOException;

/**
 * Replaces LoginLogic's own login requests when set with setAuthenticatorAdapter.
 */
public interface LoginLogicAuthenticator {

    /**
     * Only checks the credentials at the login server.
     */
    LoginLogic.LoginResponseResult checkLogin(String loginToken, String tokenLoginUrl, String userName, String serviceId) throws IOException;

    /**
     * Logs in and loads the service context.
     */
    LoginLogic.LoginResponseResult doLogin(String loginToken, String tokenLoginUrl, String userName, String serviceId) throws IOException;
}
