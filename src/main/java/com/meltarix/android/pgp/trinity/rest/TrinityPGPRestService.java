/*
 * Declares Retrofit calls for the account's PGP settings, the encrypted keyring changelog and the
 * private key safe. Settings can be fetched blocking or through a callback. The changelog is read,
 * replaced and deleted at one path, and ETag headers make its reads and writes conditional.
 */
package com.meltarix.android.pgp.trinity.rest;

import com.meltarix.android.pgp.trinity.rest.data.PGPSettings;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PUT;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

public interface TrinityPGPRestService {

    @GET("/settings?absoluteURI=false")
    @Headers({"Accept: application/vnd.ui.trinity.pgpsetting.list+json"})
    PGPSettings getPGPSettings();

    @GET("/settings?absoluteURI=false")
    @Headers({"Accept: application/vnd.ui.trinity.pgpsetting.list+json"})
    void getPGPSettings(Callback<PGPSettings> callback);

    @Headers({"Accept: application/octet-stream"})
    @GET("/safes/keyring?absoluteURI=false")
    @Streaming
    Response getEncryptedChangelog(@Header("If-None-Match") String eTag);

    @Headers({"Accept: application/octet-stream"})
    @PUT("/safes/keyring?absoluteURI=false")
    Response putEncryptedChangelog(@Header("If-Match") String eTag, @Body TypedFile changelog);

    @DELETE("/safes/keyring?absoluteURI=false")
    Response deleteEncryptedChangelog();

    @GET("/safes/privatekey?absoluteURI=false")
    @Headers({"Accept: application/octet-stream"})
    Response getPrivateKeySafe();
}
