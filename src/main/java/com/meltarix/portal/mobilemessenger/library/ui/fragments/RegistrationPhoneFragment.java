/*
 * Collects a phone number either to register an account or to update the number of an existing
 * one, and hands it to the registration flow. onCreate reads the launch arguments and derives a
 * starting dial code from the detected country, which the country picker can replace later. That
 * dial code plus the typed digits form the E.164 number that both enables the continue button and
 * gets submitted. A submission either starts a phone update for the single passed token or calls
 * the inherited proceedRegistration with the token and status chosen in the spinner. The button's
 * progress indicator is switched on at submission and switched off by the error and state-change
 * callbacks.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.gateway.contacts.UserCountryDetector;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.data.Country;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationErrorEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationStateChangeEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.UserCredentialsSpinnerAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.view.ProgressButton;
import com.meltarix.portal.mobilemessenger.library.utils.CountryIsoToPhone;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.TypefaceUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import java.util.Date;

import javax.inject.Inject;

/**
 * Registration page where the user enters the phone number.
 */
public class RegistrationPhoneFragment extends RegistrationBaseFragment implements CountryPickerFragment.CountryPickerListener {

    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    public static final String EXTRA_CONTINUE_REGISTRATION = "continue";
    public static final String EXTRA_USER_TOKENS = "userTokens";
    public static final String EXTRA_USER_TOKEN_STATUSES = "userTokenStatuses";
    public static final String EXTRA_UPDATE_PHONE_NUMBER = "updatePhoneNumber";

    /**
     * Filled by the injector in onCreate and read only by populateTrackingInfo.
     */
    @Inject
    TrackingInfo trackingInfo;
    private boolean continueRegistration;
    private boolean isUpdatePhoneNumberFlow;
    private Spinner userSelectionSpinner;
    private EditText phoneNumberEditText;
    private EditText countryEditText;
    private ProgressButton continueButton;
    private UserToken[] userTokens;
    private int[] userTokensStatuses;
    private String countryPhoneCode;
    private int currentUserTokenStatus;
    private String countryCode;

    /**
     * Update flow: a one-element token array plus the update flag. No statuses or continue flag
     * are stored, so onCreate reads them as null and false.
     */
    public static RegistrationPhoneFragment startUpdatePhoneNumber(@NonNull UserToken userToken) {
        RegistrationPhoneFragment fragment = new RegistrationPhoneFragment();
        Bundle bundle = new Bundle(2);
        bundle.putParcelableArray(EXTRA_USER_TOKENS, new UserToken[] {userToken});
        bundle.putBoolean(EXTRA_UPDATE_PHONE_NUMBER, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fresh registration. userTokenStatuses is read in parallel with userTokens, so status i
     * belongs to token i.
     */
    public static RegistrationPhoneFragment startRegistration(UserToken[] userTokens, int[] userTokenStatuses) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CONTINUE_REGISTRATION, false);
        bundle.putParcelableArray(EXTRA_USER_TOKENS, userTokens);
        bundle.putIntArray(EXTRA_USER_TOKEN_STATUSES, userTokenStatuses);
        RegistrationPhoneFragment fragment = new RegistrationPhoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resume path that only prefills the number; no tokens or statuses are stored.
     */
    public static RegistrationPhoneFragment continueRegistration(String fullPhoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PHONE_NUMBER, fullPhoneNumber);
        bundle.putBoolean(EXTRA_CONTINUE_REGISTRATION, true);
        RegistrationPhoneFragment fragment = new RegistrationPhoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs first so that trackingInfo is set before any later step can use it.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            continueRegistration = arguments.getBoolean(EXTRA_CONTINUE_REGISTRATION);
            userTokens = LibRegistrationActivity.extractUserTokens(arguments, EXTRA_USER_TOKENS);
            userTokensStatuses = arguments.getIntArray(EXTRA_USER_TOKEN_STATUSES);
            isUpdatePhoneNumberFlow = arguments.getBoolean(EXTRA_UPDATE_PHONE_NUMBER, false);
        }

