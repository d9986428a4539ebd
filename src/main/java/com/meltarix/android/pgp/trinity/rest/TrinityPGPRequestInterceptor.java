package com.meltarix.android.pgp.trinity.rest;

import retrofit.RequestInterceptor;

/**
 * Adds the X-UI-APP header to every request to the PGP services.
 */
public class TrinityPGPRequestInterceptor implements RequestInterceptor {

    private final String xuiappHeader;

    public TrinityPGPRequestInterceptor(String xuiappHeader) {
        this.xuiappHeader = xuiappHeader;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("X-UI-APP", xuiappHeader);
    }
}
