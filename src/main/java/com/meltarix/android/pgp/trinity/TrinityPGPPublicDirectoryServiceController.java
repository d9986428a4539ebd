/*
 * Looks up a public key by email address in a remote key directory. It uses a Retrofit REST
 * interface that is built once in the constructor with a JSON converter and a header interceptor.
 * Each lookup sends the ETag stored for that email and account. It returns the response's ETag
 * paired with the open body stream, which the caller must close.
 */
package com.meltarix.android.pgp.trinity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.trinity.rest.JacksonConverter;
import com.meltarix.android.pgp.trinity.rest.TrinityPGPDirectoryRestService;
import com.meltarix.android.pgp.trinity.rest.TrinityPGPRequestInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class TrinityPGPPublicDirectoryServiceController {

    private static final String LOGTAG = TrinityPGPPublicDirectoryServiceController.class.getSimpleName();

    private final TrinityPGPDirectoryRestService restService;

    public TrinityPGPPublicDirectoryServiceController(String pgpDirectoryBaseUrl, String xuiappHeader) {

        // Both arguments are required, and an empty value throws before any adapter is built.
        if (TextUtils.isEmpty(pgpDirectoryBaseUrl)) {
            throw new IllegalArgumentException("pgpDirectoryBaseUrl is empty");
        }
        if (TextUtils.isEmpty(xuiappHeader)) {
            throw new IllegalArgumentException("xuiappHeader is empty");
        }

        TrinityPGPRequestInterceptor requestInterceptor = new TrinityPGPRequestInterceptor(xuiappHeader);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(pgpDirectoryBaseUrl)
                .setConverter(new JacksonConverter())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(requestInterceptor)
                .build();

        this.restService = restAdapter.create(TrinityPGPDirectoryRestService.class);
    }

    public Pair<String, InputStream> getPublicKeyFromPublicDirectoryByEmail(Context context, String email, long accountId) throws IOException {

        try {
            // This is the ETag saved for this email under this account. It is passed with the
            // request.
            String oldETag = PGPProviderClient.getEtagFromKeyETagsTable(context, email, accountId);
            Response response = restService.getPublicKeyByEmail(email, oldETag, true);
            if (response == null) {
                throw new RetrofitIOException("response is null");
            }
            // The name is matched ignoring case, so "etag" or "ETAG" headers are found too.
            String etag = getHeaderFromResponse(response, "ETag");
            if (etag == null) {
                // A missing ETag is only logged and does not fail the call. The returned pair then
                // has a null first element.
                Log.e(LOGTAG, "Successful response does not contain ETag header");
            }
            // The body stream is returned unread and open.
            return new Pair<>(etag, response.getBody().in());
        } catch (RetrofitError exception) {
            Log.w(LOGTAG, "Error retrieving getPublicKeyFromPublicDirectoryByEmail(): " + exception.getMessage());
            // The RetrofitError is logged at warning level and rethrown wrapped as
            // RetrofitIOException.
            throw new RetrofitIOException(exception);
        }
    }

    /**
     * Matches the header name ignoring letter case. Returns the first match, or null if
     * the header is absent.
     */
    public String getHeaderFromResponse(Response response, String header) {
        List<Header> responseHeaders = response.getHeaders();
        for (Header responseHeader : responseHeaders) {
            if (header.equalsIgnoreCase(responseHeader.getName())) {
                return responseHeader.getValue();
            }
        }
        return null;
    }
}