        // This runs in onCreate, before onCreateView, because initPhoneNumberEditText and
        // initCountryEditText both read countryPhoneCode.
        String userLocale = getUserLocale();
        initCountryPhoneCode(userLocale);
    }

    /**
     * Prefers the detector of a hosting LibRegistrationActivity and uses its answer when it is
     * non-null; otherwise falls back to ContactUtilities.getLocale with a null default.
     */
    private String getUserLocale() {
        UserCountryDetector userCountryDetector = null;
        String clientLocale = null;

        if (getActivity() instanceof LibRegistrationActivity) {
            userCountryDetector = ((LibRegistrationActivity) getActivity()).userCountryDetector();
        }

        if (userCountryDetector != null) {
            clientLocale = userCountryDetector.getUserCountry(getActivity().getApplicationContext());
            if (clientLocale != null) {
                return clientLocale;
            }
        }

        clientLocale = ContactUtilities.getLocale(getActivity(), null);
        return clientLocale;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTrackerInstance.trackPI("numberinput");
    }

    private void initCountryPhoneCode(String userLocale) {
        // The lookup can return null for an unknown or null locale, so a fixed dial code stands
        // in.
        countryPhoneCode = CountryIsoToPhone.getCountryCodePhone(userLocale);

        if (countryPhoneCode == null) {
            // fallback
            countryPhoneCode = "+49";
        }

        // countryCode is replaced by onSelectCountry and is uppercased when tracking info is
        // filled.
        countryCode = userLocale; //userLocale is the iso country code
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_phone, container, false);
        initEmailSelectionSpinner(view);
        initPhoneNumberEditText(view);
        initCountryEditText(view);
        initContinueButton(view);
        return view;
    }
    
    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is never removed, so it runs on every layout pass, such as when the
        // keyboard shrinks the view. With a 300px threshold, a 250px root hides the explanation
        // and a 320px root shows it again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int h = view.getHeight();
                LogUtils.d(TAG, "Root view height: " + h);
                int hideThresholdPx = getResources().getDimensionPixelSize(R.dimen.registration_minHeightToShowText);

                int visibility = View.GONE;
                if (h >= hideThresholdPx) {
                    visibility = View.VISIBLE;
                }
                view.findViewById(R.id.explanation).setVisibility(visibility);
            }
        });
    }

    private void initEmailSelectionSpinner(View rootView) {
        View userSelectionSpinnerLayout = rootView.findViewById(R.id.userSelectionSpinnerLayout);
        userSelectionSpinner = (Spinner) rootView.findViewById(R.id.userSelectionSpinner);

        // The spinner appears only when there are two or more tokens outside the update flow; with
        // fewer, proceedRegistration never reads it.
        if (isUpdatePhoneNumberFlow || userTokens == null || userTokens.length <= 1) {
            userSelectionSpinnerLayout.setVisibility(View.GONE);
        } else {
            UserCredentialsSpinnerAdapter adapter = new UserCredentialsSpinnerAdapter(getActivity(), userTokens);
            adapter.setDropDownViewResource(R.layout.row_user_credentials_spinner_dropdown);
            userSelectionSpinner.setAdapter(adapter);
            Activity activity = getActivity();

            if (activity != null) {
                // The spinner background is tinted with the theme's primary text color when an
                // activity is attached.
                int resId = Utils.getThemeResId(activity, R.attr.primaryTextColor);
                DrawableTintUtils.tintBackground(userSelectionSpinner, resId);

            }
        }
    }

    private void initPhoneNumberEditText(View rootView) {
        phoneNumberEditText = (EditText) rootView.findViewById(R.id.editPhone);
        TypefaceUtils.setTypeface(phoneNumberEditText, "Roboto-Medium.ttf");

        // check if the phone number was passed to the fragment
        if (getArguments() != null) {
            String fullPhoneNumber = getArguments().getString(EXTRA_PHONE_NUMBER);
            // The prefill strips the current dial code only when it is a prefix: "+4917012345"
            // with "+49" gives "17012345". A number with any other prefix is not shown.
            if (fullPhoneNumber != null && fullPhoneNumber.startsWith(countryPhoneCode)) {
                phoneNumberEditText.setText(fullPhoneNumber.substring(countryPhoneCode.length()));
            }
        }

        // Every edit re-checks whether the button should be enabled.
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no action needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no action needed
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonEnabled();
            }
        });
        phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the Done action is consumed; any other action returns false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    proceedRegistration();
                    result = true;
                }
                return result;
            }
        });
    }

    private void initCountryEditText(View rootView) {
        countryEditText = (EditText) rootView.findViewById(R.id.phoneCountry);
        TypefaceUtils.setTypeface(countryEditText, "Roboto-Medium.ttf");
        countryEditText.setText(countryPhoneCode);
        // A click opens the picker over the screen. The choice comes back through onSelectCountry
        // because this fragment is registered as the picker's listener.
        countryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPickerFragment countryFragment = CountryPickerFragment.newInstance(R.string.registration_selectCountry);
                countryFragment.setCountryPickerListener(RegistrationPhoneFragment.this);

                // Adding to the back stack lets Back remove the picker, and it leaves with the
                // slide_down animation.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.do_nothing, R.anim.do_nothing, R.anim.slide_down)
                        .add(R.id.fragmentContainer, countryFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private void initContinueButton(View rootView) {
        continueButton = (ProgressButton) rootView.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedRegistration();
            }
        });
        // This is the first evaluation, and it must follow initPhoneNumberEditText because it
        // reads phoneNumberEditText.
        updateButtonEnabled();
    }

    private void updateButtonEnabled() {
        String fullPhoneNumber = normalizedPhoneNumber();
        // The button is enabled exactly when normalizedPhoneNumber returns a value.
        continueButton.setEnabled(fullPhoneNumber != null);
    }

    private String normalizedPhoneNumber() {
        // Input that is blank after trimming gives null. Otherwise the dial code is prepended and
        // formatted, so "+49" and " 17012345 " become the formatter's input "+4917012345".
        String mobileNumber = phoneNumberEditText.getText().toString().trim();
        if (mobileNumber.isEmpty()) {
            return null;
        } else {
            String phoneNumber = countryPhoneCode + mobileNumber;
            phoneNumber = ContactUtilities.getE164FormattedMobileNumber(phoneNumber);
            return phoneNumber;
        }
    }

    @Override
    public void onSelectCountry(Country country) {
        // A dial code that already has a plus is used as is; one without it is passed through the
        // registration_dialCodeFormat resource.
        if (country.dialCode.startsWith("+")) {
            countryPhoneCode = country.dialCode;
        } else {
            countryPhoneCode = getString(R.string.registration_dialCodeFormat, country.dialCode);
        }
        countryEditText.setText(countryPhoneCode);
        countryCode = country.code;
    }

    @Override
    public void onRegistrationError(RegistrationManager.State errorState) {
        // A not-yet-verified number keeps the progress indicator running; every other error state
        // stops it.
        if (errorState != RegistrationManager.State.PHONE_NUMBER_NOT_YET_VERIFIED) {
            continueButton.setProgressVisible(false);
        }
    }

    @Override
    protected boolean checkHandleGeneralError(RegistrationErrorEvent event) {
        // Progress is cleared only when the base class reports that it handled the error.
        boolean handled = super.checkHandleGeneralError(event);

        if (handled) {
            continueButton.setProgressVisible(false);
        }

        return handled;
    }

    private void proceedRegistration() {
        String phoneNumber = normalizedPhoneNumber();
        // An empty number shows an alert and starts nothing.
        if (phoneNumber == null) {
            showUserAlert(R.string.registration_errorPhoneNumberFailed);
            return;
        }

        // The update flow uses only the first token, calls registrationManager directly, and skips
        // token selection, status lookup and tracking.
        if (isUpdatePhoneNumberFlow) {
            continueButton.setProgressVisible(true);
            hideKeyboard();
            Brand brand = Utils.fromSharedLibsBrand(userTokens[0].getBrand());
            registrationManager.startUpdatingUserPhone(userTokens[0].getLetsToken(), brand, phoneNumber);
            return;
        }


        // selectedPosition stays 0 unless the spinner is used, and it indexes both tokens and
        // statuses. With 3 tokens and spinner position 2, token 2 and status 2 are used.
        int selectedPosition = 0;
        UserToken selectedToken;
        if (userTokens.length == 0) {
            selectedToken = null;
        } else if (userTokens.length == 1) {
            selectedToken = userTokens[0];
        } else {
            selectedPosition = userSelectionSpinner.getSelectedItemPosition();
            selectedToken = userTokens[selectedPosition];
        }

        // A missing or empty status array gives status 0.
        if (userTokensStatuses == null || userTokensStatuses.length == 0) {
            currentUserTokenStatus = 0;
        } else {
            currentUserTokenStatus = userTokensStatuses[selectedPosition];
        }

        // Tracking, progress and keyboard hiding happen only when the inherited
        // proceedRegistration returns true.
        if (proceedRegistration(phoneNumber, selectedToken, currentUserTokenStatus, continueRegistration)) {
            populateTrackingInfo();
            continueButton.setProgressVisible(true);
            hideKeyboard();
        }
    }

    /**
     * countryCode is either the detected locale or the picker's code, uppercased here; the sign-up
     * date is the moment of submission.
     */
    private void populateTrackingInfo() {
        trackingInfo.setCountryCode(countryCode.toUpperCase());
        trackingInfo.setLocale(getResources().getConfiguration().locale);
        trackingInfo.setSignUpDate(new Date());
    }

    private void hideKeyboard() {
        // The keyboard is hidden through the phone field's window token and needs an attached
        // activity.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneNumberEditText.getWindowToken(), 0);
    }

    @Override
    protected void configureToolbar(View rootView) {
        super.configureToolbar(rootView);
        // The up button becomes a close icon tinted with the theme's modal bar color.
        Drawable drawableBase = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        int tintColor = Utils.getThemeColor(getContext(), R.attr.modalNavigationBarTintColor);
        Drawable icon = DrawableTintUtils.tintDrawable(drawableBase, tintColor);

        toolbarUpButton.setImageDrawable(icon);
        toolbarUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed lets the activity decide what closing means,
                // including popping any back-stack entries.
                Activity activity = getActivity();

                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        // The title depends on the flow: an update label, or the registration header.
        if (isUpdatePhoneNumberFlow) {
            toolbarTextView.setText(R.string.update_hint_label);
        } else {
            toolbarTextView.setText(R.string.registration_header);
        }

    }

    @Override
    public void onEventMainThread(RegistrationStateChangeEvent event) {
        super.onEventMainThread(event);

        // Once the backend reports that the code was sent, waiting ends and the button returns to
        // normal.
        if (event.state == RegistrationManager.State.VERIFICATION_CODE_SENT_BY_BACKEND) {
            continueButton.setProgressVisible(false);
        }
    }

    public boolean isContinueRegistration() {
        return continueRegistration;
    }
    
    /**
     * Returns the status chosen by the last non-update submission, and 0 before any submission.
     */
    public int getUserTokenStatus() {
        return currentUserTokenStatus;
    }
}
