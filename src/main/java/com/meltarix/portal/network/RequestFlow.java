package com.meltarix.portal.network;

import com.meltarix.portal.network.auth.LoginException;
import com.meltarix.portal.network.auth.LoginSession;

import retrofit.RetrofitError;
import timber.log.Timber;

/**
 * Runs one request within a login session: logs in first when the session is not authorised, and
 * when the service answers 401 logs in again and repeats the request once.
 *
 * @param <T> the result of the request
 */
public abstract class RequestFlow<T> {

    private static final int HTTP_UNAUTHORIZED = 401;

    private final LoginSession loginSession;

    public RequestFlow(LoginSession loginSession) {
        this.loginSession = loginSession;
    }

    abstract T request() throws RequestException;

    public T execute() throws RequestException {
        int version = ensureLoggedIn(-1);
        try {
            return request();
        } catch (RetrofitError error) {
            if (error.getResponse() == null || error.getResponse().getStatus() != HTTP_UNAUTHORIZED) {
                throw new RequestException(error);
            }
            Timber.d("Session expired, logging in again");
        }
        ensureLoggedIn(version);
        try {
            return request();
        } catch (RetrofitError error) {
            throw new RequestException(error);
        }
    }

    /**
     * Logs in when the session is not authorised or still has the version the failed request ran
     * with. Concurrent flows wait for one login instead of each starting their own.
     */
    private int ensureLoggedIn(int failedVersion) throws RequestException {
        synchronized (loginSession.getLock()) {
            if (loginSession.isAuthorised() && loginSession.getVersion() != failedVersion) {
                return loginSession.getVersion();
            }
            try {
                return loginSession.performLogin();
            } catch (LoginException e) {
                throw new RequestException(e);
            }
        }
    }
}
