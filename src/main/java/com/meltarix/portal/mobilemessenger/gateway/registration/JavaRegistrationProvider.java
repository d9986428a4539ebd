/*
 * Implements the registration flow against REST endpoints with Retrofit 1 adapters, in two styles:
 * callback methods that wrap a RegistrationCallback in a RetrofitCallbackBridge, and RxJava
 * methods that return Observables whose errors pass through handleError. Every request obtains its
 * adapter from getRestAdapter, which builds one RestAdapter per endpoint URL, caches it, and
 * attaches the shared interceptor that adds the X-UI-APP header. Executors given to setExecutors
 * only reach adapters built after that call, so it has to run before the first request to an
 * endpoint for them to apply. Register and verify results carry the process id known on the client
 * side, not data from the response body.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.Brand;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;
import rx.functions.Func1;

/**
 * Registration provider that talks to the web backend.
 *
 */
public class JavaRegistrationProvider extends RegistrationProvider {

    public static final String HEADER_RETRY_AFTER = "Retry-After";
    private final Urls urls;
    private final boolean debug;
    /**
     * Built once in the constructor and given to every adapter, so all requests carry the same
     * client identification header.
     */
    private final RequestInterceptor requestInterceptor;
    /**
     * Keyed by endpoint URL only: the first adapter built for a URL is reused by every later call
     * to that URL, whatever executors that later call passes.
     */
    private Map<String, RestAdapter> restAdapterCache;
    /**
     * Both stay null until setExecutors runs; getRestAdapter applies them only when both are
     * non-null.
     */
    private Executor httpExecutor;
    private Executor callbackExecutor;

