package com.meltarix.portal.mobilemessenger.gateway.token;

import rx.Observable;

public abstract class TokenProvider {
    public static final String PERMANENT_ERROR_TOKEN_INVALID = "token_invalid";
    public static final String PERMANENT_ERROR_USER_DISABLED = "user_disabled";
    public static final String PERMANENT_ERROR_USER_NOT_FOUND = "user_not_found";
    /**
     * Error texts that mark a failure permanent, but only when the status is 400. Matching is
     * exact and case-sensitive.
     */
    public static final String[] PERMANENT_ERRORS = new String[]{
            PERMANENT_ERROR_TOKEN_INVALID,
            PERMANENT_ERROR_USER_DISABLED,
            PERMANENT_ERROR_USER_NOT_FOUND
    };
    /**
     * Base URL that every request is sent to.
     */
    protected final String serverUrl;

    public TokenProvider(final String serverUrl){
        this.serverUrl = serverUrl;
    }

    /**
     * onError() without arguments is used when no status or error text could be read from the
     * response. The three-argument form reports the status, the text and whether the failure is
     * permanent.
     */
    public interface TokenResultCallback {
        void onSuccess(TokenResult result);
        void onError();
        void onError(int statusCode, String errorText, boolean isPermanent);
    }

    /**
     *
     * @param userCredentials : the username and the password of the user
     * @param callback : the callback triggered by this method on SUCCESS or FAIL
     */
    public abstract void requestTokens(Credentials userCredentials, TokenResultCallback callback);

    /**
     * renew one or several of the tokens need for a connection to the server
     *
     * @param renewRequest : the request looking for a renewal token
     * @param callback : the callback triggered by this method on SUCCESS or FAIL
     */
    public abstract void renewTokens(RenewRequest renewRequest, TokenResultCallback callback);

    /**
     * renew one or several of the tokens need for a connection to the server
     *
     * @param renewRequest : the request looking for a renewal token
     */
    public abstract Observable<TokenResult> renewTokens(RenewRequest renewRequest);

}
