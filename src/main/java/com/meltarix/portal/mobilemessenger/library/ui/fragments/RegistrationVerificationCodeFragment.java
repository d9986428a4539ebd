/*
 * Shows the screen where the user types the SMS verification code and hands that code to the
 * inherited registration manager. Values put in the arguments by newInstance are read in onCreate,
 * the view is built in onCreateView, and a CountDownHandler then rewrites the countdown note once
 * a second until the resend link appears. A VerificationCodeWatcher keeps the typed code in a
 * three-characters-then-dash layout and toggles the Done button. The Done button, the keyboard's
 * done action and an incoming SMS event all lead into continueWithRegistration. Busy-state events
 * from the manager lock the input and show progress on the button.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationBusyChangeEvent;
import com.meltarix.portal.mobilemessenger.library.events.SmsCodeReceivedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.view.ProgressButton;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.TextDrawable;
import com.meltarix.portal.mobilemessenger.library.utils.TypefaceUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Fragment for registration. Lets the user enter the verification code sent by SMS.
 */
public class RegistrationVerificationCodeFragment extends RegistrationBaseFragment {

    /**
     * Argument keys written by newInstance; onCreate reads every key except
     * ARG_CONTINUE_REGISTRATION, which the resend click reads straight from the arguments instead.
     */
    public static final String ARG_CONTINUE_REGISTRATION = "continue_registration";
    public static final String ARG_PHONE_NUMBER = "phone_number";
    public static final String ARG_USER_TOKEN = "user_token";
    public static final String ARG_USER_TOKEN_STATUS = "user_token_status";
    public static final String ARG_UPDATE_PHONE_FLOW = "update_phone_flow";

    private static final String TAG = "Registration";

    /**
     * Copied from the arguments in onCreate and kept unchanged afterwards; they decide which
     * verification and resend calls are made.
     */
    private String phoneNumber;
    private UserToken userToken;
    private int userTokenStatus;
    private boolean isUpdatePhoneFlow;

    private EditText verificationCodeEditText;
    private TextView verificationCodeCountdownView;
    private TextView verificationCodeResendView;
    private ProgressButton buttonDone;
    /**
     * Built in onCreate and placed at the start of the code field as a bold label, so it must
     * exist before onCreateView runs.
     */
    private TextDrawable codeTextDrawable;

    /**
     * Set through the library component in onCreate; used only outside the update-phone flow, to
     * read the public key sent with the code.
     */
    @Inject
    PrivatePublicKeyEncryption privatePublicKeyEncryption;

    public RegistrationVerificationCodeFragment() {
    }

    /**
     * Packs all five values into the arguments, so that the values are still available if the
     * fragment is created again from its arguments.
     */
    public static RegistrationVerificationCodeFragment newInstance(final String phoneNumber,
                                                                   final UserToken userToken,
                                                                   final int userTokenStatus,
                                                                   final boolean continueRegistration,
                                                                   final boolean isUpdatePhoneFlow) {
        final RegistrationVerificationCodeFragment fragment = new RegistrationVerificationCodeFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putParcelable(ARG_USER_TOKEN, userToken);
        args.putInt(ARG_USER_TOKEN_STATUS, userTokenStatus);
        args.putBoolean(ARG_CONTINUE_REGISTRATION, continueRegistration);
        args.putBoolean(ARG_UPDATE_PHONE_FLOW, isUpdatePhoneFlow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before anything that reads privatePublicKeyEncryption.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            phoneNumber = arguments.getString(ARG_PHONE_NUMBER);
            userToken = arguments.getParcelable(ARG_USER_TOKEN);
            userTokenStatus = arguments.getInt(ARG_USER_TOKEN_STATUS);
            // Missing flag defaults to false, so the fragment then follows the normal registration
            // path.
            isUpdatePhoneFlow = arguments.getBoolean(ARG_UPDATE_PHONE_FLOW, false);
        }

        // Must run before onCreateView, because initVerificationCodeEditText attaches this
        // drawable to the field.
        initCodeTextDrawable();
    }

    private void initCodeTextDrawable() {
        codeTextDrawable = new TextDrawable(getActivity());
        codeTextDrawable.setText(getString(R.string.code));
        codeTextDrawable.setTextColor(Utils.getThemeColor(getContext(), R.attr.modalPrimaryTextColor));
        codeTextDrawable.setRawTextSize(getResources().getDimension(R.dimen.text_size_medium));
        codeTextDrawable.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Each call starts a new countdown, so the note resets to the full count whenever the view is
     * built again.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_registration_verification_code, container, false);

