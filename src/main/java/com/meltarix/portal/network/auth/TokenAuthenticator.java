/*
 * Trades a user name and password for a permanent mobile login token by POSTing a UTF-8 form to
 * the configured token service URL over the injected non-redirect OkHttpClient. The constructor
 * injects its context and client first, then derives an app identifier from the app name and
 * device model that is sent with every request. A 201 reply's body is returned with a fixed URN
 * prefix. Any other status yields null, and I/O or runtime failures are rethrown unchecked. The
 * response body is closed in every case.
 */
package com.meltarix.portal.network.auth;

import android.content.Context;
import android.os.Build;

import com.melletix.k9.R;
import com.squareup.okhttp.FormEncodingBuilderWithUTF8;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.injection.ComponentProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class TokenAuthenticator {

    private static final String LOGINCLIENTTYPE_MOBILEDEVICE = "mobiledevice";
    private static final String RECEIVED_TOKEN_PREFIX = "urn:password:mobiletoken:";

    @Inject
    Context context;
    @Inject
    @Named("non_redirect")
    OkHttpClient okHttpClient;

    private final String tokenServiceUrl;
    String appIdentifier;

    public TokenAuthenticator(String tokenServiceUrl) {

        // Must precede the identifier line below, which reads the injected context.
        ComponentProvider.getApplicationComponent().inject(this);

        this.tokenServiceUrl = tokenServiceUrl;

        // For example, with app name A and device model M this gives "A - M".
        appIdentifier = context.getString(R.string.app_name) + " - " + Build.MODEL;
    }

    /**
     * Declares LoginException, but failures arrive as null or as a RuntimeException from
     * requestLoginToken, so callers must check for null.
     */
    public String authenticate(String userName, String password) throws LoginException {
        return requestLoginToken(userName, password);
    }

    private String requestLoginToken(String userName, String password) throws LoginException {
        Response response = null;
        try {
            Request loginTokenRequest = createLoginTokenRequest(userName, password);
            response = okHttpClient.newCall(loginTokenRequest).execute();

            // Only 201 counts as success; a 200 or any error code returns null instead of
            // throwing.
            if (response.code() != 201) {
                Timber.e("getLoginToken: (no logintoken received) result-code = " + response.code() + " != 201. ");
                return null;
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IOUtils.copy(response.body().byteStream(), bout);
            // Decodes with the platform default charset.
            String token = new String(bout.toByteArray());
            // A body of "abc" becomes "urn:password:mobiletoken:abc".
            return RECEIVED_TOKEN_PREFIX + token;
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "LoginToken", "Exception");
            throw new RuntimeException(e);
        } finally {
            // The response stays null when building or executing the request failed, and then
            // there is nothing to close.
            if (response != null) {
                Io.closeQuietly(response.body());
            }
        }
    }

    private Request createLoginTokenRequest(String userName, String password) throws UnsupportedEncodingException {
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(this.tokenServiceUrl);

        FormEncodingBuilderWithUTF8 formEncodingBuilder = new FormEncodingBuilderWithUTF8()
            .add("identifierUrn", "urn:identifier:mailto:" + userName)
            .add("password", password)
            .add("identifier", appIdentifier)
            .add("durationType", DurationType.PERMANENT.name())
            .add("loginClientType", LOGINCLIENTTYPE_MOBILEDEVICE);

        requestBuilder.post(formEncodingBuilder.build());

        return requestBuilder.build();
    }
}
