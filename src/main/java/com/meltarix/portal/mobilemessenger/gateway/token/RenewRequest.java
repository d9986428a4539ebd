/*
 * Caller-side renewal input, which renewTokens copies into a PostRenewRequest.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * This class contains the parameters needed for the renew request
 */
public class RenewRequest {
    private String lts_token;
    private String brand;

    /**
     * The constructor takes the token first and the brand second, the reverse of PostRenewRequest.
     */
    public RenewRequest(String ltsToken, String brand) {
        this.lts_token = ltsToken;
        this.brand = brand;
    }

    public String getLtsToken() {
        return lts_token;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Equality is by brand and token value.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RenewRequest
                && ((RenewRequest)obj).getBrand().equals(brand)
                && ((RenewRequest)obj).getLtsToken().equals(lts_token);
    }
}
