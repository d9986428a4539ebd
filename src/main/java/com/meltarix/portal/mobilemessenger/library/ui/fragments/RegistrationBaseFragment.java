/*
 * Shared base for the registration screens. It sets up the toolbar and progress indicator, and
 * listens on the default EventBus only between onResume and onPause. While listening, it turns
 * registration state, error and busy events into Snackbar messages, analytics events and calls to
 * the subclass hook onRegistrationError. Subclasses start or continue registration through
 * proceedRegistration, which checks connectivity, deletes the stored key pair and then picks one
 * RegistrationManager start method. Injection in onCreate must come before onResume, because
 * onResume reads registrationManager.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationBusyChangeEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationErrorEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationStateChangeEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.EnumMap;

import javax.inject.Inject;

import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError.Kind.CONVERSION;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError.Kind.NETWORK;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError.Kind.UNEXPECTED;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.ACCOUNT_CREATION_FAILED;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.PHONE_NUMBER_INVALID;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.PHONE_NUMBER_NOT_YET_VERIFIED;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.PHONE_NUMBER_VALIDATION_ERROR;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.VERIFICATION_CODE_ERROR;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.VERIFICATION_CODE_SENT_BY_BACKEND;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.VERIFICATION_CODE_SENT_BY_CLIENT;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.VERIFICATION_CODE_WRONG;
import static com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.State.WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND;

/*
 Abstract base class for all registration fragments.
 It handles the registration state and error changes.
 */
public abstract class RegistrationBaseFragment extends Fragment {
    protected static final String TAG = "Registration";

    /**
     * Holds only the five states that have their own error string. Any other state gives null
     * here, and getErrorMessageIdFor turns that null into 0.
     */
    private static final EnumMap<State, Integer> STATE_TO_ERROR_ID = new EnumMap<>(State.class);

    static {
        STATE_TO_ERROR_ID.put(PHONE_NUMBER_INVALID, R.string.registration_errorPhoneNumberInvalid);
        STATE_TO_ERROR_ID.put(PHONE_NUMBER_VALIDATION_ERROR, R.string.registration_errorPhoneNumberFailed);
        STATE_TO_ERROR_ID.put(VERIFICATION_CODE_WRONG, R.string.registration_errorVerificationCodeWrong);
        STATE_TO_ERROR_ID.put(VERIFICATION_CODE_ERROR, R.string.registration_errorVerificationCodeFailed);
        STATE_TO_ERROR_ID.put(ACCOUNT_CREATION_FAILED, R.string.registration_errorAccountCreationFailed);
    }

    /**
     * Both injected fields stay null until the library component injects them in onCreate.
     */
    @Inject protected RegistrationManager registrationManager;
    @Inject protected PrivatePublicKeyEncryption privatePublicKeyEncryption;

