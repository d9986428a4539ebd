/*
 * Retrofit interface with one synchronous GET that fetches PGP settings, asking for the trinity
 * pgpsetting list media type and converting the reply to PGPSettings.
 */
package com.meltarix.portal.network.interfaces;

import com.meltarix.android.pgp.trinity.rest.data.PGPSettings;
import com.meltarix.portal.network.RequestException;

import retrofit.http.GET;
import retrofit.http.Headers;

public interface MailRetrofitPGPRestInterface {

    @GET("/settings?absoluteURI=false")
    @Headers({
            "Accept: application/vnd.ui.trinity.pgpsetting.list+json"
    })
    PGPSettings getPGPSettings() throws RequestException;
}
