/*
 * Runs a phone-number registration and verification flow as a state machine whose state id and
 * flow data are persisted through abstract accessors that subclasses implement. Public entry
 * points reset or check the stored data, call the RegistrationProvider backend, TokenProvider or
 * UAS login, and move State as callbacks or RxJava pipelines report results. Progress reaches the
 * Listener as state changes, busy on/off transitions, errors and a final completion. Each async
 * flow takes an operation id from startBusy and passes it down its callback chain; only a stopBusy
 * with the id that currently owns busy clears it. Polling for backend status comes in two forms:
 * recursive callbacks that sleep between rounds, and Rx pipelines that repeat with a delay.
 * initPreviousState (or reset) must run before state-dependent calls, because state starts as
 * null.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.token.Credentials;
import com.meltarix.portal.mobilemessenger.gateway.token.RenewRequest;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenError;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.util.BackOffHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.security.auth.login.LoginException;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply storage for state id, phone, email, process id, password, HSP URL, LTS token
 * and brand, plus the UAS login; everything else is driven from here.
 */
public abstract class RegistrationManager {

    /**
     * Matches the 0 that busyOpId holds when idle; opIdProvider starts at 1, so real operation ids
     * never equal it.
     */
    public static final int NOT_BUSY = 0;

    /**
     * Shared by loginUasWithRetry (retries while the attempt count is below 3, so at most 3
     * attempts) and getRegistrationStatus (retries while it is at most 3, so up to 4 attempts per
     * round), since RxJava passes 1 on the first failure.
     */
    static final int MAX_GENERAL_RETRIES = 3;

    /**
     * Milliseconds; the floor for the sleep in callback polling and the fixed gap between repeats
     * in Rx polling.
     */
    static long MIN_DELAY_BEFORE_GET_STATUS = 1000;

    /**
     * When true, verifyPhoneNumberWithCode takes the password path even if an HSP URL is stored.
     */
    @Deprecated
    static boolean FAKE_WITH_SILENT = false;

    protected static final Logger LOG = Logger.getLogger("Registration");

    /**
     * Callback polling gives up once retryCount exceeds this; with counts 0 through 20 that allows
     * at most 21 status requests per loop.
     */
    public static final int MAX_RETRIES_GET_STATUS = 20;

    /**
     * Registration backend used for account checks, registration, verification and status
     * requests, in both callback and Observable forms.
     */
    private final RegistrationProvider backend;

    /**
     * Receives every state change, busy transition, error and completion; calls arrive on
     * whichever thread the backend, token provider, Rx scheduler or UAS login thread uses.
     */
    private final Listener listener;
    private final TokenProvider tokenProvider;

    /**
     * 0 while idle, otherwise the id of the operation that owns the busy flag; written under the
     * monitor in startBusy/stopBusy and directly in reset.
     */
    private long busyOpId;
    /**
     * In-memory copy of the persisted state; null until initPreviousState, reset or moveToState
     * assigns it.
     */
    private State state;
    /**
     * getAndIncrement hands out 1, 2, 3 and so on, never reusing an id within this instance.
     */
    private AtomicLong opIdProvider;
    /**
     * Enables the extra UAS success and failure log lines.
     */
    private boolean debug;

    /**
     * When true, polling skips its sleeps, loginUas never starts its thread (so its callback never
     * fires), and checkRegistrationExistingAccount keeps the renewal on the calling thread.
     */
    boolean unitTestMode;
    /**
     * Latest Rx subscription started by a flow; reset unsubscribes it so an abandoned Rx flow
     * stops emitting.
     */
    private Subscription subscription;

    /**
     * Does not load state; call initPreviousState afterwards.
     */
    public RegistrationManager(RegistrationProvider backend, Listener listener, TokenProvider tokenProvider,
        boolean debug) {
        this.backend = backend;
        this.listener = listener;
        this.tokenProvider = tokenProvider;
        this.debug = debug;
        this.opIdProvider = new AtomicLong(1);
    }

    /**
     * Restores the in-memory state from the persisted id. An unknown id falls back to START by
     * direct assignment, so the stored id is not rewritten and the listener is not notified.
     */
    public void initPreviousState() {
        int id = getStateId();
        state = State.byId(id);
        if (state == null) {
            LOG.warning("Unexpected state ID " + id + ", resetting state");
            state = State.START;
        }
    }

    /**
     * An empty process id counts as absent, same as null.
     */
    public boolean hasProcessId() {
        String processId = getProcessId();
        return processId != null && processId.length() > 0;
    }

    /**
     * An empty phone number counts as absent, same as null.
     */
    public boolean hasPhoneNumber() {
        String number = getPhoneNumber();
        return number != null && number.length() > 0;
    }

