/*
 * Logs a mobile client in to a login server and then runs app HTTP requests, logging in again when
 * a request is refused. An instance holds either a login token or a user name and password.
 * doLogin posts them as a form, reads the 302 answer and, on success, fetches a personal agent
 * context from the Location target and stores it in the PAC container. doRequest turns
 * Apache-style request objects into OkHttp calls on one lazily built client and adds the static
 * app headers. On a 401 or 403 it logs in again and repeats the call once. Static helpers create a
 * mobile login token from email and password and show login errors on an activity;
 * setXuiAndAppHeaders should run before any login or request, since both read the headers it
 * fills.
 */
package com.meltarix.portal.android.lib.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilderWithUTF8;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.util.HttpPatch;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NotificationFragmentDialog;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.OKHttpResponseContainer;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import timber.log.Timber;

public class LoginLogic {

    /**
     * The HEADER_ names for login token, service ID, user name and password are used as form field
     * names in the login bodies, not as HTTP headers; X-UI-APP is sent as a real header.
     */
    public static final String HEADER_LOGINTOKEN = "logintoken";
    public static final String HEADER_SERVICE_ID = "serviceID";
    public static final String HEADER_USERNAME = "username";
    public static final String HEADER_PASSWORD = "password";

    public static final String HEADER_XUIAPIKEY = "X-UI-API-KEY";

    public static final String HEADER_XUIAPP = "X-UI-APP";
    // data for login http calls
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String TYPE_APPLICATION_JSON = "application/json";
    private static final String LOCATION_HEADER = "Location";
    /**
     * Response header whose numeric value on a 302 separates a failed login from a successful one;
     * see handleHttpLoginResponse.
     */
    private static final String X_UI_ENHANCED_STATUS_HEADER = "X-UI-Enhanced-Status";
    /**
     * Connect and write timeout in milliseconds (30 seconds), used by both the shared client and
     * the one-off token-creation client.
     */
    public final static int TIMEOUT_CONNECTION = 30000;
    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    public final static int TIMEOUT_SOCKET = 30000;

    private static final String LOGTAG = "SharedLibs/LoginLogic";
    private static final String LOGINCLIENTTYPE_MOBILEDEVICE = "mobiledevice";
    private static final String DURATIONTYPE_PERMANENT = "PERMANENT";
    private static final String DURATIONTYPE_SHORT = "SHORT";
    private static final String DURATIONTYPE_LONG = "LONG";
    private static final String DURATIONTYPE_INCREDIBLELONG = "INCREDIBLELONG";
    /**
     * Put in front of the raw body of a successful token creation, so a body "abc" is returned as
     * "urn:password:mobiletoken:abc".
     */
    public static final String RECEIVED_TOKEN_PREFIX = "urn:password:mobiletoken:"; // has to be with trailing ":"

    /**
     * Enhanced-status values for bad credentials and for a locked user; only these two produce
     * LOGGED_OUT and a ForceLogoutEvent.
     */
    public static final int INVALID_AUTHENTIFICATION_ERRORCODE = 20;
    public static final int USER_LOCKED_ERRORCODE = 21;

    /**
     * Built lazily by getOkHttpClient and reused for logins, the PAC fetch and every doRequest
     * call of this instance.
     */
    private OkHttpClient okHttpClient = null;

    private final String serviceId;
    private String loginToken;
    private String userName;
    private String password;
    private String tokenloginURL; // created from the uasLoginUrl
    private final String uasLoginUrl;
    /**
     * When set, checkLogin and doLogin hand the token, token URL, user name and service ID to it
     * and skip the HTTP login and the PAC fetch.
     */
    private LoginLogicAuthenticator authenticatorAdapter = null;
    /**
     * Receives the parsed personal agent context after a successful doLogin; getPacs reads it
     * back.
     */
    private PACContainer pacContainer = null;

    /**
     * Static "name/version" value written by setXuiAndAppHeaders and read by every login request
     * through setUserAgentAndAcceptHeader.
     */
    private static String xuiappHeader = "";
    /**
     * Static and shared by all instances: headers that execute applies to every doRequest call,
     * replacing any header of the same name that the request carries.
     */
    public static final HashMap<String, String> xuiHeader = new HashMap<String, String>();


