package com.meltarix.portal.android.lib.login;

/**
 * Screen that reacts to the outcome of a login, see LoginLogic.handleLoginResult.
 */
public interface LoginInterface {

    void startApp();

    void handleBadPasswort();

    void handleTimeout();

    void handleRoamingNotAllowed();

    void handleConnectionError();

    void handleGenericError();
}
