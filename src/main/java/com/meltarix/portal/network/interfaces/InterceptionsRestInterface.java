package com.meltarix.portal.network.interfaces;

import com.meltarix.portal.network.responses.InterceptionUrlResponse;

import java.util.ArrayList;

import retrofit.http.GET;
import retrofit.http.Headers;

/**
 * Retrofit interface of the interception service; the endpoint already carries the full URL.
 */
public interface InterceptionsRestInterface {

    @GET("/")
    @Headers({
            "Accept: application/json"
    })
    ArrayList<InterceptionUrlResponse> getInterceptionUrl();
}
