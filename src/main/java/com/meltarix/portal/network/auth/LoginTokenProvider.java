package com.meltarix.portal.network.auth;

/**
 * Supplies the login token of an account, or null when it has none.
 */
public interface LoginTokenProvider {

    String getLoginToken();
}