        initVerificationCodeEditText(rootView);
        initVerificationCodeCountdownView(rootView);
        initVerificationCodeResendView(rootView);
        // The button is set up after the field because updateButtonEnabled reads the field's text
        // to decide the first enabled state.
        initDoneButton(rootView);

        startCounter();

        return rootView;
    }

    private void initVerificationCodeEditText(final View rootView) {
        verificationCodeEditText = (EditText) rootView.findViewById(R.id.editVerificationCode);
        TypefaceUtils.setTypeface(verificationCodeEditText, "Roboto-Medium.ttf");
        verificationCodeEditText.addTextChangedListener(new VerificationCodeWatcher());
        // The keyboard's done action acts like the Done button; any other action is left to the
        // default handling by returning false.
        verificationCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    continueWithRegistration();
                    handled = true;
                }

                return handled;
            }
        });
        verificationCodeEditText.setCompoundDrawablesWithIntrinsicBounds(codeTextDrawable, null, null, null);
    }

    private void initVerificationCodeCountdownView(final View rootView) {
        verificationCodeCountdownView =
                (TextView) rootView.findViewById(R.id.verification_code_countdown);
        verificationCodeCountdownView.setVisibility(View.VISIBLE);
    }

    /**
     * Resend repeats the step that sent the SMS and restarts the countdown, which hides the link
     * until the count reaches zero again.
     */
    private void initVerificationCodeResendView(final View rootView) {
        verificationCodeResendView =
                (TextView) rootView.findViewById(R.id.verification_code_resend);
        verificationCodeResendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In the update-phone flow the link is hidden and the counter restarted without
                // waiting for a result; in the normal flow only a true result from
                // proceedRegistration does that.
                if (isUpdatePhoneFlow) {
                    registrationManager.continueUpdatingUserPhone(phoneNumber);
                    verificationCodeResendView.setVisibility(View.GONE);
                    startCounter();
                } else {
                    boolean success = proceedRegistration(phoneNumber, userToken, userTokenStatus,
                            getArguments().getBoolean(ARG_CONTINUE_REGISTRATION));
                    if (success) {
                        verificationCodeResendView.setVisibility(View.GONE);
                        startCounter();
                    }
                }
            }
        });
    }

    /**
     * A new handler is made per call; its countdown starts from the full value each time and stops
     * only when it reaches zero or the fragment is no longer added.
     */
    private void startCounter() {
        final CountDownHandler countDownHandler =
                new CountDownHandler(this, phoneNumber);
        countDownHandler.startCountDown();
    }

    private void initDoneButton(final View rootView) {
        buttonDone = (ProgressButton) rootView.findViewById(R.id.btnDone);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                continueWithRegistration();
            }
        });
        updateButtonEnabled();
    }

    /**
     * Only a non-blank trimmed text enables Done; the content is checked later, by the manager.
     */
    private void updateButtonEnabled() {
        final boolean codeValid = verificationCodeEditText.getText().toString().trim().length() > 0;
        buttonDone.setEnabled(codeValid);
    }

    @Override
    protected void configureToolbar(final View rootView) {
        super.configureToolbar(rootView);

        toolbarTextView.setText(R.string.number_verification_hint_label);
        toolbarUpButton.setVisibility(View.VISIBLE);
        toolbarUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTrackerInstance.trackPI("verification");

        // Syncs the input state with the manager on return, since busy changes may have happened
        // while the fragment was paused.
        setUiElementsEnabled(!registrationManager.isBusy());
    }

    /**
     * Receives the verification code from an incoming SMS and continues the registration.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final SmsCodeReceivedEvent event) {
        // While the manager is busy the SMS code is ignored; otherwise setText runs through the
        // watcher, which formats the code and updates Done before verification starts.
        if (!registrationManager.isBusy()) {
            verificationCodeEditText.setText(event.receivedCode);
            continueWithRegistration();
        }
    }

    /**
     * Sends the code only once every precondition passes; failures are reported inside
     * checkVerificationPreconditions, so nothing happens here on false.
     */
    private void continueWithRegistration() {
        if (checkVerificationPreconditions()) {
            Utils.hideSoftwareKeyboard(getActivity());
            // Normalizes what the user typed, for example " abc-def " becomes "ABCDEF", so the
            // dash added by the watcher and the letter case never reach the manager.
            final String digitsFromUser = verificationCodeEditText.getText().toString().trim().toUpperCase().replace("-", "");
            if (isUpdatePhoneFlow) {
                // Call the verifyUpdateAccount
                registrationManager.startVerifyUpdateAccount(digitsFromUser);
            } else {
                // Get the public key
                byte[] publicKeyBytes;
                try {
                    // The key is read first; if reading fails, an internal-error alert is shown
                    // and no verification call is made.
                    publicKeyBytes = privatePublicKeyEncryption.getPublicKey();
                } catch (IOException e) {
                    Log.e(TAG, "Could not get PK", e);
                    showUserAlert(R.string.registration_internalError);
                    return;
                }
                // A TOKEN_USER_DISABLED token takes the update-account verification even outside the
                // update-phone flow. Any other status sends the code together with the public key.
                if (this.userTokenStatus == LibRegistrationActivity.TOKEN_USER_DISABLED) {
                    registrationManager.startVerifyUpdateAccount(digitsFromUser);
                } else {
                    // The key bytes go out as Base64 without line breaks, so the result is a
                    // single-line string.
                    registrationManager.verifyPhoneNumberWithCode(digitsFromUser, Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP));
                }
            }
        }
    }

    /**
     * Enables or disables the ui elements used for user input.
     *
     * @param enabled as boolean state selection.
     */
    private void setUiElementsEnabled(final boolean enabled) {
        // Progress shows exactly while input is disabled; the field also loses focus and click
        // handling so the code cannot change during a request.
        buttonDone.setProgressVisible(!enabled);
        verificationCodeEditText.setEnabled(enabled);
        verificationCodeEditText.setFocusable(enabled);
        verificationCodeEditText.setFocusableInTouchMode(enabled);
        verificationCodeEditText.setClickable(enabled);
    }

    /**
     * Checks if we are in good shape to verify
     *
     * @return true if registration action is allowed; otherwise false
     */
    private boolean checkVerificationPreconditions() {
        // Checks run in this order and the first failing one decides the outcome: no activity only
        // logs, offline shows an alert, wrong states or missing data go to handleInternalError,
        // and a busy manager only logs.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            // if disappeared weirdly, can't do anything.
            // cannot show alert, just log it.
            LogUtils.d(TAG, "Activity is gone");
        } else if (!Utils.isOnlineOrConnected(activity)) {
            showUserAlert(R.string.registration_errorOffline);
        } else if (registrationManager.getState() == RegistrationManager.State.START) {
            handleInternalError("Unexpected registration START state", true);
        } else if (registrationManager.getState() == RegistrationManager.State.DONE) {
            handleInternalError("Unexpected registration DONE state", false);
        } else if (!registrationManager.hasPhoneNumber()) {
            handleInternalError("No phone", true);
        } else if (!registrationManager.hasProcessId()) {
            handleInternalError("No pid", true);
        } else if (registrationManager.isBusy()) {
            // A busy manager only returns false, with no message to the user, since a request is
            // already in progress.
            Log.i(TAG, "Registration still busy in state " + registrationManager.getState());
        } else {
            return true;
        }

        return false;
    }

    /**
     * Handles unrecoverable error states in UI with a tracked exception.
     *
     * @param logText            as text to be logged
     * @param switchToRegistration as boolean state whether to pop the back stack
     */
    private void handleInternalError(final String logText, final boolean switchToRegistration) {
        // Every internal error is logged and reported as an exception to analytics before the UI
        // reacts.
        Log.e(TAG, logText);
        AnalyticsTrackerInstance.trackException(new Exception(logText));
        // With true the fragment pops itself off the back stack and shows a toast; with false it
        // stays and shows an alert instead.
        if (switchToRegistration) {
            getFragmentManager().popBackStack();
            Toast.makeText(getActivity(), R.string.registration_internalError, Toast.LENGTH_LONG).show();
        } else {
            showUserAlert(R.string.registration_internalError);
        }
    }

    /**
     * Handles error state communicated by registration manager and hides the progress.
     *
     * @param error as error state from registration manager
     */
    @Override
    public void onRegistrationError(final RegistrationManager.State error) {
        // Only hides the progress; the text field is left as it is.
        buttonDone.setProgressVisible(false);
    }

    /**
     * Receives notifications about registration manager busy state changes.
     *
     * @param event as event to be handled
     */
    @Override
    public void onEventMainThread(final RegistrationBusyChangeEvent event) {
        super.onEventMainThread(event);

        // Input is enabled exactly when the manager reports that it is not busy.
        setUiElementsEnabled(!event.busy);
    }

    /**
     * Drives the countdown note on the main thread; holds the fragment only weakly, so a pending
     * post does not keep a destroyed fragment alive.
     */
    private static class CountDownHandler extends Handler {
        /**
         * With 60 and a one-second interval, the note shows 59 down to 0 over about a minute, and
         * the following run shows the resend link.
         */
        private static final int COUNTDOWN_INITIAL_VALUE = 60;
        private static final long COUNTDOWN_INTERVAL = 1000L;
        private final String phoneNumber;
        private final WeakReference<RegistrationVerificationCodeFragment>
                fragmentRef;
        private int countdownValue = COUNTDOWN_INITIAL_VALUE;
        private String templateNoteCounter;
        private String templateNote;

        private CountDownHandler(
                final RegistrationVerificationCodeFragment fragment,
                final String phoneNumber) {
            this.phoneNumber = phoneNumber;
            this.fragmentRef = new WeakReference<>(fragment);
            // The templates are read once here, so the fragment must be attached when the handler
            // is created.
            this.templateNoteCounter =
                    fragment.getString(R.string.registration_verificationCodeNoteCounter);
            this.templateNote =
                    fragment.getString(R.string.registration_verificationCodeNote);
        }

        private void startCountDown() {
            // Create the Runnable
            final Runnable countdownRunnable = new Runnable() {

                @Override
                public void run() {
                    final RegistrationVerificationCodeFragment fragment =
                            fragmentRef.get();

                    // Once the fragment is gone or detached, the runnable does nothing and does
                    // not post again, which ends the countdown.
                    if (fragment != null && fragment.isAdded()) {
                        if (countdownValue > 0) {
                            // Decrements before showing, so the first run, posted at once, already
                            // shows 59 rather than 60.
                            countdownValue--;
                            fragment.verificationCodeCountdownView.setText(
                                    String.format(templateNoteCounter, phoneNumber,
                                            countdownValue));

                            // Reposts the same runnable, so one chain of posts is active per
                            // handler.
                            CountDownHandler.this
                                    .postDelayed(this, COUNTDOWN_INTERVAL);
                        } else {
                            // At zero the counter is dropped from the note and the resend link is
                            // shown; nothing is posted again.
                            fragment.verificationCodeCountdownView.setText(
                                    String.format(templateNote, phoneNumber));
                            fragment.verificationCodeResendView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // The first tick runs at once rather than after one interval.
            post(countdownRunnable);
        }
    }

    /**
     * Custom text watcher for verification code input.
     *
     * If the user types the third character, a '-' is appended automatically.
     * If the user deletes the character right after the '-', the '-' is deleted too.
     * On other input, the code is reformatted so that the '-' follows the third character.
     */
    private class VerificationCodeWatcher implements TextWatcher {
        /**
         * Set in beforeTextChanged and read in afterTextChanged of the same edit; addedDigits is
         * the net length change, for example 1 for one typed character and 6 for a six-character
         * paste into an empty field.
         */
        int addedDigits;
        boolean deleteDash;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // True only when the character after the dash in a five-character text such as "ABC-D"
            // is removed: start 4, count 1, after 0, and index 3 holds the dash.
            deleteDash = (start == 4 && s.length() == 5 && after < count && s.charAt(3) == '-');
            addedDigits = after - count;
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {
            // Runs for every edit, including the ones the watcher itself makes in
            // afterTextChanged.
            updateButtonEnabled();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (deleteDash) {
                // Following the example above, "ABC-" becomes "ABC", so the dash never stays alone
                // at the end.
                s.delete(3, 4); // delete '-'
            } else if (addedDigits == 1 && s.length() == 3) {
                // Typing the third character, for example "AB" to "ABC", gives "ABC-". The append
                // fires the watcher again, with addedDigits 1 and length 4, and the rebuild branch
                // finds nothing to change.
                s.append('-');
            } else if (addedDigits > 0) {
                // Any other addition, such as a paste or a character typed in the middle, rebuilds
                // the text with the dash after the third character.
                String orig = s.toString();
                String shouldBe = orig.replace("-", "");
                if (shouldBe.length() >= 3) {
                    // For example, pasting "ABCDEF" gives "ABC-DEF"; texts shorter than three
                    // characters are left without a dash.
                    shouldBe = shouldBe.substring(0, 3) + "-" + shouldBe.substring(3);
                }
                // Replacing only when the text differs is what stops the re-entrant call, since
                // the rebuilt text already matches its own layout.
                if (!shouldBe.equals(orig)) {
                    s.replace(0, orig.length(), shouldBe);
                }
            }
        }
    }
}
