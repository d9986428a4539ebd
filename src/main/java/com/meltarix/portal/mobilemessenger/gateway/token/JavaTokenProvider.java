/*
 * Fetches and renews messenger tokens over HTTP with Retrofit 1 and OkHttp, all as POSTs to
 * /tokens on serverUrl. Each public call builds its own OkHttpClient and RestAdapter, gets a
 * RestInterface from getRestInterface, and sends a body built from the caller's request object.
 * Successful responses become a TokenResult. Callback failures go through callFailureOnCallback,
 * which maps them to one of the two onError forms; the Observable renewal maps failures to a
 * TokenError through tokenErrorWrapper. The only state shared between calls is the header
 * interceptor and the debug flag.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

import rx.Observable;
import rx.functions.Func1;

/**
 * This class makes the http requests to the server to renew the token or get a new one
 */
public class JavaTokenProvider extends TokenProvider {

    /**
     * Adds the X-UI-Application header, set to the clientIdentification given at construction, to
     * every request sent through an adapter from createRestAdapter.
     */
    protected final RequestInterceptor requestInterceptor;
    protected static final Logger LOG = Logger.getLogger("Token Provider");
    /**
     * When true, turns on full Retrofit request logging and the warning and severe log lines
     * written on errors.
     */
    private final boolean debug;
    /**
     * Interface class of the currently supported REST API
     */
    interface RestInterface {
        /**
         * All four methods post to the same path; the Content-Type version tells the server which
         * body shape it gets. That is an lts token for renewal, v1 credentials for email and v2
         * credentials for phone.
         */
        @Headers({"Content-Type: application/vnd.1and1.msngr.lts-token-v3+json"
                , "Accept: application/vnd.1and1.msngr.token-v3+json"
                , "Accept: application/json"})
        @POST("/tokens")
        void postRenewTokens(@Body PostRenewRequest postRenewRequest, Callback<RenewResult> callback);

        /**
         * Same renewal request as above, returned as an Observable instead of being delivered to a
         * callback.
         */
        @Headers({"Content-Type: application/vnd.1and1.msngr.lts-token-v3+json"
                , "Accept: application/vnd.1and1.msngr.token-v3+json"
                , "Accept: application/json"})
        @POST("/tokens")
        Observable<RenewResult> postRenewTokens(@Body PostRenewRequest postRenewRequest);

        @Headers({"Content-Type: application/vnd.1and1.msngr.login-credentials-v1+json"
                , "Accept: application/vnd.1and1.msngr.token-v1+json"
                , "Accept: application/json"})
        @POST("/tokens")
        void postRequestTokens(@Body EmailCredentials credentials, Callback<CreateResult> callback);

        /**
         * Phone login is the only request sent as login-credentials-v2; it expects the same
         * token-v1 response as email login.
         */
        @Headers({"Content-Type: application/vnd.1and1.msngr.login-credentials-v2+json"
                , "Accept: application/vnd.1and1.msngr.token-v1+json"
                , "Accept: application/json"})
        @POST("/tokens")
        void postRequestTokens(@Body PhoneCredentials phoneCredentials, Callback<CreateResult> callback);
    }

