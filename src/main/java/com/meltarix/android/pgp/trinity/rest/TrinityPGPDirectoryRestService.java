/*
 * Declares blocking Retrofit calls that return the raw response for public keys in the global
 * directory in application/pgp-keys format. Keys are looked up by email or by fingerprint, with a
 * flag that asks for revoked keys as well.
 */
package com.meltarix.android.pgp.trinity.rest;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Query;

public interface TrinityPGPDirectoryRestService {
    @GET("/directories/global/publickeys?absoluteURI=false")
    @Headers({"Accept: application/pgp-keys"})
    Response getPublicKeyByEmail(@Query(value = "email", encodeValue = false) String email,
                                 @Header("If-None-Match") String ifNoneMatch,
                                 @Query("includeRevokes") boolean includeRevoked);

    @GET("/directories/global/publickeys?absoluteURI=false")
    @Headers({"Accept: application/pgp-keys"})
    Response getPublicKeyByFingerprint(@Query(value = "fingerprint", encodeValue = false) String fingerprint,
                                       @Query("includeRevokes") boolean includeRevoked);
}
