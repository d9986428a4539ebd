package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * Body of a token service answer; error holds the error text of a failed request, such as
 * "user_disabled".
 */
public class RestResult {

    private String error;

    protected RestResult(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