    public JavaTokenProvider(final String serverUrl, final String clientIdentification, boolean debug) {
        super(serverUrl);
        this.debug = debug;
        requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("X-UI-Application", clientIdentification);
            }
        };
    }

    @Override
    public void requestTokens(Credentials userCredentials, final TokenResultCallback callback) {
        // A missing brand, or neither email nor phone, fails at once through the no-argument
        // onError, and no request is sent.
        if (userCredentials.getBrand() == null || (userCredentials.getEmail() == null && userCredentials.getPhone() == null)) {
            callback.onError();
        } else {
            // A new adapter and client are built on every call, so no connection pool or
            // configuration is shared between requests.
            RestAdapter restAdapter = createRestAdapter();
            RestInterface restInterface = getRestInterface(restAdapter);
            Callback<CreateResult> restCallback = getRequestTokenCallback(callback);
            // Phone wins over email: credentials holding both are sent as a PhoneCredentials body.
            if (userCredentials.getPhone() != null) {
                requestTokensWithPhone(userCredentials, restInterface, restCallback);
            } else {
                requestTokensWithEmail(userCredentials, restInterface, restCallback);
            }
        }
    }

    private RestAdapter createRestAdapter() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Read and write waits are capped at 60 seconds each; the connect timeout is left at the
        // OkHttp default.
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);

        //      build the Adapter
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder();
        restAdapterBuilder.setClient(new OkClient(okHttpClient));
        restAdapterBuilder.setEndpoint(serverUrl);
        restAdapterBuilder.setRequestInterceptor(requestInterceptor);
        if (debug) {
            // FULL logs headers and bodies, which here include passwords and tokens.
            restAdapterBuilder.setLogLevel(RestAdapter.LogLevel.FULL);
        }
        return restAdapterBuilder.build();
    }

    /**
     * Repacks the credentials in the brand, email, password order of the EmailCredentials
     * constructor.
     */
    protected void requestTokensWithEmail(final Credentials userCredentials, final RestInterface restInterface, final Callback<CreateResult> restCallback) {
        EmailCredentials emailCredentials = new EmailCredentials(userCredentials.getBrand(), userCredentials.getEmail(), userCredentials.getPassword());
        restInterface.postRequestTokens(emailCredentials, restCallback);
    }

    /**
     * Repacks the credentials into the body type that selects the v2 login media type.
     */
    protected void requestTokensWithPhone(final Credentials userCredentials, final RestInterface restInterface, final Callback<CreateResult> restCallback) {
        PhoneCredentials phoneCredentials = new PhoneCredentials(userCredentials.getBrand(), userCredentials.getPhone(), userCredentials.getPassword());
        restInterface.postRequestTokens(phoneCredentials, restCallback);
    }

    /**
     * Maps lts_token to refreshToken, jabber_token to loginToken and jid to userID. Phone is
     * passed as null because a creation response carries no phone.
     */
    Callback<CreateResult> getRequestTokenCallback(final TokenResultCallback callback) {
        return new Callback<CreateResult>() {
            @Override
            public void success(CreateResult createResult, Response response) {
                callback.onSuccess(new TokenResult(createResult.getLts_token(), createResult.getJabber_token(), createResult.getJid(), null));
            }

            @Override
            public void failure(@Nullable RetrofitError error) {
                callFailureOnCallback(error, callback);
            }
        };
    }

    /**
     * The renewal response carries no lts token, so the TokenResult reuses the one sent in the
     * request as its refreshToken.
     */
    @Override
    public void renewTokens(final RenewRequest renewRequest, final TokenResultCallback callback) {
        PostRenewRequest postRenewRequest = new PostRenewRequest(renewRequest.getBrand(), renewRequest.getLtsToken());
        RestAdapter restAdapter = createRestAdapter();
        RestInterface renewRestInterface = getRestInterface(restAdapter);
        renewRestInterface.postRenewTokens(postRenewRequest, new Callback<RenewResult>() {
            @Override
            public void success(RenewResult renewResult, Response response) {
                callback.onSuccess(new TokenResult(renewRequest.getLtsToken(), renewResult.getJabberToken(), renewResult.getJid(), renewResult.getPhone()));
            }

            @Override
            public void failure(RetrofitError error) {
                callFailureOnCallback(error, callback);
            }
        });
    }

    @Override
    public Observable<TokenResult> renewTokens(final RenewRequest renewRequest) {
        PostRenewRequest postRenewRequest = new PostRenewRequest(renewRequest.getBrand(), renewRequest.getLtsToken());
        RestAdapter restAdapter = createRestAdapter();
        RestInterface renewRestInterface = getRestInterface(restAdapter);

        return renewRestInterface.postRenewTokens(postRenewRequest)
                .map(new Func1<RenewResult, TokenResult>() {
                    @Override
                    public TokenResult call(RenewResult renewResult) {
                        return new TokenResult(renewRequest.getLtsToken(), renewResult.getJabberToken(), renewResult.getJid(), renewResult.getPhone());
                    }
                })
                .onErrorResumeNext(tokenErrorWrapper);
    }

    /**
     * Gives a detailed TokenError only for a RetrofitError that has both a response and a body.
     * Otherwise, for example on a network failure with no response, it returns a generic
     * TokenError around a new IOException, and the original throwable is not kept.
     */
    private final Func1<Throwable, Observable<? extends TokenResult>> tokenErrorWrapper = new Func1<Throwable, Observable<? extends TokenResult>>() {
        @Override
        public Observable<? extends TokenResult> call(Throwable throwable) {
            if (debug) {
                LOG.log(Level.WARNING, "Error while trying to do token request: " + throwable.getLocalizedMessage());
            }

            if (throwable instanceof RetrofitError) {
                RetrofitError retrofitError = (RetrofitError) throwable;
                if(retrofitError.getResponse() != null && retrofitError.getBody() != null) {
                    Response response = retrofitError.getResponse();
                    int errorCode = response.getStatus();
                    // A body that is not a RestResult still keeps the HTTP status but leaves the
                    // message null.
                    String errorMessage = retrofitError.getBody() instanceof RestResult ? ((RestResult)retrofitError.getBody()).getError() : null;

                    return Observable.error(new TokenError(retrofitError, errorCode, errorMessage));
                }
            }

            return Observable.error(new TokenError(new IOException("Token request fail")));
        }
    };


    /**
     * Calls the three-argument onError only when the error has a response and a RestResult body.
     * Every other case, including a null error, calls the no-argument onError.
     */
    private void callFailureOnCallback(RetrofitError retrofitError, TokenResultCallback callback) {
        try {
            if (retrofitError != null && retrofitError.getResponse() != null && retrofitError.getBody() != null && retrofitError.getBody() instanceof RestResult) {
                Response response = retrofitError.getResponse();
                int errorCode = response.getStatus();
                String errorMessage = ((RestResult) retrofitError.getBody()).getError();
                boolean isPermanent = false;
                // An error counts as permanent only for status 400 with a message in
                // PERMANENT_ERRORS. A 400 with "user_disabled" is permanent; a 401 with
                // "token_invalid" is not.
                if (errorCode == 400) {
                    for (String permanentError : PERMANENT_ERRORS) {
                        if (permanentError.equals(errorMessage)) {
                            isPermanent = true;
                        }
                    }
                }

                callback.onError(errorCode, errorMessage, isPermanent);
            } else {
                if (debug) {
                    LOG.log(Level.WARNING, "error when trying to get token");
                }

                callback.onError();
            }
        } catch (Exception e) {
            if (debug) {
                LOG.log(Level.SEVERE, "error handling server answer", e);
            }
            callback.onError();
        }
    }

    //  can be overridden by subclasses
    protected RestInterface getRestInterface(RestAdapter restAdapter) {
        // Called once per request, right after the adapter is built.
        return restAdapter.create(RestInterface.class);
    }

}
