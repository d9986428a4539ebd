/*
 * OkHttp interceptor that adds User-Agent and X-UI-APP headers to every outgoing request. Both
 * values are computed once in the constructor from a string resource, the build version name and
 * the http.agent property.
 */
package com.meltarix.portal.network;

import android.content.Context;

import com.melletix.k9.BuildConfig;
import com.melletix.k9.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    private final String xuiAppHeader;
    private final String userAgent;

    public HeaderInterceptor(Context context) {
        xuiAppHeader = getXuiAppHeader(context);
        userAgent = getUserAgent(xuiAppHeader);
    }

    private String getXuiAppHeader(final Context context) {
        final String temporaryXuiAppHeader = context.getString(R.string.xuiapp) + "/" + BuildConfig.VERSION_NAME;
        // The header must be non-digits, a slash, then digits and dots, with an optional dash
        // suffix. "MyApp/5.2.1" and "MyApp/5.2.1-beta" pass, but "App2/1.0" fails and aborts
        // construction.
        if (!temporaryXuiAppHeader.matches("\\D+/[\\.\\d]+(-\\w+)?")) {
            throw new IllegalArgumentException("Wrong order for X-UI-APP header: " + temporaryXuiAppHeader);
        }
        return temporaryXuiAppHeader;
    }

    private String getUserAgent(final String xuiAppHeader) {
        // When http.agent is unset this falls back to "Android", giving "MyApp/5.2.1 Android".
        final String httpAgent = System.getProperty("http.agent", "Android");
        return xuiAppHeader + " " + httpAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        final Request.Builder requestBuilder = originalRequest.newBuilder();
        // addHeader appends, so any headers of the same name already on the request stay alongside
        // these.
        requestBuilder.addHeader("User-Agent", userAgent);
        requestBuilder.addHeader("X-UI-APP", xuiAppHeader);

        final Request newRequest = requestBuilder.build();

        return chain.proceed(newRequest);
    }
}
