// Stand-in for the in-app billing helper's IabResult (sample code of the billing library, not served): the outcome of a call.
package com.android.vending.billing;

public class IabResult {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
