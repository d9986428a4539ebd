package com.meltarix.portal.network.auth;

/**
 * The login state shared by the requests of one account.
 */
public interface LoginSession {

    boolean isAuthorised();

    /**
     * Goes up with each successful login.
     */
    int getVersion();

    /**
     * Logins are made while holding this lock.
     */
    Object getLock();

    /**
     * @return the version after the login
     */
    int performLogin() throws LoginException;
}
