/*
 * Retrofit interface that fetches the list of force-update rules, using the app name as the single
 * URL path segment.
 */
package com.meltarix.portal.android.lib.forceupdate.network;

import com.squareup.okhttp.internal.http.RequestException;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;

public interface ForceUpdateBackend {

    @GET("/{forceUpdate}")
    List<ForceUpdateResponse> getForceUpdate(@Path("forceUpdate") String appName) throws RequestException;
}
