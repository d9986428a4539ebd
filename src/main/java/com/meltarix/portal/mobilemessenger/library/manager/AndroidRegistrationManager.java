/*
 * Android subclass of RegistrationManager that stores each piece of registration progress in
 * SharedPreferences under its own key, so the values outlive this object. The constructor calls
 * initPreviousState only after the preferences field is set. It also supplies the UAS login steps
 * built on LoginLogic: a blocking login with email and password, a blocking login with an LTS
 * token, and an Rx Observable login with an LTS token. Each login builds its LoginLogic from the
 * server URL string resource and a service id resource chosen by Brand. On success, each one reads
 * the registration entry service base URI from the PACS.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.UasLoginResult;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import java.io.IOException;
import java.io.InvalidObjectException;

import javax.security.auth.login.LoginException;

import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;

public class AndroidRegistrationManager extends RegistrationManager {

    /**
     * Preference keys; renaming one leaves values already stored under the old key unread.
     */
    private static final String KEY_STATE_ID = "REGISTRATION_STATE_ID";
    private static final String KEY_PROCESS_ID = "REGISTRATION_PROCESS_ID";
    private static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";
    private static final String KEY_PASSWORD = "REGISTRATION_PASSWORD";
    private static final String KEY_HSP_URL = "REGISTRATION_HSP_URL";
    private static final String KEY_EMAIL = "REGISTRATION_USERNAME";
    private static final String KEY_BRAND = "REGISTRATION_BRAND";
    private static final String KEY_LTS_TOKEN = "REGISTRATION_LTS_TOKEN";

    /**
     * Prefix joined to the LTS token to form the credential passed to LoginLogic, e.g. token abc
     * becomes urn:password:mobiletoken:abc.
     */
    public static final String URN_PASSWORD_MOBILE_TOKEN = "urn:password:mobiletoken:";
    private final Context appContext;

    public AndroidRegistrationManager(Context appContext, RegistrationProvider backend, SharedPreferences preferences, Listener listener, TokenProvider tokenProvider, boolean logging) {
        // The superclass constructor runs while preferences is still null, so it must not reach
        // the overridden getters or setters below.
        super(backend, listener, tokenProvider, logging);
        this.appContext = appContext;
        this.preferences = preferences;
        // Runs last, after preferences is assigned, because the getters it may use read from it.
        initPreviousState();
    }

    /**
     * Backing store for every overridden getter and setter in this class.
     */
    private final SharedPreferences preferences;

    @Override
    protected void moveToState(State newState) {
        super.moveToState(newState);
        LogUtils.d("Registration", "New state: " + newState);
    }

    @Override
    protected int getStateId() {
        // Defaults to 0 when no state id has been stored yet.
        return preferences.getInt(KEY_STATE_ID, 0);
    }

    @Override
    protected void setStateId(int id) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a later get sees the value even before the write lands.
        preferences.edit().putInt(KEY_STATE_ID, id).apply();
    }

    @Override
    protected String getProcessId() {
        // Like the other String getters, returns null when the key has never been written.
        return preferences.getString(KEY_PROCESS_ID, null);
    }

    @Override
    protected void setProcessId(String processId) {
        preferences.edit().putString(KEY_PROCESS_ID, processId).apply();
    }

    @Override
    public String getPhoneNumber() {
        return preferences.getString(KEY_PHONE_NUMBER, null);
    }

    @Override
    protected void setPhoneNumber(String phoneNumber) {
        preferences.edit().putString(KEY_PHONE_NUMBER, phoneNumber).apply();
    }

    @Override
    protected String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    @Override
    protected void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).apply();
    }

    @Override
    protected String getHspUrl() {
        return preferences.getString(KEY_HSP_URL, null);
    }

    @Override
    protected void setHspUrl(String hspUrl) {
        preferences.edit().putString(KEY_HSP_URL, hspUrl).apply();
    }

    @Override
    public String getEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    @Override
    protected void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    @Override
    public String getBrand() {
        return preferences.getString(KEY_BRAND, null);
    }

    @Override
    protected void setBrand(String brand) {
        preferences.edit().putString(KEY_BRAND, brand).apply();
    }

    @Override
    protected void setLtsToken(String ltsToken) {
        preferences.edit().putString(KEY_LTS_TOKEN, ltsToken).apply();
    }

    @Override
    public String getLtsToken() {
        return preferences.getString(KEY_LTS_TOKEN, null);
    }

    @Override
    protected UasLoginResult loginUasSynchronous(String email, String password, Brand brand) throws Exception {
        // Blocks on the network; exceptions from the URL or service id lookup, or from the login
        // itself, reach the caller.
        LoginLogic loginLogic = new LoginLogic(appContext, getUasUrl(), getServiceId(brand), email, password);
        return loginUas(loginLogic);
    }

    @Override
    protected UasLoginResult loginUasSynchronous(String ltsToken, Brand brand) throws Exception {
        // Uses the prefixed LTS token as the only credential instead of an email and password.
        LoginLogic loginLogic = new LoginLogic(appContext, getUasUrl(), getServiceId(brand), URN_PASSWORD_MOBILE_TOKEN + ltsToken);
        return loginUas(loginLogic);
    }

    @Override
    protected Observable<String> loginUas(final String ltsToken, final Brand brand) {
        // The body runs on the subscribing thread at subscription time, so each subscription
        // performs a fresh login.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                LoginLogic loginLogic;
                try {
                    loginLogic = new LoginLogic(appContext, getUasUrl(), getServiceId(brand), URN_PASSWORD_MOBILE_TOKEN + ltsToken);
                    LoginLogic.LoginResponseResult loginResponseResult = loginLogic.doLogin();
                    // On success it emits one base URI and completes; any other status ends in a
                    // LoginException error rather than a failed result value.
                    if (loginResponseResult.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_IN) {
                        subscriber.onNext(loginLogic.getPacs().getValue("MobileMessengerRegistrationEntryService", "baseURI"));
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new LoginException("Failed to login into UAS"));
                    }
                } catch (IOException | JSONException e) {
                    subscriber.onError(new IOException(e));
                }
            }
        });
    }

    private UasLoginResult loginUas(LoginLogic loginLogic) throws IOException, JSONException {
        // A rejected login becomes a failed result value; only IO or JSON problems throw.
        LoginLogic.LoginResponseResult loginResponseResult = loginLogic.doLogin();

        UasLoginResult result;
        if (loginResponseResult.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_IN) {
            // Looks up baseURI for the MobileMessengerRegistrationEntryService entry in the PACS
            // returned by the login.
            String hspServiceUri = loginLogic.getPacs().getValue("MobileMessengerRegistrationEntryService", "baseURI");
            result = UasLoginResult.createSuccess(hspServiceUri);
        } else {
            result = UasLoginResult.createLoginFailed();
        }
        return result;
    }

    private String getUasUrl() throws InvalidObjectException {
        String serverUrlRes = appContext.getString(R.string.uas_server_url);
        // An empty resource means no server is configured, so this fails before any LoginLogic is
        // built; InvalidObjectException is an IOException.
        if (serverUrlRes.isEmpty()) {
            throw new InvalidObjectException("UAS server config missing");
        }
        return serverUrlRes;
    }

    private String getServiceId(Brand brand) throws IllegalArgumentException {
        // 0 is never a valid Android resource id, so it marks a brand that matched none of the
        // branches.
        int brandServiceIdRes = 0;
        if (brand == Brand.GMX) {
            brandServiceIdRes = R.string.uas_service_id_gmx;
        } else if (brand == Brand.WEB_DE) {
            brandServiceIdRes = R.string.uas_service_id_webde;
        } else if (brand == Brand.MAIL_COM) {
            brandServiceIdRes = R.string.uas_service_id_mailcom;
        }

        // Any Brand other than the three listed, including null, ends here with
        // IllegalArgumentException.
        if (brandServiceIdRes == 0) {
            throw new IllegalArgumentException("Illegal brand: " + brand);
        }

        return appContext.getString(brandServiceIdRes);
    }
}