    /**
     * @param context      Nullable
     * @param uasLoginUrl  Nullable
     * @param serviceId    Nullable
     * @param username     Nullable
     * @param password     Nullable
     */

    public LoginLogic(Context context, String uasLoginUrl, String serviceId, String username, String password) {
        // Password constructor: loginToken stays null, so loginAtUAS sends the user name and
        // password form.
        this.serviceId = serviceId;
        this.userName = username;
        this.password = password;

        this.uasLoginUrl = uasLoginUrl;
        if (uasLoginUrl != null) {
            // Every "/login" in the URL becomes "/tokenlogin", e.g. a path ending "/uas/login"
            // gives "/uas/tokenlogin"; a URL without "/login" is kept as is, and a null URL leaves
            // the token URL null.
            this.tokenloginURL = uasLoginUrl.replace("/login", "/tokenlogin");
        }

        // Default container; setPacContainer can replace it before doLogin so the context lands
        // elsewhere.
        this.pacContainer = new LoginLogicPACContainer();
    }

    /**
     * @param context      Nullable
     * @param uasLoginUrl  Nullable
     * @param serviceId    Nullable
     * @param loginToken   Nullable
     */

    public LoginLogic(Context context, String uasLoginUrl, String serviceId, String loginToken) {
        this.serviceId = serviceId;
        // With a non-empty token, loginAtUAS always posts to the token-login URL; userName stays
        // null until setUserName is called.
        this.loginToken = loginToken;

        this.uasLoginUrl = uasLoginUrl;

        if (uasLoginUrl != null) {
            this.tokenloginURL = uasLoginUrl.replace("/login", "/tokenlogin");
        }

        this.pacContainer = new LoginLogicPACContainer();
    }

    /**
     * Setter for object which contains pacs data
     *
     * @param pacsObject Nullable
     */
    public void setPacContainer(PACContainer pacsObject) {
        this.pacContainer = pacsObject;
    }

    public void setAuthenticatorAdapter(LoginLogicAuthenticator authenticatorAdapter) {
        this.authenticatorAdapter = authenticatorAdapter;
    }

    public void setUserName(String userName) {
        // Because && binds before ||, this throws when a different non-null name is already
        // stored, or whenever the new name is null or empty; setting the same name again passes.
        if (this.userName != null && !this.userName.equals(userName) || TextUtils.isEmpty(userName)) {
            throw new IllegalStateException("user name is already set, no one can change it");
        }

        this.userName = userName;
    }

    /**
     * Let a user login to the UAS-Server with given email and password and request a loginToken.
     *
     * @param createLoginTokenUrl Nullable
     * @param aUserEmail          Nullable
     * @param aPassword           Nullable
     * @param appIdentifier       Nullable
     * @param xuiAppHeader        Nullable
     * @return LoginToken
     * @throws SmartDriveException
     */

    public static String getLoginToken(String createLoginTokenUrl, String aUserEmail, String aPassword,
                                       String appIdentifier, String xuiAppHeader) throws SmartDriveException {
        // Fills in the PERMANENT duration type and the mobiledevice client type.
        return getLoginToken(createLoginTokenUrl, aUserEmail, aPassword, DURATIONTYPE_PERMANENT,
                LOGINCLIENTTYPE_MOBILEDEVICE, appIdentifier, xuiAppHeader);
    }

