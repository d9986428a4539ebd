/*
 * Shows the welcome screen before registration. It starts with the register button hidden and a
 * checking indicator visible, and swaps them when initialize() is called. A FragmentInitializer,
 * found in onAttach from the host activity or the parent fragment or set directly, is asked to
 * initialize this fragment on every onResume. The register button starts the activity class
 * injected in onCreate, and the terms text opens the legal-note link in an external viewer.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.FragmentInitializer;
import com.meltarix.portal.mobilemessenger.library.communication.InitializableFragment;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import javax.inject.Inject;

/**
 * Welcome fragment.
 */
public class WelcomeFragmentSimple extends Fragment implements View.OnClickListener, InitializableFragment {

    public static final String TAG = "WelcomeFragment";

    protected static final String LOG_TAG = "WelcomeFragment";

    @RegistrationActivity
    @Inject
    Class<? extends AppCompatActivity> registrationActivity;

    View actionbarMock;

    Button buttonRegister;
    Button shallNoPassButton;

    TextView shallNoPassTextView;
    TextView mainWelcomeHeader;
    TextView mainWelcomeText;
    TextView mainWelcomeTosText;
    TextView textViewCheckingText;

    ProgressBar progressBarChecking;

    View shallNoPassIcon;
    View mainWelcomeIcon;

    private FragmentInitializer fragmentInitializer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the injected fields, so registrationActivity is set before any click can start
        // registration.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity takes precedence, and the parent fragment is used only when the activity is
        // not a FragmentInitializer. If neither is one, the field keeps any value given through
        // setFragmentInitializer.
        if (context instanceof FragmentInitializer) {
            fragmentInitializer = (FragmentInitializer) context;
        } else if (getParentFragment() != null && getParentFragment() instanceof FragmentInitializer) {
            fragmentInitializer = (FragmentInitializer) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a clone of the inflater bound to the context from
        // Utils.getThemedContext, so the layout's attributes resolve against that context's theme.
        inflater = inflater.cloneInContext(Utils.getThemedContext(getActivity()));
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shallNoPassIcon = view.findViewById(R.id.shall_no_pass_icon);
        shallNoPassTextView = (TextView) view.findViewById(R.id.shall_no_pass_text);
        shallNoPassButton = (Button) view.findViewById(R.id.shall_no_pass_try_again);
        shallNoPassButton.setOnClickListener(this);

        buttonRegister = (Button) view.findViewById(R.id.messenger_module_register);
        progressBarChecking = (ProgressBar) view.findViewById(R.id.check_existing_account);
        textViewCheckingText = (TextView) view.findViewById(R.id.check_existing_account_text);

        mainWelcomeIcon = view.findViewById(R.id.main_welcome_icon);
        mainWelcomeHeader = (TextView) view.findViewById(R.id.main_welcome_header);
        mainWelcomeText = (TextView) view.findViewById(R.id.main_welcome_text);
        mainWelcomeTosText = (TextView) view.findViewById(R.id.main_welcome_tos);

        initTermsAndConditionsText();

        // Hidden until initialize() swaps it in for the checking progress views; the listener is
        // set now so it works once shown.
        buttonRegister.setVisibility(View.GONE);

        buttonRegister.setOnClickListener(this);

        actionbarMock = view.findViewById(R.id.actionbar_mock);
        // Subclasses can hide the fake action bar by overriding isMockActionbar.
        actionbarMock.setVisibility(isMockActionbar() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initialize() {
        // Uses views bound in onViewCreated, so callers must wait until the view exists.
        progressBarChecking.setVisibility(View.GONE);
        textViewCheckingText.setVisibility(View.GONE);
        buttonRegister.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the register button is handled here; other views sharing this listener do nothing.
        int id = v.getId();
        if (id == R.id.messenger_module_register) {
            startRegistration();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the initializer is asked again after the
        // user returns from another screen.
        if (fragmentInitializer != null) {
            fragmentInitializer.initialize(this);
        }
    }

    /**
     * Does nothing when the view is gone, since a Snackbar needs a view to attach to.
     */
    protected void showGeneralError() {
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), R.string.error_general, Snackbar.LENGTH_SHORT);
            Utils.showCustomSnackbar(snackbar, getActivity());
        }
    }

    protected boolean isMockActionbar() {
        return true;
    }

    /**
     * Lets a caller supply the initializer directly, from within the package; a later onAttach
     * that finds an initializer in the activity or parent replaces it.
     */
    void setFragmentInitializer(FragmentInitializer fragmentInitializer) {
        this.fragmentInitializer = fragmentInitializer;
    }

    private void startRegistration() {
        final Intent regIntent = new Intent(getContext(), registrationActivity);
        startActivity(regIntent);
    }

    private void initTermsAndConditionsText() {

        // The layout may lack this view, hence the null check; the link opens in whatever app
        // handles ACTION_VIEW for the URI.
        if (mainWelcomeTosText != null) {
            mainWelcomeTosText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    Uri legalNoteUri = Uri.parse(getString(R.string.registration_legalNoteLink));
                    viewIntent.setData(legalNoteUri);
                    startActivity(viewIntent);
                }
            });
        }
    }
}