    /**
     * New-user flow: clears all data, stores the phone, then checks whether an account exists.
     * With no account it registers one and the registration callback keeps the same opId busy
     * through status polling; with an existing account it ends busy and leaves the next step to
     * the listener, with state still START.
     */
    public void startRegistration(final String phoneNumber) {
        reset();
        setPhoneNumber(phoneNumber);
        long opId = startBusy();
        backend.checkHasAccount(phoneNumber, new RegistrationCallback<RegistrationProvider.CheckHasAccountResult>() {
            @Override
            public void onSuccess(RegistrationResponse<RegistrationProvider.CheckHasAccountResult> response) {
                // NONE means no account yet, UNKNOWN is treated as an error, and any other brand
                // is an existing account.
                Brand brand = response.getResult().accountBrand;
                if (brand == Brand.NONE) {
                    // Create GMX account
                    moveToState(State.PHONE_NUMBER_NOT_YET_VERIFIED);
                    // The brand must be stored before polling starts, because getBrandValidated
                    // reads it for every status request.
                    setBrand(Brand.GMX.getBackendValue());
                    // Busy is not stopped here; ownership of opId passes to
                    // createRegistrationCallback.
                    backend.registerAccount(phoneNumber, createRegistrationCallback(opId));
                } else if (brand == Brand.UNKNOWN) {
                    stopBusy(opId);
                    LOG.warning("Unknown brand");
                    // No HTTP code or cause is available for an unknown brand, so the error
                    // carries only the UNEXPECTED kind.
                    RegistrationError error = new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, null, 0l);
                    listener.handleRegistrationError(state, error);
                } else {
                    stopBusy(opId);
                    listener.handleRegistrationForExistingAccount(phoneNumber, brand);
                }
            }

            @Override
            public void onError(RegistrationError error) {
                stopBusy(opId);
                listener.handleRegistrationError(state, error);
            }
        });
    }

    /**
     * Clears stored data, drops busy ownership without a busy notification, returns to START and
     * cancels the live Rx flow. Callback-based flows still in flight are not cancelled, but their
     * later stopBusy calls no longer match busyOpId, and their polling loops stop because the
     * process id is gone.
     */
    public void reset() {
        // Logged before the clear, so it reports the state and phone that are about to be
        // discarded.
        LOG.info("Resetting in state " + state + " (phone available: " + hasPhoneNumber() + ")");
        resetData();
        busyOpId = 0;
        moveToState(State.START);
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void resetData() {
        setPhoneNumber(null);
        setProcessId(null);
        setPassword(null);
        setHspUrl(null);
        setEmail(null);
        setLtsToken(null);
        setBrand(null);

    }

    /**
     * Existing-account check using only the LTS token: renews tokens with exponential back-off and
     * completes registration with the phone number from the token result. A TokenError becomes an
     * HTTP-kind error carrying its code and message; anything else is UNEXPECTED. A null brand
     * fails at getBackendValue.
     */
    public void checkRegistrationExistingAccount(final String email, Brand brand, String ltsToken){
        if (email == null) {
            throw new NullPointerException("Email cannot be null!");
        }
        if (ltsToken == null) {
            throw new NullPointerException("token cannot be null!");
        }
        reset();
        setEmail(email);
        setLtsToken(ltsToken);
        setBrand(brand.getBackendValue());
        // reset already moved to START; moveToState notifies even without a change, so the
        // listener hears START a second time.
        moveToState(State.START);
        final long opId = startBusy();
        // Uses the stored backend brand string, which was just set from the brand argument.
        RenewRequest renewRequest = new RenewRequest(ltsToken, getBrand());
        Observable<TokenResult> renewTokensObservable = renewTokensWithRetry(renewRequest,
            BackOffHelper.Config.DEFAULT.baseInSeconds, BackOffHelper.Config.DEFAULT.maximalRandomPartInMillis);
        // Outside unit tests the renewal runs on the io scheduler; the immediate scheduler then
        // delivers results on the thread that emits them.
        if(!unitTestMode) {
            renewTokensObservable = renewTokensObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.immediate());
        }

        // Kept in the field so reset can cancel the renewal and its back-off retries.
        subscription = renewTokensObservable.subscribe(new Action1<TokenResult>() {
            @Override
            public void call(TokenResult tokenResult) {
                // The phone number comes from the token result, so handleLoginSuccess reports that
                // number to the listener.
                setPhoneNumber(tokenResult.getPhone());
                handleLoginSuccess(tokenResult, opId);
            }
        }, new Action1<Throwable>() {
            @Override
                    public void call(Throwable throwable) {
                RegistrationError error;
                if (throwable instanceof TokenError) {
                    TokenError tokenError = (TokenError) throwable;
                    // Busy is released before the listener sees the error.
                    stopBusy(opId);
                    error = new RegistrationError(RegistrationError.Kind.HTTP,
                            tokenError.getErrorCode(), tokenError,
                    0l, tokenError.getErrorMessage());
                } else {
                    stopBusy(opId);
                    error = new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, throwable, 0l);
                }
                listener.handleRegistrationError(state, error);
                    }
                }
        );
    }

    /**
     * Existing-account flow with a known phone: renews tokens via callback and completes at once
     * if that succeeds. If the token service reports that the messenger user does not exist, it
     * logs into UAS for an HSP URL and registers the phone there, which leads into status polling.
     */
    public void startRegistrationExistingAccount(final String email, Brand brand,
        String ltsToken, final String phoneNumber) {
        if (email == null) {
            throw new IllegalArgumentException("email cannot be null!");
        }
        if (ltsToken == null) {
            throw new IllegalArgumentException("token cannot be null!");
        }
        if (phoneNumber == null) {
            throw new IllegalArgumentException("phone number cannot be null!");
        }
        reset();
        setEmail(email);
        setLtsToken(ltsToken);
        setBrand(brand.getBackendValue());
        // Stored before renewal so the HSP registration branch has a number; a successful renewal
        // overwrites it with the token's phone.
        setPhoneNumber(phoneNumber);
        moveToState(State.START);
        final long opId = startBusy();
        RenewRequest renewRequest = new RenewRequest(ltsToken, getBrand());
        tokenProvider.renewTokens(renewRequest, new TokenProvider.TokenResultCallback() {
            @Override
            public void onSuccess(TokenResult tokenResult) {
                setPhoneNumber(tokenResult.getPhone());
                handleLoginSuccess(tokenResult, opId);
            }

            @Override
            public void onError() {
                stopBusy(opId);
                LOG.warning("Error while getting token");
                RegistrationError error = new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, null, 0l);
                listener.handleRegistrationError(state, error);
            }

            @Override
            public void onError(int httpResponseCode, String reasonString,  boolean permanentError) {
                // Only this permanent reason triggers creating a messenger user; every other
                // failure ends the flow.
                if(TokenProvider.PERMANENT_ERROR_USER_NOT_FOUND.equals(reasonString)) {
                    LOG.fine("Messenger user not found, creating new one...");
                    loginUas(getLtsToken(), Brand.fromBackendValue(getBrand()), new RegistrationCallback<UasLoginResult>() {
                        @Override
                        public void onSuccess(RegistrationResponse<UasLoginResult> response) {
                            // Busy is released first and then re-taken with a new id, so the
                            // listener sees busy turn off and on again, and the registration
                            // callback owns the new id.
                            stopBusy(opId);
                            if (response.getResult().loggedIn) {
                                String hspUrl = response.getResult().hspServiceUri;
                                setHspUrl(hspUrl);
                                moveToState(State.PHONE_NUMBER_NOT_YET_VERIFIED);
                                setProcessId(null);
                                // This local shadows the busyOpId field.
                                long busyOpId = startBusy();
                                backend.registerAccountHsp(hspUrl, phoneNumber, createRegistrationCallback(busyOpId));
                            } else {
                                // UAS answered but did not log in: data is cleared and the flow
                                // stops at CREDENTIALS_WRONG, with busy already released.
                                resetData();
                                moveToState(State.CREDENTIALS_WRONG);
                            }
                        }

                        @Override
                        public void onError(RegistrationError error) {
                            stopBusy(opId);
                            resetData();
                            listener.handleRegistrationError(state, error);
                        }
                    });
                } else {
                    // The error is reported with the state at the time of failure; reset
                    // afterwards clears the data and returns to START.
                    stopBusy(opId);
                    LOG.info("" + reasonString);
                    RegistrationError error = new RegistrationError(RegistrationError.Kind.UNEXPECTED, httpResponseCode, null, 0l);
                    listener.handleRegistrationError(state, error);
                    reset();
                }

            }
        });
    }

    /**
     * Phone-update flow for an existing account: resets, stores token, brand and phone, then runs
     * updateUserPhone on the io scheduler. Errors from UAS login, the update request and status
     * polling are reported to the listener inside updateUserPhone rather than through subscribe.
     */
    public void startUpdatingUserPhone(final String ltsToken, final Brand brand, final String phoneNumber) {
        reset();
        setLtsToken(ltsToken);
        setBrand(brand.getBackendValue());
        setPhoneNumber(phoneNumber);
        final long busyOpId = startBusy();
        subscription = updateUserPhone(ltsToken, brand, busyOpId, phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.immediate())
                .subscribe();
    }

    /**
     * Retries the phone update with a new number using the HSP URL, token and brand kept from the
     * previous attempt. It does not reset; clearing the process id makes polling tied to the old
     * id stop at its next check, and updateUserPhone logs into UAS again.
     */
    public void continueUpdatingUserPhone(final String phoneNumber) {
        if (getHspUrl() == null || getLtsToken() == null || getBrand() == null) {
            throw new IllegalStateException("Data unavailable");
        }
        moveToState(State.PHONE_NUMBER_NOT_YET_VERIFIED);
        setPhoneNumber(phoneNumber);
        setProcessId(null);
        final long busyOpId = startBusy();
        final String ltsToken = getLtsToken();
        // The brand is stored as its backend string and converted back to a Brand for the
        // pipeline.
        final String brand = getBrand();
        subscription = updateUserPhone(ltsToken, Brand.fromBackendValue(brand), busyOpId, phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.immediate())
                .subscribe();
    }

    /**
     * Submits the verification code of a phone update. A new busy id replaces any current owner,
     * so a late stopBusy from the earlier operation is ignored. Stored values are read now on the
     * caller's thread; the state check runs later on subscription.
     */
    public void startVerifyUpdateAccount(String verificationCode) {
        final long busyOpId = startBusy();
        subscription = verifyUpdateAccountHsp(getHspUrl(), getProcessId(), getPhoneNumber(), verificationCode, Brand.fromBackendValue(getBrand()), busyOpId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.immediate())
                .subscribe();
    }

    /**
     * Continues an existing-account registration after a phone entry, using the HSP URL, email and
     * token from the earlier flow; it throws before touching state if any is missing.
     */
    public void continueRegistrationExistingAccount(final String phoneNumber) {
        if ((getHspUrl() == null) || (getEmail() == null) || (getLtsToken() == null)) {
            throw new IllegalStateException("Data unavailable");
        }
        if (phoneNumber == null) {
            throw new IllegalArgumentException("Null params are not allowed");
        }
        moveToState(State.PHONE_NUMBER_NOT_YET_VERIFIED);
        setPhoneNumber(phoneNumber);
        setProcessId(null);
        // The registration callback owns this id through polling.
        long opId = startBusy();
        backend.registerAccountHsp(getHspUrl(), phoneNumber, createRegistrationCallback(opId));
    }

    /**
     * Builds the callback that carries opId from a registration request into backend-code polling.
     * On success it stores the process id, moves to WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND and
     * starts polling with the server's retry-after delay and count 0. On error it releases busy;
     * an HTTP 400 becomes PHONE_NUMBER_INVALID without an error callback, and any other error goes
     * to the listener.
     */
    private RegistrationCallback<RegistrationProvider.RegisterAccountResult> createRegistrationCallback(final long opId) {
        return new RegistrationCallback<RegistrationProvider.RegisterAccountResult>() {
            @Override
            public void onSuccess(RegistrationResponse<RegistrationProvider.RegisterAccountResult> response) {
                final String processId = response.getResult().processId;
                setProcessId(processId);
                moveToState(State.WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND);
                // Polling starts on the callback's thread and sleeps there before each request.
                checkVerificationCodeSentByBackend(processId, response.getRetryAfter(), 0, opId);
            }

            @Override
            public void onError(RegistrationError error) {
                LOG.warning("Error while registration");
                stopBusy(opId);
                if (error.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    moveToState(State.PHONE_NUMBER_INVALID);
                } else {
                    listener.handleRegistrationError(state, error);
                }
            }
        };
    }

    /**
     * Polls until the backend has sent the verification code. Each round sleeps max(retryAfter,
     * 1000) ms, so retryAfter 300 waits 1000 and 2500 waits 2500. It stops silently when the
     * stored process id no longer matches (reset or a newer registration) or after round 20. A
     * NONE status recurses with retryCount + 1 from inside the status callback; any other status
     * goes to handleBackendRegistrationStatus.
     */
    private void checkVerificationCodeSentByBackend(final String processId, long retryAfter, final int retryCount, final long opId) {
        // The if without braces governs the whole try statement, so unit tests skip only the
        // sleep.
        if(!unitTestMode)
        try {
            Thread.sleep(Math.max(retryAfter, MIN_DELAY_BEFORE_GET_STATUS));
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "Interrupted", e);
        }
        // processId is dereferenced here, so it must not be null; a stored id cleared by reset
        // makes equals false and ends the loop.
        if (!processId.equals(getProcessId())) {
            LOG.info("Process ID changed, giving up on waiting for verification code for " + processId);
            stopBusy(opId);
        } else if (retryCount > MAX_RETRIES_GET_STATUS) {
            LOG.info("Giving up on waiting for verification code on " + retryCount + ". retry");
            stopBusy(opId);
        } else {
            // getBrandValidated throws IllegalStateException when the stored brand is missing or
            // unknown; that exception leaves this method on the current thread.
            backend.getStatus(getBrandValidated(), processId, new RegistrationCallback<RegistrationStatus>() {
                @Override
                public void onSuccess(RegistrationResponse<RegistrationStatus> response) {
                    RegistrationStatus status = response.getResult();
                    if (status == RegistrationStatus.NONE) {
                        checkVerificationCodeSentByBackend(processId, retryAfter, retryCount + 1, opId);
                    } else {
                        handleBackendRegistrationStatus(status, opId);
                    }
                }

                @Override
                public void onError(RegistrationError error) {
                    stopBusy(opId);
                    listener.handleRegistrationError(state, error);
                }
            });

        }
    }

    /**
     * Shared by the callback and Rx backend polling. Busy is released before the state change, so
     * listeners see the final state while not busy. Any status other than the three listed clears
     * the process id and returns to PHONE_NUMBER_NOT_YET_VERIFIED, so the phone step can be
     * repeated.
     */
    private void handleBackendRegistrationStatus(RegistrationStatus status, long opId) {
        stopBusy(opId);
        if (status == RegistrationStatus.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED) {
            moveToState(State.VERIFICATION_CODE_SENT_BY_BACKEND);
        } else if (status == RegistrationStatus.PHONE_NUMBER_VERIFICATION_ERROR) {
            moveToState(State.PHONE_NUMBER_VALIDATION_ERROR);
        } else if (status == RegistrationStatus.PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS) {
            moveToState(State.PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS);
        } else {
            LOG.warning("Non-success status received: " + status);
            setProcessId(null);
            moveToState(State.PHONE_NUMBER_NOT_YET_VERIFIED);
        }
    }

    /**
     * Submits the user's code. The state must be one that follows a sent code or a failed
     * verification, and both process id and phone must be stored, otherwise it throws before
     * taking busy. A stored HSP URL selects the HSP verification with the email as username;
     * without one, the direct path sends a password.
     */
    public void verifyPhoneNumberWithCode(String verificationCode, String publicKey) {
        verifyStateIn(State.VERIFICATION_CODE_SENT_BY_BACKEND,
                State.VERIFICATION_CODE_SENT_BY_CLIENT,
                State.VERIFICATION_CODE_ERROR,
                State.VERIFICATION_CODE_WRONG,
                State.PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS,
                State.ACCOUNT_CREATION_FAILED);
        // previous state was either backend or client code
        String processId = getProcessId();
        if (processId == null) {
            throw new IllegalStateException("No process ID");
        }
        String number = getPhoneNumber();
        if (number == null) {
            throw new IllegalStateException("No phone number");
        }
        String hspUrl = getHspUrl();
        // Busy is taken before the backend branch; the verification callback owns this id.
        long busyOpId = startBusy();
        RegistrationCallback<RegistrationProvider.VerificationResult> callback = createVerificationCallback(
                hspUrl, busyOpId);
        if ((hspUrl != null) && (!FAKE_WITH_SILENT)) {
            String username = getEmail();
            if (username == null) {
                throw new IllegalStateException("No username");
            }
            backend.verifyAccountHsp(hspUrl, processId, number, verificationCode, publicKey, username, callback);
        } else {
            // The generated password is stored, so a resubmitted code sends the same password and
            // loginIntoAccount later signs in with it.
            String password = getPassword();
            if (password == null) {
                password = RegistrationProvider.generatePassword();
                setPassword(password);
            }

            backend.verifyAccount(processId, number, verificationCode, publicKey, password, callback);
        }

    }

    /**
     * Builds the callback that moves a code submission into client-side polling. On error it
     * releases busy; an HTTP 400 becomes VERIFICATION_CODE_WRONG and any other error goes to the
     * listener.
     */
    private RegistrationCallback<RegistrationProvider.VerificationResult> createVerificationCallback(
            final String hspUrl, final long busyOpId) {
        return new RegistrationCallback<RegistrationProvider.VerificationResult>() {
            @Override
            public void onSuccess(RegistrationResponse<RegistrationProvider.VerificationResult> response) {
                moveToState(State.VERIFICATION_CODE_SENT_BY_CLIENT);
                // Polling uses the process id from this response; if it differs from the stored
                // one, the first poll round gives up.
                checkVerificationCodeSentByClient(hspUrl, response.getResult().processId, response.getRetryAfter(), 0, busyOpId);
            }

            @Override
            public void onError(RegistrationError error) {
                LOG.warning("Error while register user");
                stopBusy(busyOpId);
                if (error.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    moveToState(State.VERIFICATION_CODE_WRONG);
                } else {
                    listener.handleRegistrationError(state, error);
                }
            }
        };
    }

    /**
     * Polls after a submitted code until verification resolves, with the same sleep rule as
     * backend polling. When the process id changes it releases busy silently; after round 20 it
     * also moves to VERIFICATION_CODE_ERROR. Statuses that still mean waiting recurse with
     * retryCount + 1; others go to handleClientRegistrationStatus.
     */
    private void checkVerificationCodeSentByClient(final String hspUrl, final String processId, long retryAfter,
                                                   final int retryCount, final long busyOpId) {
        // Same braceless if: unit tests skip only the sleep.
        if(!unitTestMode)
        try {
            Thread.sleep(Math.max(retryAfter, MIN_DELAY_BEFORE_GET_STATUS));
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "Interrupted", e);
        }
        if (!processId.equals(getProcessId())) {
            LOG.info("Process ID changed, giving up on checking verification code for " + processId);
            stopBusy(busyOpId);
        } else if (retryCount > MAX_RETRIES_GET_STATUS) {
            LOG.info("Giving up on checking verification code on " + retryCount + ". retry");
            stopBusy(busyOpId);
            moveToState(State.VERIFICATION_CODE_ERROR);
        } else {
            Brand brand = getBrandValidated();
            backend.getStatus(brand, processId, new RegistrationCallback<RegistrationStatus>() {
                @Override
                public void onSuccess(RegistrationResponse<RegistrationStatus> response) {
                    RegistrationStatus status = response.getResult();
                    // && binds tighter than ||: polling continues for CODE_REQUESTED, or for
                    // VERIFICATION_SUCCEEDED without an HSP URL. With an HSP URL stored,
                    // VERIFICATION_SUCCEEDED goes to handleClientRegistrationStatus.
                    if (status == RegistrationStatus.PHONE_NUMBER_VERIFICATION_SUCCEEDED && hspUrl == null || status == RegistrationStatus.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED) {
                        // still waiting for sent code
                        checkVerificationCodeSentByClient(hspUrl, processId, retryAfter, retryCount + 1, busyOpId);
                    } else {
                        handleClientRegistrationStatus(status, busyOpId);
                    }
                }

                // This path releases busy and reports the error to the listener.
                @Override
                public void onError(RegistrationError error) {
                    LOG.warning("Error while getting status");
                    stopBusy(busyOpId);
                    listener.handleRegistrationError(state, error);
                }
            });

        }
    }

    /**
     * Maps a final client-side status to its next step. Login paths keep busy, which
     * handleLoginSuccess or handleLoginFailed later releases; every other case releases it and
     * moves to a wrong-code or error state. Unlisted statuses also clear the process id. A null
     * status throws at the switch.
     */
    void handleClientRegistrationStatus(RegistrationStatus status, long busyOpId) {
        switch (status) {
            case SILENT_ACCOUNT_CREATION_SUCCEEDED:
                // Signs in with phone and stored password and no email, under the fixed default
                // brand.
                loginIntoAccount(null, getPhoneNumber(), getPassword(), Brand.GMX.getBackendValue(), busyOpId);
                break;
            case EXISTING_ACCOUNT_CREATION_SUCCEEDED:
            case PHONE_FOR_EXISTING_CUSTOMER_UPDATED:
                // Existing-account outcomes renew with the stored LTS token instead of using a
                // password.
                loginIntoAccountWithLtsToken(busyOpId);
                break;
            case PHONE_NUMBER_VERIFICATION_SUCCEEDED:
                LOG.info("Number verified, now waiting for account creation...");
                loginIntoAccount(null, getPhoneNumber(), getPassword(), Brand.GMX.getBackendValue(), busyOpId);
                break;
            case PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT:
                stopBusy(busyOpId);
                moveToState(State.VERIFICATION_CODE_WRONG);
                break;
            case PHONE_NUMBER_VERIFICATION_ERROR:
            case FAILED:
                stopBusy(busyOpId);
                moveToState(State.VERIFICATION_CODE_ERROR);
                break;
            default:
                LOG.warning("Unexpected status received while waiting for verifying sent code: " + status);
                stopBusy(busyOpId);
                setProcessId(null);
                moveToState(State.VERIFICATION_CODE_ERROR);
        }
    }

    /**
     * Returns the stored brand as a Brand and throws IllegalStateException for UNKNOWN or NONE,
     * because status requests need a concrete brand.
     */
    private Brand getBrandValidated() {
        Brand brand = Brand.fromBackendValue(getBrand());
        if (brand == Brand.UNKNOWN || brand == Brand.NONE) {
            throw new IllegalStateException("Brand unavailable: " + getBrand());
        }
        return brand;
    }



    /**
     * Login to UAS to get hspServiceUrl.
     * No state is changed here, only results are returned to the given callback.
     * The login runs on a new background thread, and the callback is invoked on that thread.
     */
    public void loginUas(final String ltsToken, final Brand brand, final RegistrationCallback<UasLoginResult> callback) {
        // Failure kind: an IOException maps to NETWORK and any other exception to UNEXPECTED, with
        // 0 as the HTTP code.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    UasLoginResult result = loginUasSynchronous(ltsToken, brand);
                    if (debug) LOG.info("UAS Login successful");
                    callback.onSuccess(new RegistrationResponse<UasLoginResult>(result, 0, 0));
                } catch (Exception e) {
                    if (debug) LOG.log(Level.INFO, "UAS login failed", e);
                    RegistrationError.Kind kind = e instanceof IOException ? RegistrationError.Kind.NETWORK : RegistrationError.Kind.UNEXPECTED;
                    RegistrationError error = new RegistrationError(kind, 0, e, 0);
                    callback.onError(error);
                }
            }
        };
        // In unit test mode the runnable is built but never run, so the callback is not invoked.
        if (!unitTestMode) {
            new Thread(runnable).start();
        }
    }

    /**
     * Requests tokens with credentials; success completes registration, and either error form ends
     * in ACCOUNT_CREATION_FAILED with opId released.
     */
    private void loginIntoAccount(String email, String phone, String password, String brand, final long opId) {
        Credentials credentials = new Credentials(email, phone, password, brand);
        tokenProvider.requestTokens(credentials, new TokenProvider.TokenResultCallback() {
            @Override
            public void onSuccess(TokenResult result) {
                handleLoginSuccess(result, opId);
            }

            @Override
            public void onError() {
                // The parameterless error has no code or reason, so 0 and an empty string satisfy
                // handleLoginFailed's non-null reason.
                handleLoginFailed(opId, 0, "");
            }

            @Override
            public void onError(int httpResponseCode, String reasonString, boolean permanentError) {
                handleLoginFailed(opId, httpResponseCode, reasonString);
            }
        });
    }

    /**
     * Returns if the current state is one of the given states, otherwise throws
     * IllegalStateException listing them. A null state matches none and throws.
     */
    private void verifyStateIn(State... states) {
        for (State s : states) {
            if (state == s) {
                return;
            }
        }
        throw new IllegalStateException("State is " + state + ", but expected one of " + Arrays.toString(states));
    }

    /**
     * Persists the id only on a real change but notifies the listener every time, so listeners can
     * see the same state repeated.
     */
    protected void moveToState(State s) {
        if (state != s) {
            setStateId(s.id);
            state = s;
        }
        listener.handleRegistrationStateChange(s);
    }


    public State getState() {
        return state;
    }

    /**
     * Always makes the new id the owner, replacing any running operation. The listener hears
     * busy=true only on an idle-to-busy transition: from 0, op 5 notifies; from 5, op 6 does not,
     * and a later stopBusy(5) is ignored.
     */
    private synchronized long startBusy() {
        long old = busyOpId;
        boolean isTransition = old == 0;
        long opId = opIdProvider.getAndIncrement();
        busyOpId = opId;
        LOG.info("Now busy in state " + state + " with op " + opId + " (op before: " + old + ")");
        if (isTransition) {
            listener.handleRegistrationBusyStateChange(true);
        }
        return opId;
    }

    /**
     * Only the current owner clears busy. With busyOpId 6, stopBusy(6) clears it and notifies
     * false, while stopBusy(5) only logs.
     */
    private synchronized void stopBusy(long opId) {
        long old = busyOpId;
        if (opId == old) {
            busyOpId = 0;
            LOG.info("Stopping busy in state " + state + " with op " + opId);
            listener.handleRegistrationBusyStateChange(false);
        } else {
            LOG.info("Did not stop busy in state " + state + " with op " + opId + " because current op is " + old);
        }
    }

    /**
     * Reads the field without the monitor used by startBusy/stopBusy.
     */
    public boolean isBusy() {
        return busyOpId != 0;
    }

    public boolean hasHspUrl() {
        return getHspUrl() != null;
    }

    /**
     * The abstract accessors hold all flow data apart from state; each flow reads values back
     * through them rather than keeping its own copies.
     */
    protected abstract void setHspUrl(String hspUrl);

    public abstract String getEmail();

    public abstract String getPhoneNumber();

    /**
     * Read only by initPreviousState to restore the state.
     */
    protected abstract int getStateId();

    protected abstract String getProcessId();

    public abstract String getLtsToken();

    public abstract String getBrand();

    protected abstract String getHspUrl();

    protected abstract String getPassword();

    protected abstract void setPhoneNumber(String phoneNumber);

    protected abstract void setPassword(String password);

    protected abstract void setProcessId(String processId);

    protected abstract void setEmail(String email);

    protected abstract void setLtsToken(String ltsToken);

    /**
     * Called by moveToState only when the state actually changes.
     */
    protected abstract void setStateId(int state);

    protected abstract void setBrand(String brand);

    /**
     * Completes an existing-account registration by renewing tokens with the stored LTS token and
     * brand, taking the phone from the result; any failure ends in ACCOUNT_CREATION_FAILED.
     */
    void loginIntoAccountWithLtsToken(long opId) {
        RenewRequest renewRequest = new RenewRequest(getLtsToken(), getBrand());
        tokenProvider.renewTokens(renewRequest, new TokenProvider.TokenResultCallback() {
            @Override
            public void onSuccess(TokenResult result) {
                setPhoneNumber(result.getPhone());
                handleLoginSuccess(result, opId);
            }

            @Override
            public void onError() {
                handleLoginFailed(opId, 0, "");
            }

            @Override
            public void onError(int httpResponseCode, String reasonString, boolean permanentError) {
                handleLoginFailed(opId, httpResponseCode, reasonString);
            }
        });
    }

    /**
     * Releases busy before the state change, so the listener sees ACCOUNT_CREATION_FAILED while
     * not busy.
     */
    private void handleLoginFailed(long opId, int httpResponseCode, @Nonnull String reasonString) {
        LOG.warning("Http error while getting token: " + httpResponseCode + " " + reasonString);
        stopBusy(opId);
        moveToState(State.ACCOUNT_CREATION_FAILED);
    }

    /**
     * Clears the secrets and process state but keeps phone, email and brand, which are passed to
     * the listener right after. The cleared process id also ends any poll loop still tied to it.
     * Busy is released before completion is reported and DONE follows the completion callback.
     */
    private void handleLoginSuccess(TokenResult result, long opId) {
        setProcessId(null);
        setHspUrl(null);
        setLtsToken(null);
        setPassword(null);
        stopBusy(opId);
        listener.handleRegistrationComplete(result, getPhoneNumber(), getEmail(), getBrand());
        moveToState(State.DONE);
    }

    /**
     * Emits the HSP service URI on successful UAS login; loginUasWithRetry retries and wraps it.
     */
    protected abstract Observable<String> loginUas(String ltsToken, Brand brand);

    protected abstract UasLoginResult loginUasSynchronous(String email, String ltsToken, Brand brand) throws Exception;

    /**
     * Blocking login used by the callback form of loginUas on its background thread.
     */
    protected abstract UasLoginResult loginUasSynchronous(String ltsToken, Brand brand) throws Exception;

    /**
     * Ids, not ordinals, are persisted, so enum order can change freely but an id must not. They
     * are grouped: 0 start, 1x phone and credential steps, 2x code verification, 90 failure, 100
     * done.
     */
    public enum State {
        START(0),
        PHONE_NUMBER_NOT_YET_VERIFIED(10),
        PHONE_NUMBER_INVALID(11),
        @SuppressWarnings({"WeakerAccess", "unused"})
        PHONE_NUMBER_VALIDATION_ERROR(12),
        CREDENTIALS_WRONG(13),
        CREDENTIALS_OK_ENTER_PHONE(14),
        @SuppressWarnings({"WeakerAccess", "unused"})
        PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS(15),
        WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND(20),
        VERIFICATION_CODE_SENT_BY_BACKEND(21),
        VERIFICATION_CODE_SENT_BY_CLIENT(22),
        VERIFICATION_CODE_WRONG(23),
        VERIFICATION_CODE_ERROR(24),
        ACCOUNT_CREATION_FAILED(90),
        @SuppressWarnings("WeakerAccess")
        DONE(100);

        public final int id;

        State(int id) {
            this.id = id;
        }

        /**
         * Linear search over all values; returns null for an unknown id, which initPreviousState
         * turns into START.
         */
        public static State byId(int id) {
            for (State s : State.values()) {
                if (id == s.id) {
                    return s;
                }
            }
            return null;
        }
    }

    public interface Listener {

        void handleRegistrationStateChange(State s);

        void handleRegistrationForExistingAccount(String phoneNumber, Brand brand);

        void handleRegistrationBusyStateChange(boolean busy);

        /**
         * The state argument is the in-memory state at the moment of the report, before any reset
         * that follows.
         */
        void handleRegistrationError(State state, RegistrationError error);


        /**
         * Receives the token result together with the stored phone, email and backend brand
         * string, which handleLoginSuccess keeps for this call.
         */
        void handleRegistrationComplete(TokenResult tokenResult, String phone_number, String email, String brand);
    }

    /**
     * True for any status other than NONE. In getRegistrationStatus, takeUntil stops polling at
     * the first such status and filter drops the rest: NONE, NONE, CODE_REQUESTED emits only
     * CODE_REQUESTED and then completes.
     */
    final Func1<RegistrationStatus, Boolean> backendRepeatCondition = new Func1<RegistrationStatus, Boolean>() {
        @Override
        public Boolean call(RegistrationStatus status) {
            return status != RegistrationStatus.NONE;
        }
    };

    /**
     * False only while the status still means waiting: VERIFICATION_SUCCEEDED or CODE_REQUESTED.
     * Unlike the callback loop, this treats VERIFICATION_SUCCEEDED as waiting whether or not an
     * HSP URL is stored.
     */
    final Func1<RegistrationStatus, Boolean> clientRepeatCondition = new Func1<RegistrationStatus, Boolean>() {
        @Override
        public Boolean call(RegistrationStatus status) {
            return (status != RegistrationStatus.PHONE_NUMBER_VERIFICATION_SUCCEEDED) &&
                    (status != RegistrationStatus.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED);
        }
    };

    /**
     * Wraps UAS login with up to 3 attempts, never retrying a LoginException. On final failure it
     * releases busy and clears data; a LoginException moves to CREDENTIALS_WRONG, while other
     * failures go to the listener. The stream then emits null instead of an error.
     */
    Observable<String> loginUasWithRetry(final String ltsToken, final Brand brand, final long busyOpId) {
        return loginUas(ltsToken, brand)
                .retry(new Func2<Integer, Throwable, Boolean>() {
                    @Override
                    public Boolean call(Integer integer, Throwable throwable) {
                    return !(throwable instanceof LoginException) &&
                            (integer < MAX_GENERAL_RETRIES);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LOG.warning("Error while login into UAS");
                        stopBusy(busyOpId);
                        resetData();
                        if (throwable instanceof LoginException) {
                            moveToState(State.CREDENTIALS_WRONG);
                        } else if (throwable instanceof IOException) {
                            // NETWORK is chosen only when the IOException wraps another
                            // IOException; the reported error carries the cause, not the outer
                            // exception.
                            RegistrationError.Kind kind = throwable.getCause() instanceof IOException ? RegistrationError.Kind.NETWORK : RegistrationError.Kind.UNEXPECTED;
                            RegistrationError error = new RegistrationError(kind, 0, throwable.getCause(), 0);
                            listener.handleRegistrationError(state, error);
                        } else {
                            listener.handleRegistrationError(state, new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, throwable, 0));
                        }
                    }
                })
                .onErrorReturn(new Func1<Throwable, String>() {
                    @Override
                    public String call(Throwable throwable) {
                        return null;
                    }
                });
    }

    /**
     * Pipeline for a phone update: UAS login for the HSP URL, the update request, storing the new
     * process id, then backend-status polling. Each stage handles its own failure and passes null
     * or nothing downstream, so later stages skip without reporting twice.
     */
    Observable<RegistrationStatus> updateUserPhone(final String ltsToken, final Brand brand, final long busyOpId, final String phoneNumber) {
        return loginUasWithRetry(ltsToken, brand, busyOpId)
                .flatMap(new Func1<String, Observable<RegistrationProvider.RegisterAccountResult>>() {
                    @Override
                    public Observable<RegistrationProvider.RegisterAccountResult> call(String hspServiceUri) {
                        final Observable<RegistrationProvider.RegisterAccountResult> result;
                        // A null URI means loginUasWithRetry already reported the failure, so
                        // nothing further is emitted.
                        if (hspServiceUri == null) {
                            result = Observable.empty();
                        } else {
                            if (debug) LOG.info("UAS login successful");
                            setHspUrl(hspServiceUri);
                            moveToState(State.PHONE_NUMBER_NOT_YET_VERIFIED);
                            result = backend.updateAccountHsp(hspServiceUri, phoneNumber);
                        }
                        return result;
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LOG.warning("Error while updating phone: " + throwable.getMessage());
                        stopBusy(busyOpId);
                        resetData();
                        if (throwable instanceof IOException) {
                            RegistrationError.Kind kind = throwable.getCause() instanceof IOException ? RegistrationError.Kind.NETWORK : RegistrationError.Kind.UNEXPECTED;
                            RegistrationError error = new RegistrationError(kind, 0, throwable.getCause(), 0);
                            listener.handleRegistrationError(state, error);
                        } else if (throwable instanceof RegistrationError) {
                            if (((RegistrationError) throwable).getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                moveToState(State.PHONE_NUMBER_INVALID);
                            } else {
                                listener.handleRegistrationError(state, (RegistrationError) throwable);
                            }
                        } else {
                            listener.handleRegistrationError(state, new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, throwable, 0));
                        }
                    }
                })
                .onErrorReturn(new Func1<Throwable, RegistrationProvider.RegisterAccountResult>() {
                    @Override
                    public RegistrationProvider.RegisterAccountResult call(Throwable throwable) {
                        return null;
                    }
                })
                .doOnNext(new Action1<RegistrationProvider.RegisterAccountResult>() {
                    @Override
                    public void call(RegistrationProvider.RegisterAccountResult registerAccountResult) {
                        if (null != registerAccountResult) {
                            setProcessId(registerAccountResult.processId);
                            // Moves to waiting for the backend's code before polling starts, as
                            // the callback flow does.
                            moveToState(State.WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND);
                        }
                    }
                })
                .flatMap(new Func1<RegistrationProvider.RegisterAccountResult, Observable<RegistrationStatus>>() {
                    @Override
                    public Observable<RegistrationStatus> call(RegistrationProvider.RegisterAccountResult registerAccountResult) {
                        // returns empty
                        if (null == registerAccountResult) {
                            return Observable.empty();
                        }
                        // busyOpId is passed along so the status handler releases the same
                        // operation that started the update.
                        return getRegistrationStatus(registerAccountResult.processId, brand, busyOpId, backendRepeatCondition, new Action2<RegistrationStatus, Long>() {
                            @Override
                            public void call(RegistrationStatus registrationStatus, Long busyOpId) {
                                handleBackendRegistrationStatus(registrationStatus, busyOpId);
                            }
                        });
                    }
                });
    }

    /**
     * Polls status in rounds: one getStatus call per round, resubscribed 1000 ms after each
     * completion. Failures are retried within a round, and there is no round cap like
     * MAX_RETRIES_GET_STATUS. Polling ends when repeatCondition matches, when an error outlasts
     * the retries (busy released, listener told, stream emptied), or on unsubscribe by reset. A
     * delivered status is dropped if the stored process id changed, otherwise handed to
     * onNextStatusAction.
     */
    Observable<RegistrationStatus> getRegistrationStatus(final String processId, final Brand brand, final long busyOpId,
                                                         final Func1<RegistrationStatus, Boolean> repeatCondition,
                                                         final Action2<RegistrationStatus, Long> onNextStatusAction) {
        return backend.getStatus(brand, processId)
                .retry(new Func2<Integer, Throwable, Boolean>() {
                    @Override
                    public Boolean call(Integer currentRetry, Throwable throwable) {
                        // RxJava passes 1 on the first failure, so up to three resubscriptions are
                        // allowed and the fourth consecutive failure ends the stream.
                        return currentRetry <= MAX_GENERAL_RETRIES;
                    }
                })
                .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Void> completed) {
                        // The delay runs on RxJava's computation scheduler, so later rounds and
                        // their handlers run there.
                        return completed.delay(MIN_DELAY_BEFORE_GET_STATUS, TimeUnit.MILLISECONDS);
                    }
                })
                .takeUntil(repeatCondition) // stop repeating once the condition returns true
                .filter(repeatCondition) // do not deliver invalid results
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        stopBusy(busyOpId);
                        if (throwable instanceof RegistrationError) {
                            listener.handleRegistrationError(state, (RegistrationError) throwable);
                        } else {
                            listener.handleRegistrationError(state, new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, throwable, 0));
                        }
                    }
                })
                .onErrorResumeNext(Observable.<RegistrationStatus>empty())
                .flatMap(new Func1<RegistrationStatus, Observable<RegistrationStatus>>() {
                    @Override
                    public Observable<RegistrationStatus> call(RegistrationStatus registrationStatus) {
                        // The stored id is read again when each status arrives; after reset clears
                        // it, the status is dropped and busy released.
                        if (!processId.equals(getProcessId())) {
                            LOG.info("Process ID changed, giving up on waiting for verification code for " + processId);
                            stopBusy(busyOpId);
                            return Observable.empty();
                        }
                        return Observable.just(registrationStatus);
                    }
                })
                .doOnNext(new Action1<RegistrationStatus>() {
                    @Override
                    public void call(RegistrationStatus registrationStatus) {
                        onNextStatusAction.call(registrationStatus, busyOpId);
                    }
                });

    }

    /**
     * Verifies update user account and return last registration status.
     *
     * @return registration status or empty if an error occurs
     */
    Observable<RegistrationStatus> verifyUpdateAccountHsp(final String hspServiceUrl, final String processId,
                                                    final String phoneNumber, final String verificationCode,
                                                    final Brand brand, final long busyOpId) {
        // defer moves the state check to subscription time on the io thread, so a wrong state
        // surfaces as an Rx error. doOnError then releases busy and reports it to the listener as
        // UNEXPECTED instead of throwing to the caller.
        return Observable.defer(new Func0<Observable<RegistrationProvider.VerificationResult>>() {
            @Override
            public Observable<RegistrationProvider.VerificationResult> call() {
                verifyStateIn(State.VERIFICATION_CODE_SENT_BY_BACKEND,
                        State.VERIFICATION_CODE_SENT_BY_CLIENT,
                        State.VERIFICATION_CODE_ERROR,
                        State.VERIFICATION_CODE_WRONG,
                        State.PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS,
                        State.ACCOUNT_CREATION_FAILED);
                return backend.verifyUpdateAccountHsp(hspServiceUrl, processId, phoneNumber, verificationCode);
            }
        })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LOG.warning("Error while register user");
                        stopBusy(busyOpId);
                        // Do we need reset data here?
                        if (throwable instanceof RegistrationError) {
                            // Here an HTTP 400 maps to VERIFICATION_CODE_ERROR; any other
                            // RegistrationError is re-wrapped as NETWORK with its status code.
                            if (((RegistrationError) throwable).getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                moveToState(State.VERIFICATION_CODE_ERROR);
                            } else {
                                listener.handleRegistrationError(state, new RegistrationError(RegistrationError.Kind.NETWORK,
                                        ((RegistrationError) throwable).getHttpStatusCode(), throwable, 0));
                            }
                        } else {
                            listener.handleRegistrationError(state, new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, throwable, 0));
                        }
                    }
                })
                .onErrorReturn(new Func1<Throwable, RegistrationProvider.VerificationResult>() {
                    @Override
                    public RegistrationProvider.VerificationResult call(Throwable throwable) {
                        return null;
                    }
                })
                .doOnNext(new Action1<RegistrationProvider.VerificationResult>() {
                    @Override
                    public void call(RegistrationProvider.VerificationResult verificationResult) {
                        if (null != verificationResult) {
                            // Moves to VERIFICATION_CODE_SENT_BY_CLIENT before polling, as the
                            // callback flow does.
                            moveToState(State.VERIFICATION_CODE_SENT_BY_CLIENT);
                        }
                    }
                })
                .flatMap(new Func1<RegistrationProvider.VerificationResult, Observable<RegistrationStatus>>() {
                    @Override
                    public Observable<RegistrationStatus> call(RegistrationProvider.VerificationResult verificationResult) {
                        // returns empty
                        if (null == verificationResult) {
                            return Observable.empty();
                        }
                        // Polls with the stored process id passed in by the caller, stopping at
                        // the first non-waiting status, which handleClientRegistrationStatus
                        // handles while busy is still held.
                        return getRegistrationStatus(processId, brand, busyOpId, clientRepeatCondition, new Action2<RegistrationStatus, Long>() {
                            @Override
                            public void call(RegistrationStatus registrationStatus, Long busyOpId) {
                                handleClientRegistrationStatus(registrationStatus, busyOpId);
                            }
                        });
                    }
                });
    }

    /**
     * Renews tokens, retrying only TokenErrors whose code is neither 0 nor 400, after an
     * exponential back-off delay from BackOffHelper. The code sets no cap on attempts. Any other
     * error passes straight to the subscriber. retryCount lives in the flatMap function created
     * for each subscription, so the count starts at 0 each time.
     */
    Observable<TokenResult> renewTokensWithRetry(final RenewRequest renewRequest, final int baseInSeconds,
                                                 final int maximalRandomPartInMillis) {
        return tokenProvider.renewTokens(renewRequest)
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> errorObservable) {
                        return errorObservable.flatMap(new Func1<Throwable, Observable<?>>() {
                            int retryCount = 0;
                            @Override
                            public Observable<?> call(Throwable throwable) {
                                if (throwable instanceof TokenError) {
                                    TokenError tokenError = (TokenError) throwable;
                                    int errorCode = tokenError.getErrorCode();
                                    if (errorCode != 0 && errorCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                                        LOG.log(Level.WARNING, "Failed to renew tokens, retry attempt: " + retryCount);
                                        // The pre-increment means the first back-off uses attempt
                                        // 1 while the log line above printed 0; for a 503, the
                                        // next retry waits the value for (base, 1, random part)
                                        // ms, then the one for attempt 2.
                                        return Observable.timer(BackOffHelper.getExponentialBackOffValueInMillis(baseInSeconds,
                                                ++retryCount, maximalRandomPartInMillis), TimeUnit.MILLISECONDS);
                                    }
                                }
                                return Observable.error(throwable);
                            }
                        });
                    }
                });
    }
}