    /**
     * Instantiates a new Java registration provider.
     *
     * @param urls the server urls to use
     * @param clientIdentification The client identification sent in the X-UI-APP header
     * @param debug flag for debug or not.
     */
    public JavaRegistrationProvider(Urls urls, final String clientIdentification, boolean debug) {
        this.urls = urls;
        this.debug = debug;
        requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("X-UI-APP", clientIdentification);
            }
        };
        this.restAdapterCache = new HashMap<>();
    }

    /**
     * Only affects adapters not yet in the cache; an endpoint that was already used keeps the
     * executors its adapter was built with.
     */
    public void setExecutors(Executor httpExecutor, Executor callbackExecutor) {
        this.httpExecutor = httpExecutor;
        this.callbackExecutor = callbackExecutor;
    }

    @Override public void checkHasAccount(String mobileNumber,
            final RegistrationCallback<CheckHasAccountResult> callback) {
        final Brand brand = Brand.NONE;
        new Thread() {
            @Override
            public void run() {

                final RegistrationResponse<CheckHasAccountResult> response = new
                        RegistrationResponse<>(new CheckHasAccountResult(brand), 200, 0);
                callback.onSuccess(response);
            }
        }.start();
    }

    /**
     * Delegates with a null service URL, which selects the RestInterface branch of the
     * three-argument overload.
     */
    @Override
    public void registerAccount(String mobileNumber, final RegistrationCallback<RegisterAccountResult> callback) {
        registerAccount(null, mobileNumber, callback);
    }

    @Override
    public void registerAccountHsp(String hspServiceUri, String mobileNumber,
            final RegistrationCallback<RegisterAccountResult> callback) {
        registerAccount(hspServiceUri, mobileNumber, callback);
    }

    /**
     * Creating RegistrationData generates the process id here; that object is the request body,
     * and the same id is what convertResult hands back, so the caller learns the id only through
     * the success result.
     */
    public void registerAccount(String hspServiceUrl, String mobileNumber,
            final RegistrationCallback<RegisterAccountResult> callback) {
        final RegistrationData registrationData = new RegistrationData(mobileNumber);
        Callback<RetroStatusResult> retrofitCallback = new RetrofitCallbackBridge<RetroStatusResult, RegisterAccountResult>(callback) {
            @Override
            RegisterAccountResult convertResult(RetroStatusResult retroResult) {
                return new RegisterAccountResult(registrationData.getProcessId());
            }
        };
        // The null check only decides which Retrofit interface is created; both interfaces declare
        // the same POST path and headers for postRegisterAccount.
        if (hspServiceUrl != null) {
            RestInterfaceHsp restInterface = getRestAdapter(urls.serverUrlSilent, httpExecutor, callbackExecutor).create(RestInterfaceHsp.class);
            restInterface.postRegisterAccount(registrationData, retrofitCallback);
        } else {
            RestInterface restInterface = getRestAdapter(urls.serverUrlSilent, httpExecutor, callbackExecutor).create(RestInterface.class);
            restInterface.postRegisterAccount(registrationData, retrofitCallback);
        }
    }

    /**
     * processId fills the {id} path segment of /MessengerAccountRegistration, and the success
     * result echoes that same id back.
     */
    @Override
    public void verifyAccount(final String processId, String mobileNumber, String verificationCode,
            String publicKey, String password, RegistrationCallback<VerificationResult> callback) {
        RestAdapter restAdapter = getRestAdapter(urls.serverUrlSilent, httpExecutor, callbackExecutor);
        RestInterface restInterface = restAdapter.create(RestInterface.class);

        Callback<RetroStatusResult> retrofitCallback = createVerificationCallback(processId, callback);
        VerificationData verificationData = new VerificationData(mobileNumber
                , verificationCode,
             publicKey, password);
        restInterface.postVerifyAccount(processId, verificationData, retrofitCallback);
    }

    /**
     * Unlike verifyAccount, the endpoint comes from hspServiceUrl and the request goes to the
     * primaryEmail path declared in RestInterfaceHsp.
     */
    @Override
    public void verifyAccountHsp(String hspServiceUrl, final String processId, String mobileNumber, String verificationCode,
            String publicKey, String primaryMail, RegistrationCallback<VerificationResult> callback) {
        RestAdapter restAdapter = getRestAdapter(hspServiceUrl, httpExecutor, callbackExecutor);
        RestInterfaceHsp restInterface = restAdapter.create(RestInterfaceHsp.class);

        Callback<RetroStatusResult> retrofitCallback = createVerificationCallback(processId, callback);
        VerificationData verificationData = new VerificationData(mobileNumber
                , verificationCode,
                publicKey);
        restInterface.postVerifyAccount(processId, verificationData, retrofitCallback);
    }

    /**
     * Shared by both verify methods; the result is built from the processId captured here, so the
     * response body is not read.
     */
    private Callback<RetroStatusResult> createVerificationCallback(final String processId, RegistrationCallback<VerificationResult> callback) {
        return new RetrofitCallbackBridge<RetroStatusResult, VerificationResult>(callback) {
            @Override
            VerificationResult convertResult(RetroStatusResult retroResult) {
                return new VerificationResult(processId);
            }
        };
    }

    @Override
    public void getStatus(Brand brand, String processId,
            RegistrationCallback<RegistrationStatus> callback) {
        // Two brands get their own information URL; every other brand, including null, falls
        // through to the last information URL, whereas the Observable overload rejects a null
        // brand.
        String url = brand == Brand.WEB_DE ? urls.serverUrlInformationWebDe : (brand == Brand.MAIL_COM ? urls.serverUrlInformationMailCom : urls.serverUrlInformationGmx);
        RestAdapter restAdapter = getRestAdapter(url, httpExecutor, callbackExecutor);
        RestInterfaceInformation restInterface = restAdapter.create(RestInterfaceInformation.class);

        Callback<RetroStatusResult> retrofitCallback = new RetrofitCallbackBridge<RetroStatusResult, RegistrationStatus>(callback) {
            @Override
            RegistrationStatus convertResult(RetroStatusResult retroResult) {
                return RegistrationStatus.fromString(retroResult.status);
            }
        };
        restInterface.getStatus(processId, retrofitCallback);
    }

    @Override
    public void deleteAccountHsp(String hspServiceUrl, String activeToken,
            RegistrationCallback<Void> callback) {
        RestAdapter restAdapter = getRestAdapter(hspServiceUrl, httpExecutor, callbackExecutor);
        RestInterfaceHsp restInterface = restAdapter.create(RestInterfaceHsp.class);
        // convertResult returns null because this call has no result body; success is still
        // reported through the bridge.
        restInterface.deleteAccount(activeToken, new RetrofitCallbackBridge<Void, Void>(callback) {
            @Override
            Void convertResult(Void retroResult) {
                return null;
            }
        });
    }

    @Override
    public Observable<RegistrationStatus> getStatus(Brand brand, String processId) {
        // The null checks throw at call time, before any adapter is built or any request is made,
        // rather than through the Observable.
        if (brand == null) {
            throw new NullPointerException("brand is null");
        }
        if (processId == null) {
            throw new NullPointerException("process id is null");
        }
        String url = brand == Brand.WEB_DE ? urls.serverUrlInformationWebDe
                : (brand == Brand.MAIL_COM ? urls.serverUrlInformationMailCom : urls.serverUrlInformationGmx);
        // Null executors skip setExecutors, leaving Retrofit's defaults in a newly built adapter,
        // but if the callback getStatus already cached an adapter for this URL, that one is reused
        // with its executors.
        RestAdapter restAdapter = getRestAdapter(url, null, null);
        RestInterfaceInformation restInterface
                = restAdapter.create(RestInterfaceInformation.class);
        // onErrorResumeNext comes before map so a RetrofitError reaches subscribers as the
        // converted registration error; map then turns the status string into a
        // RegistrationStatus.
        return restInterface.getStatus(processId)
                    .onErrorResumeNext(JavaRegistrationProvider.<RetroStatusResult>handleError())
                    .map(new Func1<RetroStatusResult, RegistrationStatus>() {
                    @Override
                    public RegistrationStatus call(RetroStatusResult retroStatusResult) {
                        return RegistrationStatus.fromString(retroStatusResult.status);
                    }
                    });
    }

    @Override
    public Observable<RegisterAccountResult> updateAccountHsp(String hspServiceUri,
            String mobileNumber) {
        if (hspServiceUri == null) {
            throw new NullPointerException("hsp service url is null");
        }
        if (mobileNumber == null) {
            throw new NullPointerException("phone number is null");
        }
        RestAdapter restAdapter = getRestAdapter(hspServiceUri, null, null);
        RestInterfaceHsp restInterfaceHsp = restAdapter.create(RestInterfaceHsp.class);
        // The process id generated in this RegistrationData is what the Observable emits on
        // success; the response's status is not used.
        final RegistrationData registrationData = new RegistrationData(mobileNumber);
        return restInterfaceHsp.postUpdateAccount(registrationData)
                .onErrorResumeNext(JavaRegistrationProvider.<RetroStatusResult>handleError())
                .map(new Func1<RetroStatusResult, RegisterAccountResult>() {
                    @Override
                    public RegisterAccountResult call(RetroStatusResult retroStatusResult) {
                        return new RegisterAccountResult(registrationData.getProcessId());
                    }
                });
    }

    /**
     * Generic so one mapping serves every Observable element type; a RetrofitError is replaced by
     * the error the bridge converts it to, and any other throwable passes on unchanged.
     */
    private static <T> Func1<Throwable, Observable<T>> handleError() {
        return new Func1<Throwable, Observable<T>>() {
            @Override
            public Observable<T> call(Throwable throwable) {
                if (throwable instanceof RetrofitError) {
                    return Observable.error(RetrofitCallbackBridge.convertRetrofitErrorToRegistrationError(
                            (RetrofitError) throwable));
                }
                return Observable.error(throwable);
            }
        };
    }

    /**
     * All four arguments are checked eagerly, and the emitted VerificationResult echoes the given
     * processId, like the callback verify methods.
     */
    @Override public Observable<VerificationResult> verifyUpdateAccountHsp(String hspServiceUri
            , final String processId, String mobileNumber, String verificationCode) {
        if (hspServiceUri == null) {
            throw new NullPointerException("hsp service uri is null");
        }
        if (processId == null) {
            throw new NullPointerException("process id is null");
        }
        if (mobileNumber == null) {
            throw new NullPointerException("phone number id null");
        }
        if (verificationCode == null) {
            throw new NullPointerException("verification code is null");
        }
        RestAdapter restAdapter = getRestAdapter(hspServiceUri, null, null);
        RestInterfaceHsp restInterfaceHsp = restAdapter.create(RestInterfaceHsp.class);
        VerificationData verificationData = new VerificationData(mobileNumber, verificationCode);
        return restInterfaceHsp.postVerifyUpdateAccount(processId, verificationData)
                .onErrorResumeNext(JavaRegistrationProvider.<RetroStatusResult>handleError())
                .map(new Func1<RetroStatusResult, VerificationResult>() {
                    @Override
                    public VerificationResult call(RetroStatusResult retroStatusResult) {
                        return new VerificationResult(processId);
                    }
                });
    }

    /**
     * Example: a first call for URL A with executors E1 and E2 builds and stores an adapter using
     * them, and a later Observable call for A with null executors gets that same adapter; an
     * adapter first built with nulls never gains executors afterwards. The debug flag only raises
     * Retrofit logging to FULL.
     */
    private RestAdapter getRestAdapter(String endpoint, Executor httpExecutor, Executor callbackExecutor) {
        RestAdapter restAdapter = restAdapterCache.get(endpoint);
        if (restAdapter == null) {
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setRequestInterceptor(requestInterceptor);
            if (debug) {
                builder.setLogLevel(RestAdapter.LogLevel.FULL);
            }
            // Both executors are required; passing only one leaves both at Retrofit's defaults.
            if (httpExecutor != null && callbackExecutor != null) {
                builder.setExecutors(httpExecutor, callbackExecutor);
            }
            restAdapter = builder.build();
            restAdapterCache.put(endpoint, restAdapter);
        }
        return restAdapter;
    }

    /**
     * Used only by the callback-style registerAccount without a service URL and by verifyAccount,
     * both on serverUrlSilent.
     */
    interface RestInterface {
        @POST("/NumberVerificationCode")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        void postRegisterAccount(@Body RegistrationData data, Callback<RetroStatusResult> callback);

        @POST("/MessengerAccountRegistration/{id}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        void postVerifyAccount(@Path("id") String processId, @Body VerificationData verification, Callback<RetroStatusResult> callback);
    }
    /**
     * Mixes void methods that take a Callback with methods that return an Observable; Retrofit 1
     * picks the asynchronous style from that signature.
     */
    interface RestInterfaceHsp {
        @POST("/NumberVerificationCode")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        void postRegisterAccount(@Body RegistrationData data, Callback<RetroStatusResult> callback);

        @POST("/MessengerAccount")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postUpdateAccount(@Body RegistrationData data);

        @POST("/EmailAddress/primaryEmail/MessengerAccountRegistration/{id}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        void postVerifyAccount(@Path("id") String processId, @Body VerificationData verification, Callback<RetroStatusResult> callback);

        @POST("/MessengerAccount/{id}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postVerifyUpdateAccount(@Path("id") String processId,
                @Body VerificationData verification);

        /**
         * The token is sent as the processId query parameter, e.g. DELETE
         * /MessengerAccount?processId=<activeToken>.
         */
        @DELETE("/MessengerAccount")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        void deleteAccount(@Query("processId") String activeToken
                , Callback<Void> callback);
    }

    /**
     * Overloaded on the same GET path: the callback form serves the callback getStatus, the
     * Observable form serves the RxJava getStatus.
     */
    interface RestInterfaceInformation {
        @GET("/Status/{id}")
        @Headers({
                "Accept: application/hal+json"
        })
        void getStatus(@Path("id") String processId, Callback<RetroStatusResult> callback);

        @GET("/Status/{id}")
        @Headers({
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> getStatus(@Path("id") String processId);
    }

    /**
     * The provider keeps this object and reads its fields on each request, so changing a field
     * later sends requests to the new URL, which gets its own cached adapter.
     */
    public static class Urls {
        public String serverUrlSilent;
        public String serverUrlInformationWebDe;
        public String serverUrlInformationMailCom;
        public String serverUrlInformationGmx;
    }

    /**
     * Only status is read by the code here, and only in the two getStatus methods.
     */
    public static class RetroStatusResult {
        public String status;
    }

}
