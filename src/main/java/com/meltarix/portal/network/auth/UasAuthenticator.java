/*
 * Logs a user in at the UAS token-login endpoint and follows the resulting redirect by hand to
 * obtain the PACS JSON, returned as a PersonalAgentContext. The first step POSTs the service id, a
 * freshly fetched login token and, when present, the user name. That reply must be a 302 with a
 * Location header and no X-UI-Enhanced-Status header. Two specific status values also broadcast a
 * ForceLogoutEvent. The second step requests the Location URL, expects 200 and parses the body.
 * Both steps use the non-redirect client so the 302 can be inspected rather than followed.
 */
package com.meltarix.portal.network.auth;

import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilderWithUTF8;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.injection.ComponentProvider;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import timber.log.Timber;

public class UasAuthenticator {

    private static final String TYPE_APPLICATION_JSON = "application/json";

    /**
     * A redirect-following client would hide the 302 and its Location header, which validation and
     * createSession depend on.
     */
    @Inject
    @Named("non_redirect")
    OkHttpClient okHttpClient;

    private final String userName;
    private final LoginTokenProvider loginTokenProvider;
    private final String serviceId;
    private final String uasHost;

    public UasAuthenticator(LoginTokenProvider loginTokenProvider,
                            String uasHost,
                            final String userName,
                            String serviceId
    ) {
        ComponentProvider.getApplicationComponent().inject(this);

        this.userName = userName;
        this.loginTokenProvider = loginTokenProvider;
        this.serviceId = serviceId;

        // The host must be a bare host name: it is wrapped with an https scheme and the
        // /tokenlogin path.
        this.uasHost = "https://" + uasHost + "/tokenlogin";
    }


    /**
     * I/O failures from either step are wrapped in LoginException; LoginExceptions raised by
     * validation or parsing pass through unchanged.
     */
    public PersonalAgentContext createSession() throws LoginException {
        Timber.d("createSession");

        try {
            // The body of this response is already closed by validation, but its status code and
            // headers stay readable for the next line.
            Response response = verifyLogin();

            // the redirect target delivers the PACS information
            String redirectUrl = getLocationHeader(response);

            // The URL is never null here, because validation has already thrown when the Location
            // header was missing.
            return requestPacs(redirectUrl);
        } catch (IOException ex) {
            throw new LoginException(ex);
        }
    }

    /**
     * The returned response has passed validation and its body is already closed; only its code
     * and headers are usable.
     */
    public Response verifyLogin() throws IOException, LoginException  {
        return loginAtUAS();
    }

    /**
     * Protected so subclasses can redirect both the login request and its URL.
     */
    protected String getUasHost() {
        return uasHost;
    }

    private Response loginAtUAS() throws IOException, LoginException {
        Request loginRequest = createUasLoginRequest();
        Response response = okHttpClient.newCall(loginRequest).execute();
        validateUasLoginResponse(response);
        return response;
    }

    private Request createUasLoginRequest() throws LoginException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(getUasHost());

        setCommonHttpHeaders(requestBuilder);

        FormEncodingBuilderWithUTF8 formEncodingBuilder = new FormEncodingBuilderWithUTF8();

        // The token is fetched anew for each login; a null token fails before any network call is
        // made.
        String loginToken = loginTokenProvider.getLoginToken();
        if (loginToken == null) {
            throw new LoginException(LoginException.TYPE_ERROR, "loginToken is null");
        }

        formEncodingBuilder.add("serviceID", serviceId);
        formEncodingBuilder.add("logintoken", loginToken);
        // Only the user name is optional; the form always carries serviceID and logintoken.
        if (userName != null) {
            formEncodingBuilder.add("username", userName);
        }

        Timber.d("serviceID %s", serviceId);

