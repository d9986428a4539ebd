/*
 * Describes two synchronous Retrofit GETs against the root of the ad server's base URL. Each takes
 * a caller-supplied User-Agent, sends a fixed Accept-Charset header and passes a fixed set of
 * named query parameters plus any extra pairs from a map. Retrofit omits query parameters and
 * headers whose value is null, so callers can leave unused ones null.
 */
package com.meltarix.portal.network.interfaces;

import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.network.RequestException;

import java.util.ArrayList;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface AdRestInterface {

    /**
     * Returns the raw Response, leaving status checks and body parsing to the caller; unlike the
     * native call, it adds section and view parameters.
     */
    @GET("/")
    @Headers({
            "Accept-Charset: utf-8"
    })
    Response getInterstitial(@Header("User-Agent") String userAgent,
                             @Query("site") String site,
                             @Query("region") String region,
                             @Query("section") String section,
                             @Query("wi") String wi,
                             @Query("pp") String pp,
                             @Query("pa") String pa,
                             @Query("pg") String pg,
                             @Query("eid") String eid,
                             @Query("adid") String adid,
                             @Query("appvers") String appvers,
                             @Query("view") String view,
                             @QueryMap Map<String, String> parameters) throws RequestException;

    /**
     * Same endpoint as getInterstitial, but the body is converted by the adapter's converter into
     * a list, and preview replaces section and view.
     */
    @GET("/")
    @Headers({
            "Accept-Charset: utf-8"
    })
    ArrayList<NativeMessageAdResponse> getNativeMessageAds(@Header("User-Agent") String userAgent,
                                                           @Query("site") String site,
                                                           @Query("region") String region,
                                                           @Query("wi") String wi,
                                                           @Query("pp") String pp,
                                                           @Query("pa") String pa,
                                                           @Query("pg") String pg,
                                                           @Query("eid") String eid,
                                                           @Query("adid") String adid,
                                                           @Query("appvers") String appvers,
                                                           @Query("preview") String preview,
                                                           @QueryMap Map<String, String> parameters) throws RequestException;
}