    /**
     * Creates a new LoginToken at UAS
     *
     * @param aUserEmail       Nullable
     * @param aPassword        Nullable
     * @param aDurationType    Nullable
     * @param aLoginClientType Nullable
     * @param appIdentifier    Nullable
     * @param xuiAppHeader     Nullabe
     * @return LoginToken
     * @throws SmartDriveException
     */
    public static String getLoginToken(String createLoginTokenUrl, String aUserEmail, String aPassword,
                                       String aDurationType, String aLoginClientType, String appIdentifier, String xuiAppHeader) throws SmartDriveException {

        // A missing URL, credential or app parameter returns null without any network call, the
        // same result as a non-201 answer, told apart only by the log.
        if ((createLoginTokenUrl == null) || !validCredentials(aUserEmail, aPassword) ||
                !validAppParameters(appIdentifier, xuiAppHeader)) {
            Log.e(LOGTAG, "getLoginToken: login, email, password, identifier or xuiappheader were null");
            return null;
        }

        OkHttpClient okClient = null;
        Response resultResponse = null;
        try {
            // A fresh client with the same timeouts as the shared one; unlike getOkHttpClient it
            // keeps OkHttp's default redirect handling.
            okClient = new OkHttpClient();
            okClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            okClient.setWriteTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            okClient.setReadTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);

            Request request = createLoginTokenRequest(createLoginTokenUrl, aUserEmail, aPassword, aDurationType,
                    aLoginClientType, appIdentifier, xuiAppHeader);
            resultResponse = okClient.newCall(request).execute();

            // Only 201 counts as success; the whole body is the token text, decoded with the
            // platform default charset.
            if (resultResponse.code() == 201) {
                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                IOUtils.copy(resultResponse.body().byteStream(), temp);
                String receivedToken = new String(temp.toByteArray());

                return RECEIVED_TOKEN_PREFIX + receivedToken;
            } else {
                // A non-201 answer falls through to return null after the finally block has closed
                // the body.
                Log.e(LOGTAG, "getLoginToken: (no logintoken received) result-code = " + resultResponse.code() + " != 201. ");
            }
        } catch (ClientProtocolException cpe) {
            Log.e("LoginToken", "ClientProtocolException", cpe);
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR);
        } catch (IOException ioe) {
            Log.e("LoginToken", "IOException", ioe);
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR);
        } catch (RuntimeException re) {
            Log.e("LoginToken", "RuntimeException", re);
            throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
        } finally {
            // Runs on every path, including the successful return, so the body is always closed
            // after the token is read.
            if (resultResponse != null) {
                Io.closeQuietly(resultResponse.body());
            }
        }

        return null;
    }

    /**
     * @param appIdentifier Nullable
     * @param xuiAppHeader  Nullable
     * @return boolean
     */
    private static boolean validAppParameters(String appIdentifier, String xuiAppHeader) {
        return null != appIdentifier && null != xuiAppHeader;
    }

    /**
     * @param aUserEmail Nullable
     * @param aPassword  Nullable
     * @return boolean
     */
    private static boolean validCredentials(String aUserEmail, String aPassword) {
        // Only null is rejected; empty strings pass and are sent as they are.
        return (aUserEmail != null && aPassword != null);
    }

    public String getUsername() {
        return userName;
    }

    /**
     * Checks the stored credentials with one login POST classified by handleHttpLoginResponse;
     * unlike doLogin, a LOGGED_IN result here does not fetch or change the PAC.
     */
    public LoginResponseResult checkLogin() throws IOException {

        LoginResponseResult result = null;
        if (authenticatorAdapter != null) {
            result = authenticatorAdapter.checkLogin(loginToken, tokenloginURL, userName, serviceId);
        } else {
            Response response = loginAtUAS();
            result = handleHttpLoginResponse(response);
        }

        return result;
    }

    private Response loginAtUAS() throws IOException {
        Request request;
        // A non-empty token takes priority; the password is used only when no token is set.
        if (!TextUtils.isEmpty(loginToken)) {
            request = createLoginRequestWithUserNameForOk(loginToken, userName);
        } else {
            // The IOException here reaches performRequest during a re-login and becomes
            // HTTP_CONNECTION_ERROR.
            if (!validCredentials(userName, password)) {
                throw new IOException("username or password is null");
            }
            request = createLoginRequestWithUserNamePassword(userName, password);
        }

        // Shared client with redirects off, so the login server's 302 reaches
        // handleHttpLoginResponse unchanged.
        OkHttpClient client = getOkHttpClient();
        return client.newCall(request).execute();
    }

    /**
     * Full login: post the credentials, classify the 302 and, on success, follow Location by hand
     * to load the PAC. The result is LOGGED_IN only if both steps succeed; a failed PAC fetch
     * turns a good login into UNKNOWN with reason -1.
     */
    public LoginResponseResult doLogin() throws IOException {

        LoginResponseResult loginStatus;

        if (authenticatorAdapter != null) {
            loginStatus = authenticatorAdapter.doLogin(loginToken, tokenloginURL, userName, serviceId);
        } else {
            final Response httpResponse = loginAtUAS();

            loginStatus = this.handleHttpLoginResponse(httpResponse);
            if (loginStatus.getStatus() == LoginResponseResult.Status.LOGGED_IN) {
                // handleHttpLoginResponse has already closed the body, but headers are still
                // readable, so Location can be taken from the same response.
                String redirectURL = getLocationHeader(httpResponse);
                loginStatus = requestPacs(redirectURL);
            }
        }
        return loginStatus;
    }

    /**
     * Maps a login answer to a status and reason and always closes the body. Only a 302 can
     * succeed: a Location header with no X-UI-Enhanced-Status header gives LOGGED_IN with reason
     * 0.
     */
    private LoginResponseResult handleHttpLoginResponse(Response response) throws IOException {
        LoginResponseResult result;
        try {
            if (response.code() == 302) {
                String location = getLocationHeader(response);

                // Without a Location the result is UNKNOWN with -1, whatever the enhanced status
                // says.
                if (location == null) {
                    return new LoginResponseResult(LoginResponseResult.Status.UNKNOWN, -1);
                }

                String xuiStatus = response.header(X_UI_ENHANCED_STATUS_HEADER);
                if (!TextUtils.isEmpty(xuiStatus)) {
                    int enhancedStatusValue = -1;
                    try {
                        // An unparsable value such as "x" leaves -1 and ends in the UNKNOWN branch
                        // below.
                        enhancedStatusValue = Integer.parseInt(xuiStatus);
                    } catch (NumberFormatException nfe) {
                    }
                    Log.i("LoginLogic", "handleHttpLoginResponse");
                    // Example: header "21" gives LOGGED_OUT with reason 21 and posts a
                    // ForceLogoutEvent for the stored user name, which is null after token login
                    // unless setUserName ran.
                    if (enhancedStatusValue == INVALID_AUTHENTIFICATION_ERRORCODE || enhancedStatusValue == USER_LOCKED_ERRORCODE) {
                        result = new LoginResponseResult(LoginResponseResult.Status.LOGGED_OUT, enhancedStatusValue);
                        String username = getUsername();
                        postForceEvent(username, enhancedStatusValue);
                    } else { // unknown error
                        Log.e(LOGTAG, "Error while logging in -> reason " + xuiStatus + ", error in request (i.e. serviceId wrong or missing)");
                        // Example: header "5" returns UNKNOWN with reason 5.
                        return new LoginResponseResult(LoginResponseResult.Status.UNKNOWN, enhancedStatusValue);
                    }
                } else { // SUCCESS, has no 'X-UI-Enhanced-Status' header
                    return new LoginResponseResult(LoginResponseResult.Status.LOGGED_IN, 0);
                }
            } else {
                // Any code other than 302, e.g. 200 or 500, gives UNKNOWN with -1.
                Log.e(LOGTAG, "unknown login error: " + response.code());
                return new LoginResponseResult(LoginResponseResult.Status.UNKNOWN, -1);
            }
        } finally {
            // The finally block runs before each return above completes, so every branch closes
            // the body.
            if (response.body() != null) {
                response.body().close();
            }
        }
        // Reached only from the LOGGED_OUT branch; all other branches return earlier.
        return result;
    }

    /**
     * Posts on the default EventBus; the second argument receives the enhanced-status value (20 or
     * 21) from handleHttpLoginResponse.
     */
    void postForceEvent(String loginName, int deactivateTime) {
        ForceLogoutEvent event = new ForceLogoutEvent(loginName, deactivateTime);
        EventBus.getDefault().post(event);
    }

    /**
     * Gives the Location only for a 302 and null for any other code, even if that answer carries a
     * Location header.
     */
    private String getLocationHeader(Response response) {
        if (response.code() == 302) {
            return response.header(LOCATION_HEADER);
        } else {
            return null;
        }
    }

    /**
     * Immutable login outcome: reason is 0 for LOGGED_IN, 20 or 21 for LOGGED_OUT, and the parsed
     * enhanced status or -1 for UNKNOWN.
     */
    public static class LoginResponseResult {

        public enum Status {

            LOGGED_OUT,
            LOGGED_IN,
            UNKNOWN
        }
        private final Status status;
        private final int reason;

        public LoginResponseResult(Status status, int reason) {
            this.status = status;
            this.reason = reason;
        }

        public Status getStatus() {
            return status;
        }

        public int getReason() {
            return reason;
        }

        /**
         * Produces text like "LoginResponseResult - status: LOGGED_OUT, resaon: 21", which also
         * ends up in performRequest's exception message when a re-login fails.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("LoginResponseResult");
            sb.append(" - status: ");
            sb.append(status.name());
            sb.append(", resaon: ");
            sb.append(reason);
            return sb.toString();
        }
    }

    /**
     * Second login step: requests the redirect target from the login 302 with the app headers and
     * parses a 200 body as JSON into a PersonalAgentContext. No method is set on the builder, so
     * OkHttp sends GET.
     */
    private LoginResponseResult requestPacs(String redirectURL) throws IOException {
        Response response;
        LoginResponseResult result;

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(redirectURL);
        setUserAgentAndAcceptHeader(requestBuilder);
        requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OkHttpClient client = getOkHttpClient();

        response = client.newCall(requestBuilder.build()).execute();

        try {
            // Any other code, including a further redirect (the client does not follow redirects),
            // gives UNKNOWN with -1.
            if (response != null && response.code() == 200) {
                String pacsObjectString = IOUtils.toString(response.body().byteStream());

                try {
                    pacContainer.setPAC(new PersonalAgentContext(pacsObjectString));
                } catch (JSONException e) {
                    Log.e(LOGTAG, "Parse Exception from Pacs1 Information.", e);
                    // ClientProtocolException is an IOException, so a parse failure reaches
                    // doLogin callers as an I/O error and performRequest reports it as
                    // HTTP_CONNECTION_ERROR.
                    throw new ClientProtocolException("Parse Exception from Pacs1 Information", e);
                }
                result = new LoginLogic.LoginResponseResult(LoginLogic.LoginResponseResult.Status.LOGGED_IN, 0);
            } else {
                Log.e(LOGTAG, "handleHttpLoginResponse : Redirect after successfull login failed: " + redirectURL);
                result = new LoginLogic.LoginResponseResult(LoginLogic.LoginResponseResult.Status.UNKNOWN, -1);
            }
        } finally {
            if (response != null) {
                Io.closeQuietly(response.body());
            }
        }

        return result;
    }

    /**
     * Fills the static header map and the X-UI-APP value shared by all instances. For ("MyApp",
     * "1.2.3") the map gets User-Agent "MyApp/1.2.3 " followed by the system http.agent (or
     * "Android"), and X-UI-APP "MyApp/1.2.3".
     */
    public static void setXuiAndAppHeaders(String xuiAppUserAgent, String xuiAppVersion) {
        xuiHeader.clear();
        xuiHeader.put(HEADER_USER_AGENT, xuiAppUserAgent + "/" + xuiAppVersion + " " + System.getProperty("http.agent", "Android"));
        xuiHeader.put(HEADER_XUIAPP, xuiAppUserAgent + "/" + xuiAppVersion);
        xuiappHeader = xuiAppUserAgent + "/" + xuiAppVersion;
        // The value must be non-digits, a slash, then digits and dots, with an optional dash and
        // lowercase hex suffix: "MyApp/1.2.3-ab12" passes, while "1.2.3/MyApp" fails the assertion
        // after the headers are already stored.
        Assert.assertTrue("Wrong order for X-UI-APP header!!", xuiappHeader.matches("\\D+/[\\.\\d]+(-[0-9a-f]+)?"));
    }

    public static String getXuiAppHeader() {
        return xuiappHeader;
    }

    /**
     * Synchronized on the instance, so concurrent first callers share one client instead of each
     * building their own.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            /*
             set the default connection timeout of 30 seconds
             which is the maximum time to wait for a connection.
             */
            okHttpClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            okHttpClient.setWriteTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
            /*
             Redirects are not followed, so the login redirect with its location and
             'X-UI-Enhanced-Status' headers can be read.
             */
            okHttpClient.setFollowRedirects(false);
        }
        return okHttpClient;
    }

    @Deprecated
    public HttpResponse doRequestGetStateless(final HttpGet request) throws SmartDriveException {
        return performRequest(getOkHttpClient(), new RequestCreator() {

            @Override
            public HttpRequestBase createRequest() {
                return request;
            }

        });
    }

    @Deprecated
    public HttpResponse doRequest(final HttpRequestBase request) throws SmartDriveException {
        // Wraps a fixed request, so on retry the same request object is converted a second time.
        return doRequest(new RequestCreator() {
            @Override
            public HttpRequestBase createRequest() {
                return request;
            }

        });
    }

    /**
     * Locking on the shared client serializes all doRequest calls of this instance, including
     * their re-login and retry; getOkHttpClient returns the same object both times.
     */
    public HttpResponse doRequest(final RequestCreator requestCreator) throws SmartDriveException {
        synchronized (getOkHttpClient()) {
            return performRequest(getOkHttpClient(), requestCreator);
        }
    }

    /**
     * Executes once; on 401 or 403 it closes that answer, runs doLogin and, if LOGGED_IN, asks the
     * creator for the request again and returns the second answer whatever its code. A failed
     * re-login throws COMMAND_FAILED_EXCEPTION with the result text; other codes such as 404 or
     * 500 are returned wrapped, not thrown.
     */
    private HttpResponse performRequest(final OkHttpClient httpClient, final RequestCreator requestCreator) throws SmartDriveException {

        try {
            Response resp = execute(httpClient, requestCreator);

            // Retry login if not authorized
            if (resp.code() != 200 && (resp.code() == 403 || resp.code() == 401)) {
                if (resp.body() != null) {
                    Io.closeQuietly(resp.body());
                }
                LoginResponseResult reLoginResult = doLogin();
                if (reLoginResult.getStatus() == LoginResponseResult.Status.LOGGED_IN) {
                    resp = execute(httpClient, requestCreator);
                } else {
                    throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION, "status code: " + reLoginResult);

                }
            }

            return new OKHttpResponseContainer(resp);
        } catch (ClientProtocolException cpe) {
            Log.w(LOGTAG, "Error when performing request", cpe);
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, cpe);
        } catch (SocketException e) {
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is reported as DATA_INCONSISTENT instead of a connection
            // error.
            throw new SmartDriveException(SmartDriveException.ErrorType.DATA_INCONSISTENT, e);
        } catch (IOException e) {
            Log.w(LOGTAG, "Error when performing request", e);
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
        }
    }

    /**
     * Converts one Apache request into an OkHttp call: URL, method chosen by request subtype, body
     * streamed from the entity, then headers.
     */
    private Response execute(final OkHttpClient httpClient, final RequestCreator requestCreator) throws IOException, SmartDriveException {
        final HttpRequestBase request = requestCreator.createRequest();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(request.getURI().toURL());

        if (request instanceof HttpGet) {
            requestBuilder.get();
        } else if (request instanceof HttpPatch) {
            // OkHttp writes the body from the entity only when it sends the call; the media type
            // comes from the entity's content type, or none if unset.
            requestBuilder.patch(new RequestBody() {
                @Override
                public MediaType contentType() {
                    if (((HttpPatch) request).getEntity() != null && ((HttpPatch) request).getEntity().getContentType() != null) {
                        return MediaType.parse(((HttpPatch) request).getEntity().getContentType().getValue());
                    } else {
                        return null;
                    }
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    HttpEntity httpEntity = ((HttpPatch) request).getEntity();
                    if (httpEntity != null) {
                        httpEntity.writeTo(sink.outputStream());
                    }
                }
            });
        } else if (request instanceof HttpPost) {
            requestBuilder.post(new RequestBody() {
                @Override
                public MediaType contentType() {
                    if (((HttpPost) request).getEntity() != null && ((HttpPost) request).getEntity().getContentType() != null) {
                        return MediaType.parse(((HttpPost) request).getEntity().getContentType().getValue());
                    } else {
                        return null;
                    }
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    HttpEntity httpEntity = ((HttpPost) request).getEntity();
                    if (httpEntity != null) {
                        httpEntity.writeTo(sink.outputStream());
                    }
                }
            });
        } else if (request instanceof HttpPut) {
            // PUT takes its media type from the request's Content-Type header rather than from the
            // entity as POST and PATCH do; without that header the body has no media type.
            requestBuilder.put(new RequestBody() {
                @Override
                public MediaType contentType() {
                    if (request.getFirstHeader("Content-Type") != null && !TextUtils.isEmpty(request.getFirstHeader("Content-Type").getValue())) {
                        return MediaType.parse(request.getFirstHeader("Content-Type").getValue());
                    } else {
                        return null;
                    }
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    HttpEntity httpEntity = ((HttpPut) request).getEntity();
                    if (httpEntity != null) {
                        httpEntity.writeTo(sink.outputStream());
                    }
                }
            });
        } else if (request instanceof HttpDelete) {
            requestBuilder.delete();
        } else {
            // Any other subtype is only logged and goes out with the builder's default method,
            // GET.
            Timber.e("Unknown request type");
        }

        final Header[] allHeaders = request.getAllHeaders();
        // addHeader keeps repeated header names from the request as separate values.
        for (Header header : allHeaders) {
            requestBuilder.addHeader(header.getName(), header.getValue());
        }

        // header() replaces earlier values, so User-Agent and X-UI-APP from setXuiAndAppHeaders
        // override the request's own.
        for (Map.Entry<String, String> header : xuiHeader.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }

        return httpClient.newCall(requestBuilder.build()).execute();
    }

    /**
     * Token-creation form: identifierUrn is the email with "urn:identifier:mailto:" in front, plus
     * password and app identifier. The User-Agent here is only the system agent, without the app
     * prefix that setUserAgentAndAcceptHeader adds.
     */
    private static Request createLoginTokenRequest(String createLoginTokenUrl, String aUserEmail, String aPassword,
                                                   String aDurationType, String aLoginClientType, String appIdentifier, String xuiAppHeader) throws UnsupportedEncodingException {

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(createLoginTokenUrl);
        String userAgent = System.getProperty("http.agent", "Android");
        requestBuilder.header(HEADER_USER_AGENT, userAgent);
        requestBuilder.header(HEADER_XUIAPP, xuiAppHeader);

        FormEncodingBuilderWithUTF8 formEncodingBuilder = new FormEncodingBuilderWithUTF8()
                .add("identifierUrn", "urn:identifier:mailto:" + aUserEmail)
                .add(HEADER_PASSWORD, aPassword)
                .add("identifier", appIdentifier);

        // A null duration or client type is left out of the form rather than sent empty.
        if (aDurationType != null) {
            formEncodingBuilder.add("durationType", aDurationType);
        }

        if (aLoginClientType != null) {
            formEncodingBuilder.add("loginClientType", aLoginClientType);
        }

        requestBuilder.post(formEncodingBuilder.build());

        return requestBuilder.build();
    }

    /**
     * Password login posts serviceID, username and password to the unmodified login URL.
     */
    private Request createLoginRequestWithUserNamePassword(String aUserName, String aPassword) throws UnsupportedEncodingException {
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uasLoginUrl);
        setUserAgentAndAcceptHeader(requestBuilder);

        FormEncodingBuilderWithUTF8 formBuilder = new FormEncodingBuilderWithUTF8();

        formBuilder.add(HEADER_SERVICE_ID, serviceId);
        formBuilder.add(HEADER_USERNAME, aUserName);
        formBuilder.add(HEADER_PASSWORD, aPassword);

        requestBuilder.post(formBuilder.build());
        return requestBuilder.build();
    }

    /**
     * For X-UI-APP "MyApp/1.2.3" the User-Agent becomes "MyApp/1.2.3 " followed by the system
     * agent; Accept asks for JSON.
     */
    private void setUserAgentAndAcceptHeader(final Request.Builder requestBuilder) {
        String userAgent = System.getProperty("http.agent", "Android");
        requestBuilder.header(HEADER_USER_AGENT, xuiappHeader + " " + userAgent);
        requestBuilder.header(HEADER_XUIAPP, xuiappHeader);
        requestBuilder.header(HEADER_ACCEPT, TYPE_APPLICATION_JSON);
    }

    /**
     * Token login posts serviceID and logintoken to the derived token URL and adds username only
     * when it is known; protected so a subclass can change the request.
     */
    protected Request createLoginRequestWithUserNameForOk(String aLoginToken, String aUserName) throws UnsupportedEncodingException {
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(tokenloginURL);
        setUserAgentAndAcceptHeader(requestBuilder);

        FormEncodingBuilderWithUTF8 formBuilder = new FormEncodingBuilderWithUTF8();

        formBuilder.add(HEADER_SERVICE_ID, serviceId);
        formBuilder.add(HEADER_LOGINTOKEN, aLoginToken);

        if (aUserName != null) {
            formBuilder.add(HEADER_USERNAME, aUserName);
        }

        requestBuilder.post(formBuilder.build());
        return requestBuilder.build();
    }

    /**
     * Returns whatever the current container holds; before a successful doLogin that is the
     * container's initial content.
     */
    public PersonalAgentContext getPacs() {
        return pacContainer.getPAC();
    }

    // HELPER METHODS FOR ACTIVITIES
    public static void handleTimeoutResponse(Activity activity) {
        Crouton.makeText(activity, R.string.alert_text_login_failed_timeout, Style.ALERT).show();
    }

    public static void handleBadPasswortResponse(Activity activity) {
        Crouton.makeText(activity, R.string.alert_text_login_failed, Style.ALERT).show();
    }

    public static void handleConnectionErrorResponse(Activity activity) {
        final Configuration.Builder croutonBuilder = new Configuration.Builder();
        // Keeps the connection-error message visible for 5000 ms instead of the default duration.
        croutonBuilder.setDuration(5000);
        Crouton.makeText(activity, R.string.alert_text_connection_unsuccessful, Style.ALERT).setConfiguration(croutonBuilder.build()).show();
    }


    public static void handleGenericErrorResponse(final AppCompatActivity activity) {
        final NotificationFragmentDialog notificationFragment =
                NotificationFragmentDialog.newInstance(R.string.alert_title_login_failed, R.string.alert_error_login_generic, null, null);
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(notificationFragment, NotificationFragmentDialog.TAG);
        transaction.show(notificationFragment);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the cost of the dialog not being restored afterwards.
        transaction.commitAllowingStateLoss();
    }

    public static void handleGenericErrorResponse(Activity activity, int resourceId) {
        Crouton.makeText(activity, resourceId, Style.ALERT).show();
    }

    public static void handleGenericErrorResponse(Activity activity, String message) {
        Crouton.makeText(activity, message, Style.ALERT).show();
    }


    public static void handleRoamingNotAllowedResponse(final AppCompatActivity activity) {
        // The OK button opens the wireless settings with request code 0 and then closes the
        // dialog.
        DialogInterface.OnClickListener onOkayClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                activity.startActivityForResult(i, 0);
                dialog.cancel();
            }
        };


        NotificationFragmentDialog.newInstance(R.string.dialog_roaming_headline, R.string.dialog_roaming_text, onOkayClickListener, null)
                .show(activity.getSupportFragmentManager(), NotificationFragmentDialog.TAG);
    }

    @Deprecated
    public static void handleLoginResult(LoginResult result, LoginInterface loginInterface) {
        if (result.success) {
            loginInterface.startApp();
        } else if (result.exception instanceof SmartDriveException) {
            SmartDriveException exc = (SmartDriveException) result.exception;
            switch (exc.getType()) {
                case ROAMING_NOT_ALLOWED:
                    loginInterface.handleRoamingNotAllowed();
                    break;
                case HTTP_CONNECTION_ERROR:
                    loginInterface.handleConnectionError();
                    break;
                case TIMEOUT:
                    loginInterface.handleTimeout();
                    break;
                default:
                    loginInterface.handleGenericError();
                    break;
            }
        } else if (result.exception != null) {
            // Only socket and connect timeouts count as timeouts here; any other exception is
            // handled as a generic error.
            if (result.exception instanceof SocketTimeoutException || result.exception instanceof ConnectTimeoutException) {
                loginInterface.handleTimeout();
            } else {
                loginInterface.handleGenericError();
            }
        } else if (result.loginResponseCode == 403) {
            loginInterface.handleBadPasswort();
        } else {
            loginInterface.handleGenericError();
        }
    }
}