        requestBuilder.post(formEncodingBuilder.build());
        return requestBuilder.build();
    }

    private void validateUasLoginResponse(Response response) throws IOException, LoginException {
        try {
            // Any status other than 302 is a failure, including 200.
            if (response.code() != 302) {
                Timber.e("unknown login error: %s", response.code());
                throw new LoginException(LoginException.TYPE_ERROR);
            }

            String redirectUrl = getLocationHeader(response);
            if (redirectUrl == null) {
                throw new LoginException(LoginException.TYPE_ERROR);
            }

            // A non-empty status header marks the login as failed even though the reply was a 302.
            String statusHeaders = response.header("X-UI-Enhanced-Status");

            if (!TextUtils.isEmpty(statusHeaders)) {
                // -1 stands in for an unparseable header, which then falls into the generic error
                // branch below.
                int xuiEnhancedStatusHeader = -1;
                try {
                    xuiEnhancedStatusHeader = Integer.parseInt(statusHeaders);
                } catch (NumberFormatException ignored) {
                    Timber.i(ignored, "Could not parse status header");
                }

                Timber.d("ensureResponseValid");
                // statuses 20 and 21 force a logout of the user
                if (xuiEnhancedStatusHeader == LoginLogic.INVALID_AUTHENTIFICATION_ERRORCODE ||
                        xuiEnhancedStatusHeader == LoginLogic.USER_LOCKED_ERRORCODE) {
                    // Subscribers are notified before the exception unwinds the caller, carrying
                    // the user name and the parsed status.
                    EventBus.getDefault().post(new ForceLogoutEvent(userName, xuiEnhancedStatusHeader));
                    throw new LoginException(LoginException.TYPE_LOGGED_OUT, xuiEnhancedStatusHeader);
                } else {
                    Timber.e("Error while logging in -> reason %s, error in request (i.e. serviceId wrong or missing)",
                            statusHeaders);
                    throw new LoginException(LoginException.TYPE_ERROR, xuiEnhancedStatusHeader);
                }
            }
        } finally {
            // Closes the body both after success and after each thrown LoginException.
            Io.closeQuietly(response.body());
        }
    }

    private String getLocationHeader(Response response) {
        // Location is trusted only on a 302; any other code yields null.
        return (response.code() == 302) ? response.header("Location") : null;
    }

    /**
     * Sends a bodyless GET to the redirect target, with the shared Accept header plus a form
     * Content-Type.
     */
    protected PersonalAgentContext requestPacs(String pacsUrl) throws IOException, LoginException  {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(pacsUrl);

        setCommonHttpHeaders(requestBuilder);
        requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        Request pacsRequest = requestBuilder.build();

        Response response = okHttpClient.newCall(pacsRequest).execute();

        // A non-200 reply is closed before throwing, since the body is not read on that path.
        if (response == null || response.code() != 200) {
            if (response != null) {
                Io.closeQuietly(response.body());
            }
            Timber.e("ensureResponseValid : Redirect after successfull login failed: " + pacsUrl);
            throw new LoginException(LoginException.TYPE_ERROR);
        }

        String pacsObjectString;
        try {
            // Reads the whole body with the platform default charset and closes it even if reading
            // fails.
            pacsObjectString = IOUtils.toString(response.body().byteStream());
        } finally {
            Io.closeQuietly(response.body());
        }

        try {
            Timber.d("ensureResponseValid : starting getting pacs");
            return new PersonalAgentContext(pacsObjectString);

        } catch (JSONException e) {
            Timber.e(e, "Parse Exception from Pacs1 Information.");
            // Malformed JSON surfaces as a LoginException wrapping a ClientProtocolException, not
            // as a JSONException.
            throw new LoginException(new ClientProtocolException("Parse Exception from Pacs1 Information", e));
        }
    }

    /**
     * Both the login POST and the PACS GET ask for JSON through this header.
     */
    private void setCommonHttpHeaders(Request.Builder requestBuilder) {
        requestBuilder.addHeader("Accept", TYPE_APPLICATION_JSON);
    }
}
