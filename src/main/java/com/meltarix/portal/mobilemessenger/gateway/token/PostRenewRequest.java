/*
 * Body of a renewal POST, serialized as brand and lts_token.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * this class represents the post request body to renew tokens
 */
public class PostRenewRequest {
    private String brand;
    private String lts_token;

    public PostRenewRequest(String brand, String lts_token) {
        this.brand = brand;
        this.lts_token = lts_token;
    }

    public String getBrand() {
        return brand;
    }

    public String getLts_token() {
        return lts_token;
    }

    /**
     * Two bodies are equal when both brand and lts_token are equal by value.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PostRenewRequest
                && ((PostRenewRequest)obj).getLts_token().equals(lts_token)
                && ((PostRenewRequest)obj).getBrand().equals(brand);
    }

}
