/*
 * Drives phone-number registration as a stack of fragments that react to registration state
 * changes posted on an EventBus. onCreate picks one of three paths: an update-phone flow, an early
 * finish when registration is already complete, or a fresh start; it resets the
 * RegistrationManager before either flow starts. While resumed, the activity receives state events
 * and swaps in the verification-code, phone, account or explanation fragment, pushing each onto
 * the back stack. Two flags, update-phone and done, survive recreation through saved instance
 * state and decide whether back and completion finish with RESULT_OK or RESULT_CANCELED.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.contacts.LocaleUserCountryDetector;
import com.meltarix.portal.mobilemessenger.gateway.contacts.UserCountryDetector;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationAccountFoundForPhoneNumberEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationStateChangeEvent;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationAccountFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationAppExplanationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationPhoneFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class LibRegistrationActivity extends AppCompatActivity {

    /**
     * Filled by LibComponent.inject in onCreate; when the DONE state arrives it is used to start
     * fetching the hashed user id.
     */
    @Inject
    BrainTracker brainTracker;

    /**
     * Shared registration state; it is reset before either flow starts and later queried for the
     * phone number, email, token, brand and state.
     */
    @Inject
    RegistrationManager registrationManager;

    /**
     * Supplies the configured and has-phone checks and the stored credentials used to build a
     * fallback UserToken for the update-phone flow.
     */
    @Inject
    MessengerSettings messengerSettings;

    /**
     * Kept for the event handlers, which run after onCreate and need to read and replace the
     * container fragment.
     */
    private FragmentManager fm;
    /**
     * True when the caller asked to change an existing phone number; after recreation the saved
     * state is read instead of the intent.
     */
    private boolean isUpdatePhoneFlow;
    /**
     * Set when the DONE state arrives; from then on back finishes with RESULT_OK instead of
     * popping fragments.
     */
    private boolean isDone;

    public static final String B_UPDATE_PHONE = "bUpdatePhone";
    /**
     * Used only as a saved-state key and never as an intent extra.
     */
    private static final String B_DONE = "bDone";
    public static final String B_USER_TOKEN = "bUserToken";
    public static final String B_USER_TOKEN_STATUS = "bUserTokenStatus";


    /**
     * Token status codes handed to the fragments; TOKEN_USER_NOT_FOUND is also the default status
     * when the current fragment is not the phone fragment.
     */
    public static final int TOKEN_USER_DISABLED = 10;

    public static final int TOKEN_USER_NOT_FOUND = 11;

    public static final int TOKEN_INVALID = 12;

    protected static final String TAG = "Registration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        Bundle bundle = getIntent().getExtras();
        // Missing extras yield empty arrays, so the code below only checks lengths and never
        // nulls.
        UserToken[] userTokens = bundle != null ? extractUserTokens(bundle, B_USER_TOKEN) : new UserToken[0];
        int[] tokenStatusList = bundle != null ? bundle.getIntArray(B_USER_TOKEN_STATUS) : new int[0];
        // getIntArray returns null when the key is absent even though a bundle exists, so the
        // value is normalized to an empty array here as well.
        if (tokenStatusList == null) {
            tokenStatusList = new int[0];
        }

        //if this instance has been recreated we restore this value from the saved instance state
        //otherwise we know that it must be the first start with the given extras
        isUpdatePhoneFlow = savedInstanceState != null
                ? savedInstanceState.getBoolean(B_UPDATE_PHONE, false)
                : bundle != null && bundle.getBoolean(B_UPDATE_PHONE, false);

        // Only saved state can carry the done flag; a fresh launch always starts as not done.
        isDone = savedInstanceState != null && savedInstanceState.getBoolean(B_DONE, false);

        LibComponent libComponent = MessengerModule.INSTANCE.getLibComponent();
        // Injection must come before any use of registrationManager or messengerSettings below.
        libComponent.inject(this);

        fm = getSupportFragmentManager();

        FragmentManager fm = getSupportFragmentManager();
        // A non-null fragment means recreation restored the flow, so nothing is reset or added.
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            // The update path needs credentials from either the stored settings or at least one
            // passed token. For example, with the update flag set, no tokens and unconfigured
            // settings, control falls through to the else branch.
            if (isUpdatePhoneFlow && (messengerSettings.isConfigured() || userTokens.length > 0)) {
                LogUtils.d(TAG, "User need to update phone number");

                registrationManager.reset();

                // Uses the first passed token if there is one; otherwise it builds a token from
                // the stored email, refresh token and mapped brand.
                fragment = RegistrationPhoneFragment.startUpdatePhoneNumber(userTokens.length > 0 ? userTokens[0] : new UserToken(messengerSettings.getEmail(),
                                messengerSettings.getRefreshToken(), Utils.getSharedLibsBrand(messengerSettings.getBrand())));
                fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();

            } else {
                // All three conditions must hold to refuse a restart; the refusal is reported as a
                // tracked exception and the activity closes without an explicit result.
                if (registrationManager.getState() == RegistrationManager.State.DONE && messengerSettings.isConfigured() && messengerSettings.hasPhoneNumber()) {
                    String message = "Registration already done - won't start over";
                    LogUtils.e(TAG, message);
                    AnalyticsTrackerInstance.trackException(new Exception(message));
                    finish();
                } else {
                    registrationManager.reset();

                    // A fresh start hands all passed tokens and their statuses to the phone
                    // fragment.
                    fragment = RegistrationPhoneFragment.startRegistration(userTokens, tokenStatusList);
                    fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so state events posted while paused are not delivered to
        // this activity; onPause unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread for each state change; each branch checks the current fragment
     * first, so a repeated event does not push the same screen twice.
     */
    public void onEventMainThread(RegistrationStateChangeEvent event) {
        LogUtils.d(TAG, "New state: " + event.state);

        if (event.state == RegistrationManager.State.VERIFICATION_CODE_SENT_BY_BACKEND) {
            Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
            if (!(fragment instanceof RegistrationVerificationCodeFragment)) {
                String phoneNumber = registrationManager.getPhoneNumber();

                boolean continueRegistration = false;
                // Defaults used when the verification step is reached from any fragment other than
                // the phone fragment.
                int userTokenStatus = TOKEN_USER_NOT_FOUND;
                if (fragment instanceof RegistrationPhoneFragment) {
                    continueRegistration = ((RegistrationPhoneFragment) fragment).isContinueRegistration();
                    userTokenStatus = ((RegistrationPhoneFragment) fragment).getUserTokenStatus();
                }

                // This may be null when the manager lacks an email or an LTS token; the
                // verification fragment receives it as it is.
                UserToken userToken = createUserToken();

                fragment = RegistrationVerificationCodeFragment.newInstance(phoneNumber, userToken, userTokenStatus, continueRegistration, isUpdatePhoneFlow);
                // Replace plus addToBackStack lets back return to the phone screen.
                fm.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();

                AnalyticsTrackerInstance.trackEvent("event", "numberinput", "type", "succeeded");
            }

        } else if (event.state == RegistrationManager.State.CREDENTIALS_OK_ENTER_PHONE) {
            Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

            if (!(fragment instanceof RegistrationPhoneFragment)) {
                String phoneNumber = registrationManager.getPhoneNumber();

                fragment = RegistrationPhoneFragment.continueRegistration(phoneNumber);
                fm.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
            }

        } else if (event.state == RegistrationManager.State.CREDENTIALS_WRONG) {
            // The manager is reset at once; the activity itself closes only when the snackbar is
            // dismissed.
            registrationManager.reset();

            View view = findViewById(android.R.id.content);
            if (view != null) {
                Snackbar snackbar = Snackbar.make(view, R.string.credentianls_wrong, Snackbar.LENGTH_SHORT);
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // DISMISS_EVENT_CONSECUTIVE means another snackbar replaced this one, so
                        // finishing at that point would cut the newer message short.
                        if (event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                            //not replaced by another snackbar
                            finishWithOk();
                        }
                    }
                });
                Utils.showCustomSnackbar(snackbar, this);
            }

        } else if (event.state == RegistrationManager.State.DONE) {
            // Set first, so back presses on the explanation screen finish with RESULT_OK.
            isDone = true;

            //Initiate loading of the hashed user id
            brainTracker.threadRequestHashedUserId();
            if (isUpdatePhoneFlow) {
                AnalyticsTrackerInstance.trackEvent("event", "numberupdated", "type", "aio");
                // when updating phone number, no further steps are needed, so we can directly finish
                finishWithOk();
            } else {

                AnalyticsTrackerInstance.trackEvent("event", "verification", "type", "succeeded");
                // hasHspUrl selects "existing" or "new" as the account type in the tracked event.
                AnalyticsTrackerInstance.trackEvent("event", "accountcreated", "type", registrationManager.hasHspUrl() ? "existing" : "new");

                Fragment fragment = new RegistrationAppExplanationFragment();
                fm.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
            }
        }
    }

    /**
     * RESULT_OK tells the caller that registration or the phone update completed.
     */
    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Builds a token only when both the email and the LTS token are known; otherwise it returns
     * null.
     */
    private UserToken createUserToken() {
        UserToken userToken;
        if (registrationManager.getEmail() != null && registrationManager.getLtsToken() != null) {
            userToken = new UserToken(registrationManager.getEmail(), registrationManager.getLtsToken(), Utils.getSharedLibsBrand(registrationManager.getBrand()));
        } else {
            userToken = null;
        }
        return userToken;
    }

    /**
     * Shows the account screen for the found brand unless the user has already reached the
     * verification step.
     */
    public void onEventMainThread(RegistrationAccountFoundForPhoneNumberEvent event) {
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        if (!(fragment instanceof RegistrationVerificationCodeFragment)) {
            fragment = RegistrationAccountFragment.create(event.brand);
            fm.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the two flags that onCreate restores ahead of the intent values.
        outState.putBoolean(B_UPDATE_PHONE, isUpdatePhoneFlow);
        outState.putBoolean(B_DONE, isDone);
    }

    @Override
    public void onBackPressed() {

        // After completion back always finishes with OK. Before completion, leaving from the root
        // is marked as cancelled: for example, on the first phone fragment the back-stack count is
        // 0, so RESULT_CANCELED is set and super finishes the activity. Deeper back presses only
        // pop the stack.
        if (isDone) {
            finishWithOk();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                setResult(Activity.RESULT_CANCELED);
            }
            super.onBackPressed();
        }
    }

    /**
     * Returns a new locale-based detector on each call.
     */
    public UserCountryDetector userCountryDetector() {
        return new LocaleUserCountryDetector();
    }

    /**
     * Copies a Parcelable[] into a UserToken[] element by element. System.arraycopy checks each
     * element's type, so an element that is not a UserToken throws ArrayStoreException. A missing
     * key yields an empty array.
     */
    public static UserToken[] extractUserTokens(final Bundle bundle, final String keyUserToken) {
        final Parcelable[] parcelables = bundle.getParcelableArray(keyUserToken);
        UserToken[] userTokens;

        if (parcelables != null) {
            userTokens = new UserToken[parcelables.length];
            System.arraycopy(parcelables, 0, userTokens, 0, parcelables.length);
        } else {
            userTokens = new UserToken[0];
        }

        return userTokens;
    }
}
