/*
 * Lets the user supply a PGP activation code, either typed into two masked fields or read from a
 * QR code, and passes it to the hosting activity to start the key download. The host must
 * implement PGPEnterCodeFragmentCallback, which onAttach checks. That callback supplies the
 * account id for tracking and receives the code through startActivation. Typing goes through two
 * text watchers that move focus and enable the continue button. Scanning goes through the camera
 * permission check, the scanner activity and onActivityResult. Whether the manual input was open
 * is kept across recreation in the saved instance state.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melletix.k9.R;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.pgp.barcode.PGPBarcodeScannerActivity;
import com.meltarix.portal.ui.pgp.maskededittext.MaskedEditText;

import javax.inject.Inject;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

/**
 * Fragment where user enters activation code or scan QR code to download PGP key
 */
public class PGPEnterCodeFragment extends Fragment
        implements FragmentCompat.OnRequestPermissionsResultCallback {
    @SuppressWarnings("unused")
    public static final String TAG = "PGPEnterCodeFragment";

    /**
     * Expected raw lengths of the two code parts; a complete code is 15 + 11 = 26 characters once
     * onContinueClicked joins them.
     */
    private static final int RECOVERY_CODE_PART1_LENGTH = 15;
    private static final int RECOVERY_CODE_PART2_LENGTH = 11;
    /**
     * Id to identify a camera permission request.
     */
    protected static final int REQUEST_CAMERA = 0;
    /**
     * Saved-state key for whether the manual input layout is visible, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    public static final String ACTIVATION_CODE_IS_VISIBLE = "ActivationCodeIsVisible";

    @Bind(R.id.pgp_txt_recovery_code)
    protected MaskedEditText activationCode;

    @Bind(R.id.pgp_txt_recovery_code2)
    protected MaskedEditText activationCode2;

    @Bind(R.id.btn_pgp_enable_input)
    protected Button enableInputButton;

    @Bind(R.id.pgp_recovery_code_layout)
    protected LinearLayout activationCodeLayout;

    @Bind(R.id.enter_code_container)
    protected View container;

    @Bind(R.id.btn_pgp_enable_encryption)
    protected Button continueButton;

    /**
     * Host activity cast in onAttach; here it is used only to read the account id for tracking
     * events.
     */
    private PGPEnterCodeFragmentCallback enterCodeCallback;


    /**
     * Request code that onActivityResult matches to recognise the scanner's result; the permission
     * request uses REQUEST_CAMERA instead.
     */
    public static final int REQUEST_CODE_BARCODE_SCANNER = 1337;

    @Inject
    Tracker trackerHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills trackerHelper, which must be set before any click handler or onActivityResult
        // sends a tracking event.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pgp_fragment_entercode, container, false);
        // Binding fills the annotated view fields, so the watchers below can only be attached
        // after this call.
        ButterKnife.bind(this, view);

        activationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Focus jumps to the second field once the first holds exactly 15 raw characters,
                // for example right after the 15th keystroke.
                String activationCodeText = activationCode.getRawText();
                if (activationCodeText.length() == RECOVERY_CODE_PART1_LENGTH) {
                    activationCode2.requestFocus();
                }

                String activationCode2Text = activationCode2.getRawText();
                // Each watcher reads both fields, so the button state is correct whichever field
                // changed last; the helper takes the second part as its first argument.
                boolean shouldEnableButton =  isRecoveryCodeEntered(activationCode2Text, activationCodeText);
                continueButton.setEnabled(shouldEnableButton);
            }
        });

        activationCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String activationCode2Text = activationCode2.getRawText();
                // Emptying the second field sends focus back to the first, so backspacing carries
                // on from one part into the other.
                if (activationCode2Text.isEmpty()) {
                    activationCode.requestFocus();
                }

                String activationCodeText = activationCode.getRawText();
                boolean shouldEnableButton =  isRecoveryCodeEntered(activationCode2Text, activationCodeText);
                continueButton.setEnabled(shouldEnableButton);

                // Focus moves to the button only when both parts are complete, with 15 and 11
                // characters.
                if (shouldEnableButton) {
                    continueButton.requestFocus();
                }
            }
        });

        // Reopens the manual input after recreation. This also sends the enter-code tracking event
        // again, which works because onAttach has already set the callback before onCreateView
        // runs.
        if (savedInstanceState != null && savedInstanceState.getBoolean(ACTIVATION_CODE_IS_VISIBLE, false)) {
            onEnableCodeInputClicked();
        }
        return view;
    }

    /**
     * True only for exact lengths: 15 and 11 pass, while 15 and 10, or 16 and 11, keep the
     * continue button disabled.
     */
    private boolean isRecoveryCodeEntered(final String activationCode2Text, final String activationCodeText) {
        return  activationCodeText.length() == RECOVERY_CODE_PART1_LENGTH
                && activationCode2Text.length() == RECOVERY_CODE_PART2_LENGTH;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails at once when the host lacks the callback, so later uses of enterCodeCallback can
        // rely on it being set.
        if (activity instanceof PGPEnterCodeFragmentCallback) {
            enterCodeCallback = (PGPEnterCodeFragmentCallback) activity;
        } else {
            throw new IllegalStateException("Parent Activity needs to implement PGPEnterCodeFragmentCallback");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only whether the manual input is open; onCreateView reads the flag back and
        // reopens it.
        outState.putBoolean(ACTIVATION_CODE_IS_VISIBLE,
                activationCodeLayout.getVisibility() == View.VISIBLE);
    }

    @OnClick(R.id.btn_pgp_enable_encryption)
    public void onContinueClicked() {
        // Joins the two raw parts in order, so the activity receives one 26-character code.
        startActivation(activationCode.getRawText() + activationCode2.getRawText());
    }

    @OnClick(R.id.btn_pgp_scan_qr_code)
    public void onScanClicked() {
        Timber.i("Show camera button pressed. Checking permission.");
        final Activity activity = getActivity();

        // With no attached activity the tap is ignored, because the permission check needs a
        // context.
        if (activity != null) {
            // Check if the Camera permission is already available.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Camera permission has not been granted.
                requestCameraPermission();
            } else {
                // Camera permission is already available, start the scanner.
                startBarcodeScanActivity();
            }
        }
    }

    /**
     * Requests the {@link Manifest.permission#CAMERA} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestCameraPermission() {
        // Permission has not been granted and must be requested.
        if (FragmentCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            // Display a SnackBar with a button to request the missing permission.
            ColoredSnackbar.make(container, R.string.pgp_barcode_camera_permission_rational,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                // Tapping OK asks the system again, and the answer arrives in
                // onRequestPermissionsResult under REQUEST_CAMERA.
                @Override
                public void onClick(final View view) {
                    // Request the permission
                    FragmentCompat.requestPermissions(PGPEnterCodeFragment.this, new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
            }).show();
        } else {

            // Request the permission. The result will be received in onRequestPermissionsResult().
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }
    }

    /**
     * Starts the barcode scanner and tracks the scan
     */
    protected void startBarcodeScanActivity() {
        // The scanner's result returns in onActivityResult under REQUEST_CODE_BARCODE_SCANNER; the
        // tracking event is sent after the launch call.
        final Intent intent = new Intent(getActivity(), PGPBarcodeScannerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
        trackerHelper.callEnhancedTracker(null, enterCodeCallback.getAccountId(), 
                TrackerSection.PGP_ACTIVATION_SCAN_QR_CODE);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_CAMERA) {
            // The grant needs exactly one result marked granted. An empty result array, which the
            // platform delivers when the request is interrupted, falls through to the denied
            // branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted

                startBarcodeScanActivity();

            } else {

                // Permission request was denied.
                if (FragmentCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    // Display a SnackBar with a button to request the missing permission.
                    ColoredSnackbar.make(container, R.string.pgp_barcode_camera_permission_rational,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                        // Same retry action as in requestCameraPermission, offered while the
                        // system still allows a rationale; otherwise only a long hint about
                        // settings is shown.
                        @Override
                        public void onClick(final View view) {
                            // Request the permission
                            FragmentCompat.requestPermissions(PGPEnterCodeFragment.this, new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA);
                        }
                    }).show();
                } else {

                    // show a information snackbar
                    ColoredSnackbar.make(container,
                            R.string.pgp_barcode_camera_permission_not_granted_goto_settings, Snackbar.LENGTH_LONG)
                            .show();
                }

            }
        }
    }

    @OnClick(R.id.btn_pgp_enable_input)
    public void onEnableCodeInputClicked() {
        // Swaps the reveal button for the two input fields; the layout's visibility is exactly
        // what onSaveInstanceState records.
        enableInputButton.setVisibility(View.GONE);
        activationCodeLayout.setVisibility(View.VISIBLE);
        // Tracking reads the account id through the callback, so this must not run before
        // onAttach.
        trackerHelper.callEnhancedTracker(null, enterCodeCallback.getAccountId(), 
                TrackerSection.PGP_ACTIVATION_ENTER_CODE);
    }

    /**
     * Looks the host up again through getActivity instead of using enterCodeCallback, so nothing
     * happens while the fragment is detached.
     */
    private void startActivation(final String activationCode) {
        Activity activity = getActivity();
        if (activity instanceof PGPEnterCodeFragmentCallback) {
            ((PGPEnterCodeFragmentCallback) activity).onStartDownLoad(activationCode);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the scanner request is handled; other request codes pass through without effect.
        switch (requestCode) {
            case REQUEST_CODE_BARCODE_SCANNER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The scanned text is read from the Barcode extra; a null or empty value
                        // ends the handling without starting activation.
                        final String barcode = data.getStringExtra("Barcode");

                        if (!TextUtils.isEmpty(barcode)) {
                            // Removes zero-width space characters anywhere in the text, then outer
                            // whitespace, so a code with a zero-width space inside and a trailing
                            // blank comes out as one unbroken string.
                            final String result = barcode.replace("\u200b", "").trim(); // tricky: don't forget to trim() string

                            // The null check covers a result delivered while no view is bound.
                            // Setting the text also runs the first field's watcher, which may move
                            // focus or change the button state.
                            if(activationCode!= null){
                                activationCode.setText(result);
                            }

                            // The whole scanned code goes to the host at once, without waiting for
                            // the continue button.
                            startActivation(result);
                        }
                    }
                } else {
                    // Any result other than OK, such as leaving the scanner, is tracked as a
                    // cancelled scan.
                    trackerHelper.callEnhancedTracker(null, enterCodeCallback.getAccountId(),
                            TrackerSection.PGP_ACTIVATION_SCAN_QR_CODE_CANCEL);
                }
                break;
        }
    }

    /**
     * Contract the host activity must fulfil: onStartDownLoad receives the full activation code,
     * and getAccountId feeds the tracking events.
     */
    public interface PGPEnterCodeFragmentCallback {
        void onStartDownLoad(String code);
        long getAccountId();
    }
}