    protected Toolbar toolbar;
    protected TextView toolbarTextView;
    protected ImageButton toolbarUpButton;
    /**
     * Set in onViewCreated; findViewById leaves it null if the layout has no view with this id.
     */
    protected LinearLayout registrationInputLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to happen before onResume, which calls registrationManager.isBusy().
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureToolbar(view);
        registrationInputLayout = (LinearLayout) view.findViewById(R.id.registration_input_layout);
    }

    protected void configureToolbar(View rootView) {
        // The casts below need the host activity to be an AppCompatActivity, otherwise they throw
        // ClassCastException. The toolbar becomes the support action bar with its built-in title
        // hidden.
        toolbar = (Toolbar) rootView.findViewById(R.id.registration_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTextView = (TextView) rootView.findViewById(R.id.registration_toolbar_text);
        // Looked up inside the toolbar rather than the root view; null if the toolbar holds no
        // view with this id.
        toolbarUpButton = (ImageButton) toolbar.findViewById(R.id.home);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Busy changes sent while paused were not received, so the indicator is synced from the
        // manager before listening again.
        viewProgress(registrationManager.isBusy());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so no events reach the fragment
        // while it is paused.
        EventBus.getDefault().unregister(this);
    }

    /*
       Display a message to the current user.
     */
    /* package */ void showUserAlert(int msgId) { 
        FragmentActivity activity = getActivity(); 
        // With no activity or no view there is nowhere to anchor a Snackbar, so the message is
        // only logged at info level.
        if (activity == null || getView() == null) {
            Log.i(TAG, "No UI to display user message: " + getString(msgId)); 
            return;
        }

        Snackbar snack = Snackbar.make(getView(), getResources().getString(msgId), Snackbar.LENGTH_LONG);
        Utils.showCustomSnackbar(snack, getActivity());
    }

    /*
       Default error handling.
       Return true if the error is handled (for example an error message is shown), else false.
     */
    protected boolean checkHandleGeneralError(final RegistrationErrorEvent event) {
        // CONVERSION and UNEXPECTED both show the backend message and NETWORK shows the network
        // message. Any other kind returns false and leaves the error to the caller. This path
        // never calls onRegistrationError.
        if (event.error.getKind() == CONVERSION || event.error.getKind() == UNEXPECTED) {
            showUserAlert(R.string.error_backend);
        } else if (event.error.getKind() == NETWORK) {
            showUserAlert(R.string.error_network);
        } else {
            return false;
        }

        return true;
    }

    /*
       Default code to handle unexpected errors.
     */
    protected void handleUnexpectedError(final RegistrationErrorEvent event) {
        showUserAlert(R.string.registration_errorUnexpected);
        // log error
        String msg = "Error in state " + event.state + ": " + event.error;
        // The cause's stack trace is logged only when a cause exists.
        if (event.error.getCause() != null) {
            Log.e(TAG, msg, event.error.getCause());
        } else {
            Log.e(TAG, msg);
        }
    }

    //----------------- registration state handling ---------------

    /*
       Lookup the error message ID based on the given subclass state.
       Return zero if an unknown state is given.
     */
    protected int getErrorMessageIdFor(final State state) {
        // For example, VERIFICATION_CODE_WRONG gives registration_errorVerificationCodeWrong,
        // while PHONE_NUMBER_NOT_YET_VERIFIED is not in the map and gives 0.
        Integer msgId = STATE_TO_ERROR_ID.get(state);
        return msgId != null ? msgId : 0;
    }

    /*
       React onto the given state by displaying a message to the user and call onRegistrationError if necessary.
       Return true if this base fragment has handled it, false otherwise.
     */
    protected boolean checkHandleState(final State state) {
        // check base class messages
        int errorMessageId = getErrorMessageIdFor(state);
        // A mapped state shows its message, notifies the subclass and returns true.
        // PHONE_NUMBER_NOT_YET_VERIFIED notifies the subclass without a message and still returns
        // false. Every other state does nothing and returns false.
        if (errorMessageId != 0) {
            showUserAlert(errorMessageId);
            onRegistrationError(state);
            return true;
        }
        // check registration related
        else if (state == PHONE_NUMBER_NOT_YET_VERIFIED) {
            onRegistrationError(state);
        }
        return false;
    }

    /*
      Start or continue the registration process.
      Do network connectivity check.
      Return true if registration has started, else false.
    */
    protected boolean proceedRegistration(String msisdn, UserToken cloudActivationToken, int status, boolean activationFlow) {
        // When offline, the offline alert is shown and false is returned before the key pair is
        // touched.
        if (!isOnline()) {
            return false;
        }

        // Runs before every branch, including the default branch that later returns false.
        privatePublicKeyEncryption.deletePrivatePublicKeyPair();

        // The activation flow wins over any token: the token and status are ignored when
        // activationFlow is true.
        if (activationFlow) {
            registrationManager.continueRegistrationExistingAccount(msisdn);
        } else if (cloudActivationToken != null) {
            // Only TOKEN_USER_DISABLED (update the phone of the token's account) and
            // TOKEN_USER_NOT_FOUND (register an existing account by the token's email) are accepted.
            switch (status) {
                case LibRegistrationActivity.TOKEN_USER_DISABLED:
                    registrationManager.startUpdatingUserPhone(cloudActivationToken.getLetsToken(), Utils
                            .fromSharedLibsBrand(cloudActivationToken.getBrand()), msisdn);
                    break;
                case LibRegistrationActivity.TOKEN_USER_NOT_FOUND:
                    registrationManager.startRegistrationExistingAccount(cloudActivationToken.getEmail(), Utils
                            .fromSharedLibsBrand(cloudActivationToken.getBrand()), cloudActivationToken
                            .getLetsToken(), msisdn);
                    break;
                // Any other status, for example 0 if that is neither constant, shows a short
                // general error and returns false.
                default:
                    showGeneralError();
                    return false;
            }
        } else {
            // With no token and no activation flow, plain registration uses only the phone number.
            registrationManager.startRegistration(msisdn);
        }

        // True only means the request went to the manager. Success or failure arrives later as
        // state and error events.
        return true;
    }

    private boolean isOnline() {
        // A false result from Utils.isOnlineOrConnected shows the offline alert, and the method
        // then returns false.
        if (!Utils.isOnlineOrConnected(getActivity())) {
            showUserAlert(R.string.registration_errorOffline);
            return false;
        }
        return true;
    }

    public void onEventMainThread(RegistrationStateChangeEvent event) {
        // Base handling runs first and its result is ignored, so mapped states still get the
        // analytics below. For example, VERIFICATION_CODE_WRONG shows its message, calls
        // onRegistrationError and then tracks "failedatt".
        checkHandleState(event.state);
        if (event.state == PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS) {
            AnalyticsTrackerInstance.trackEvent("event", "verification", "type", "toomany");
            // This state is not in the error map, so checkHandleState does nothing for it. The
            // user sees a one-button dialog instead, built with an empty bundle and a null last
            // argument.
            AlertDialogFragment errorDialog = AlertDialogFragment.newInstanceWithOneButton(
                    R.string.registration_errorVerificationCodeSendingLimitReachedTitle,
                    R.string.registration_errorVerificationCodeSendingLimitReachedMessage,
                    Bundle.EMPTY,
                    null);
            errorDialog.show(getFragmentManager(), AlertDialogFragment.TAG);
        } else if (event.state == State.VERIFICATION_CODE_WRONG) {
            AnalyticsTrackerInstance.trackEvent("event", "verification", "type", "failedatt");
        } else if (event.state == State.VERIFICATION_CODE_ERROR) {
            AnalyticsTrackerInstance.trackEvent("event", "verification", "type", "failed");
        }
    }

    public void onEventMainThread(final RegistrationErrorEvent event) {
        // The checks run in order: general error kinds first, then verification-code states, then
        // PHONE_NUMBER_NOT_YET_VERIFIED, then the fallback. Only the first check returns without
        // calling onRegistrationError.
        if (checkHandleGeneralError(event)) {
            return;
        }

        if (event.state == WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND
                || event.state == VERIFICATION_CODE_SENT_BY_CLIENT
                || event.state == VERIFICATION_CODE_SENT_BY_BACKEND) {
            showUserAlert(R.string.registration_errorVerificationCodeFailed);
            // Tracks the error kind's enum name and the HTTP status code as a decimal string.
            AnalyticsTrackerInstance.trackEvent("event", "verificationerror",
                    "type", event.error.getKind().name(),
                    "errcode", Integer.toString(event.error.getHttpStatusCode()));
            onRegistrationError(event.state);
            return;
        }

        if (event.state == PHONE_NUMBER_NOT_YET_VERIFIED) {
            showUserAlert(R.string.registration_errorPhoneNumberFailed);
            onRegistrationError(event.state);
            return;
        }

        // Fallback for any other state: shows the unexpected-error message, logs the state and
        // error, then notifies the subclass.
        handleUnexpectedError(event);
        onRegistrationError(event.state);
    }

    /**
     * Called from checkHandleState and from every RegistrationErrorEvent path except the
     * general-kind one.
     */
    public abstract void onRegistrationError(final State state);

    /**
     * On Busy Flag change
     */
    public void onEventMainThread(RegistrationBusyChangeEvent event) {
        // greenrobot EventBus calls methods named onEventMainThread on the main thread, so the
        // view can be changed here directly.
        viewProgress(event.busy);
    }

    /**
     * View the progress frame
     *
     * @param busy Receives the visibility state by looking at the busy state
     */
    private void viewProgress(boolean busy) {
        View progress = null;
        // Does nothing if the view is gone or the layout has no R.id.progress view. Busy maps to
        // VISIBLE and idle maps to GONE.
        if (getView() != null) {
            progress = getView().findViewById(R.id.progress);
        }
        if (progress != null) {
            progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    private void showGeneralError() {
        View view = getView();
        // Unlike showUserAlert, a missing view means nothing is logged. This Snackbar uses the
        // short duration and getContext().
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, R.string.error_general, Snackbar.LENGTH_SHORT);
            Utils.showCustomSnackbar(snackbar, getContext());
        }
    }
}
