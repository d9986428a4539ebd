/*
 * Shows a welcome screen that checks each user token supplied by the host against the registration
 * backend, one token at a time, and then offers registration or a phone number update.
 * startCheckingUserTokens filters the tokens, resets the result map and checks index 0. Each HTTP
 * 400 error event records a status for currentUserIndex and calls checkNextUserRegistration, which
 * starts the next check, so only one server check is in flight at a time. After the last token the
 * register button returns, and a disabled account opens the update-number activity once per saved
 * fragment state. Any other error stops the chain and shows a retry view that restarts the whole
 * check.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;
import android.view.View;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationCompleteEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationErrorEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationStateChangeEvent;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class WelcomeFragmentWithTokens extends WelcomeFragmentSimple {
    static final String ARG_LOGOUT = "arg_logout";       // fragment argument key
    static final String B_UPDATE_SHOWN = "updateIsShown"; // instance state saving key

    private static final String LOG_TAG = "WelcomeFragment";

    // per-token check results
    private static final int RESULT_STATUS_DISABLED = 10;
    /**
     * Together with the disabled code, these are the values stored per token index in
     * userTokensCheckResult and forwarded as an int array by startRegistration. A token with no
     * stored entry reads back as 0 from SparseIntArray.get, so 0 means no failure was recorded for
     * it.
     */
    private static final int RESULT_STATUS_NOT_FOUND = 11;
    private static final int RESULT_STATUS_TOKEN_INVALID = 12;

    @Inject
    @RegistrationActivity
    Class<? extends AppCompatActivity> registrationActivityClass;
    @Inject
    HostApi hostApi;
    @Inject
    RegistrationManager registrationManager;
    @Inject
    EventBus eventBus;
    @Inject
    BrainTracker brainTracker;
    @Inject
    TrackingInfo trackingInfo;

    /**
     * Tokens left after brand filtering; their positions are the keys of userTokensCheckResult and
     * the values walked by currentUserIndex.
     */
    private UserToken[] userTokens;
    /**
     * Maps a token index to a RESULT_STATUS code; only tokens whose check produced a 400 error get
     * an entry, and a new map is created on each check run.
     */
    private SparseIntArray userTokensCheckResult;
    /**
     * Index of the token whose check is pending; error events record their result under this
     * index, so it must only advance through checkNextUserRegistration.
     */
    private int currentUserIndex;
    /**
     * Set when the update-number activity is launched and carried across recreation under
     * B_UPDATE_SHOWN, so a disabled account opens that screen only once.
     */
    private boolean isUpdateAlreadyShown;


    /**
     * Stores the logout flag as a fragment argument so it survives recreation; onCreate consumes
     * it.
     */
    public static WelcomeFragmentWithTokens newInstance(final boolean performLogout) {

        WelcomeFragmentWithTokens baseWelcomeFragment = new WelcomeFragmentWithTokens();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_LOGOUT, performLogout);
        baseWelcomeFragment.setArguments(args);
        return baseWelcomeFragment;
    }

    /**
     * Starts checking the user tokens provided by the host.
     */
    @Override
    public void initialize() {

        startCheckingUserTokens();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Injection has to happen first, because everything below and the bus registration in
        // onResume use the injected fields.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        Bundle args = getArguments();
        if (args.getBoolean(ARG_LOGOUT)) {
            performLogout();
            // Clearing the flag in the same arguments Bundle means a recreated fragment does not
            // delete the local data a second time.
            args.putBoolean(ARG_LOGOUT, false);
        }

        if (savedInstanceState != null) {
            isUpdateAlreadyShown = savedInstanceState.getBoolean(B_UPDATE_SHOWN, false);
        }
    }

    @Override
    public void onClick(final View v) {

        int viewId = v.getId();
        // The register button starts registration; the retry button on the error view reruns the
        // token checks from the first token.
        if (viewId == R.id.messenger_module_register) {
            startRegistration();
        } else if (viewId == R.id.shall_no_pass_try_again) {
            startCheckingUserTokens();
        }
    }

    @Override
    protected boolean isMockActionbar() {

        return false;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Events are delivered only while the fragment is registered, that is between onResume and
        // onPause, so a check result arriving while paused does not reach these handlers.
        eventBus.register(this);
    }

    @Override
    public void onPause() {

        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean(B_UPDATE_SHOWN, isUpdateAlreadyShown);
    }

    public void onEventMainThread(RegistrationStateChangeEvent event) {

        // Only the DONE state is acted on; tracking info is filled before the hashed id request
        // and the login event, and completion is posted through EventBus.getDefault() rather than
        // the injected eventBus.
        if (event.state == RegistrationManager.State.DONE) {
            populateTrackingInfo();
            brainTracker.threadRequestHashedUserId();
            AnalyticsTrackerInstance.trackEvent("event", "login");
            EventBus.getDefault().post(new RegistrationCompleteEvent());
        }
    }

    public void onEventMainThread(RegistrationErrorEvent event) {

        RegistrationError registrationError = event.error;
        // Only an HTTP 400 is treated as a verdict on the current token: its cause message is
        // mapped to a status and the chain continues. Any other error stops the chain.
        if (registrationError.getKind() == RegistrationError.Kind.HTTP
                && registrationError.getHttpStatusCode() == 400) {
            // account check failed, interpret result
            final int USER_DISABLED = 0;
            final int USER_NOT_FOUND = 1;
            final int TOKEN_INVALID = 2;
            final int UNKNOWN = -1;
            int errorType;
            String errorCauseMessage = registrationError.getErrorCauseMessage();
            // A switch on a String throws NullPointerException when the value is null.
            switch (errorCauseMessage) {
            case TokenProvider.PERMANENT_ERROR_USER_DISABLED:
                errorType = USER_DISABLED;
                break;
            case TokenProvider.PERMANENT_ERROR_USER_NOT_FOUND:
                errorType = USER_NOT_FOUND;
                break;
            case TokenProvider.PERMANENT_ERROR_TOKEN_INVALID:
                errorType = TOKEN_INVALID;
                break;
            default:
                errorType = UNKNOWN;
                break;
            }

            switch (errorType) {
            case USER_DISABLED:
                // account disabled --> allow number change
                LogUtils.d(LOG_TAG,
                        "Account for email " + userTokens[currentUserIndex].getEmail() + " is disabled.");
                userTokensCheckResult.put(currentUserIndex, RESULT_STATUS_DISABLED);
                break;
            case USER_NOT_FOUND:
                // user not found
                LogUtils.d(LOG_TAG,
                        "Account for email " + userTokens[currentUserIndex].getEmail() + " doesn't exist.");
                userTokensCheckResult.put(currentUserIndex, RESULT_STATUS_NOT_FOUND);
                break;
            case TOKEN_INVALID:
                // invalid token
                LogUtils.d(LOG_TAG,
                        "Token is not valid for email " + userTokens[currentUserIndex].getEmail());
                userTokensCheckResult.put(currentUserIndex, RESULT_STATUS_TOKEN_INVALID);
                break;
            case UNKNOWN:
            default:
                LogUtils.w(LOG_TAG, "Unexpected permanent error for email "
                        + userTokens[currentUserIndex].getEmail()
                        + registrationError.getErrorCauseMessage());
                // An unrecognised cause message is recorded like an invalid token, so the token
                // still gets a non-zero status.
                userTokensCheckResult.put(currentUserIndex, RESULT_STATUS_TOKEN_INVALID);
            }
            // This is the only call that moves the chain on to the next token.
            checkNextUserRegistration();
        } else {
            LogUtils.w(LOG_TAG, "Unexpected error while checking user tokens: "
                    + registrationError.getCause().getLocalizedMessage());
            showGeneralError();
            // Hides the welcome content and shows the network error text with the retry button.
            updateNoPassViews(false, true);
            AnalyticsTrackerInstance.trackException(registrationError.getCause());
        }
    }

    private void startCheckingUserTokens() {

        // Tokens are read again from the host on every run, so a retry picks up changed
        // credentials.
        userTokens = cleanUserTokens(hostApi.getCredentials().getUserTokens());
        final boolean hasTokens = userTokens != null && userTokens.length > 0;
        // With no tokens, the no-accounts view is shown and nothing else runs; currentUserIndex
        // and the result map keep their old values.
        updateNoPassViews(hasTokens, false);
        if (hasTokens) {
            userTokensCheckResult = new SparseIntArray(userTokens.length);
            // Hides the register button and shows progress until the last token has been checked.
            updateCheckAccountViews(false);
            currentUserIndex = 0;
            checkUserRegistration(currentUserIndex);
        }
    }

    /**
     * Cleans user tokens by keeping only the ones with a supported brand.
     *
     * @param userTokens The tokens to be cleaned.
     * @return a cleaned array of tokens.
     */
    private static UserToken[] cleanUserTokens(UserToken[] userTokens) {

        // Keeps only tokens whose brand is one of four accepted values, in their original order.
        // For example, brands [1, 3, 6] keep the first and third tokens. A null or empty input is
        // returned unchanged, so the result can be null.
        UserToken[] cleanedTokens = null;
        if (userTokens != null && userTokens.length != 0) {
            List<UserToken> updatedList = new ArrayList<>(userTokens.length);
            for (int i = 0; i < userTokens.length; i++) {
                final int brand = userTokens[i].getBrand();
                if (brand == 0 || brand == 6 || brand == 5 || brand == 1) {
                    updatedList.add(userTokens[i]);
                }
            }
            cleanedTokens = updatedList.toArray(new UserToken[updatedList.size()]);
        } else {
            cleanedTokens = userTokens;
        }
        return cleanedTokens;
    }

    private void checkUserRegistration(final int currentIndex) {

        // Nothing is returned here; the chain continues only when the RegistrationErrorEvent
        // handler calls checkNextUserRegistration.
        final UserToken currentUserToken = userTokens[currentIndex];
        LogUtils.d(LOG_TAG, "Checking account for: " + currentUserToken.getEmail());
        registrationManager.checkRegistrationExistingAccount(currentUserToken.getEmail(),
                Utils.fromSharedLibsBrand(currentUserToken.getBrand()),
                currentUserToken.getLetsToken());
    }

    private void updateNoPassViews(final boolean isUserTokensExist, final boolean isNetworkError) {

        // true shows the welcome group and hides the no-pass group, false does the reverse. The
        // closing branch then sets the retry button on its own: shown only for a network error,
        // hidden otherwise, replacing the value set just above.
        mainWelcomeIcon.setVisibility(isUserTokensExist ? View.VISIBLE : View.GONE);
        mainWelcomeHeader.setVisibility(isUserTokensExist ? View.VISIBLE : View.GONE);
        mainWelcomeText.setVisibility(isUserTokensExist ? View.VISIBLE : View.GONE);
        mainWelcomeTosText.setVisibility(isUserTokensExist ? View.VISIBLE : View.GONE);
        buttonRegister.setVisibility(isUserTokensExist ? View.VISIBLE : View.GONE);
        shallNoPassIcon.setVisibility(isUserTokensExist ? View.GONE : View.VISIBLE);
        shallNoPassTextView.setVisibility(isUserTokensExist ? View.GONE : View.VISIBLE);
        shallNoPassButton.setVisibility(isUserTokensExist ? View.GONE : View.VISIBLE);
        if (isNetworkError) {
            shallNoPassTextView.setText(R.string.error_network);
            shallNoPassButton.setVisibility(View.VISIBLE);
        } else {
            shallNoPassTextView.setText(R.string.no_accounts_found);
            shallNoPassButton.setVisibility(View.GONE);
        }
    }

    private void updateCheckAccountViews(final boolean isAccountChecked) {

        // false shows the progress bar and checking text in place of the register button and terms
        // text; true reverses this.
        buttonRegister.setVisibility(isAccountChecked ? View.VISIBLE : View.GONE);
        mainWelcomeTosText.setVisibility(isAccountChecked ? View.VISIBLE : View.GONE);
        progressBarChecking.setVisibility(isAccountChecked ? View.GONE : View.VISIBLE);
        textViewCheckingText.setVisibility(isAccountChecked ? View.GONE : View.VISIBLE);
    }

    private void checkNextUserRegistration() {

        currentUserIndex++;
        // Example with three tokens: after index 2 reports, the index becomes 3, which equals the
        // length, so the progress views give way to the register button.
        if (currentUserIndex >= userTokens.length) {
            updateCheckAccountViews(true);
            // check if any account disabled; if so, request an update with the first one
            int index = userTokensCheckResult.indexOfValue(RESULT_STATUS_DISABLED);
            if (index >= 0 && !isUpdateAlreadyShown) {
                startUpdateNumberRegistration(userTokens[index]);
            }
        } else {
            checkUserRegistration(currentUserIndex);
        }
    }

    private void populateTrackingInfo() {

        // The country code is upper-cased, and the sign-up date is the moment registration reached
        // DONE.
        trackingInfo.setCountryCode(ContactUtilities.getLocale(getContext(), null).toUpperCase());
        trackingInfo.setLocale(getResources().getConfiguration().locale);
        trackingInfo.setSignUpDate(new Date());
    }

    private void startUpdateNumberRegistration(final UserToken currentUserToken) {

        // The flag is set before launching, so onSaveInstanceState stores it if the fragment is
        // recreated while the other activity is open.
        isUpdateAlreadyShown = true;
        Intent intent = new Intent(getContext(), registrationActivityClass);
        intent.putExtra(LibRegistrationActivity.B_UPDATE_PHONE, true);
        // Only the one disabled token is passed, wrapped in a one-element array under the key
        // startRegistration uses for the full list.
        intent.putExtra(LibRegistrationActivity.B_USER_TOKEN, new UserToken[] {currentUserToken});
        startActivity(intent);
    }

    private void startRegistration() {

        if (userTokens != null && userTokens.length != 0 || getView() == null) {
            Intent intent = new Intent(getActivity(), registrationActivityClass);
            intent.putExtra(LibRegistrationActivity.B_USER_TOKEN, userTokens);
            // Builds one status per token in token order. Tokens without an entry read as 0, so
            // results [0, 10] mean no failure was recorded for the first token and the second is
            // disabled.
            int[] results = new int[userTokens.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = userTokensCheckResult.get(i);
            }
            intent.putExtra(LibRegistrationActivity.B_USER_TOKEN_STATUS, results);
            startActivity(intent);
        } else {
            showGeneralError();
        }
    }

    /**
     * Deletes all locally stored messenger data.
     */
    private void performLogout() {

        LibComponent libComponent = MessengerModule.INSTANCE.getLibComponent();
        // Takes each local store from the library component and passes them all to a single
        // deleteAllData call.
        ServerCommunication.deleteAllData(libComponent.localFileHelper(), libComponent.getDatabaseConnection(),
                libComponent.getMessengerSettings(), libComponent.getPrivatePublicKeyEncryption(),
                libComponent.getTrackingInfo(), libComponent.getBatchTrackingHelper());
    }
}
