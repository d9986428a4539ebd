/*
 * Registration screen where the user enters an email address and a password. The brand found for
 * the user's phone number comes in the fragment arguments and decides whether an account is
 * treated as matched. Continue is enabled only when both fields have text. Pressing it, or Done on
 * the password field, checks the email and the brand, then swaps the button for a progress bar
 * until onRegistrationError restores it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltarix.portal.android.lib.email.EmailAddressValidator;
import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.R;

public class RegistrationAccountFragment extends RegistrationBaseFragment implements View.OnClickListener {

	private EditText editTextEmail;
	private EditText editTextPassword;
	private View buttonContinue;
	private ProgressBar progressBar;

	/**
	 * Stores the brand's backend value, not the Brand itself, so it fits in the argument Bundle.
	 */
	private static final String ARG_FLAG_PHONE_FOUND_FOR_ACCOUNT = "PHONE_FOUND_FOR_ACCOUNT";
	private Brand existingAccountBrand;
	private boolean existingAccountNumberMatched;
	private TextView termsAndConditionsText;

	/**
	 * existingAccountBrand must not be null, because its backend value is read right away.
	 */
	public static RegistrationAccountFragment create(Brand existingAccountBrand) {
		RegistrationAccountFragment fragment = new RegistrationAccountFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FLAG_PHONE_FOUND_FOR_ACCOUNT, existingAccountBrand.getBackendValue());
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilds the brand from the stored string. For example, Brand.NONE gives false, so the
		// info text is left as it is and Continue later shows the no-brand alert.
		existingAccountBrand = Brand.fromBackendValue(getArguments().getString(ARG_FLAG_PHONE_FOUND_FOR_ACCOUNT));
		existingAccountNumberMatched = (existingAccountBrand != Brand.UNKNOWN) && (existingAccountBrand != Brand.NONE);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_registration_account, container, false);

		configureToolbar();

		buttonContinue = view.findViewById(R.id.btnContinue);
		buttonContinue.setOnClickListener(this);
		editTextEmail = (EditText) view.findViewById(R.id.editEmail);
		editTextPassword = (EditText) view.findViewById(R.id.editPassword);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		// Only a matched brand replaces the info text, naming the provider through the brand's
		// toString.
		if (existingAccountNumberMatched) {

			String providerName = existingAccountBrand.toString();
			String infoText = getString(R.string.registration_infoAccountAvailableForPhoneNumber, providerName);
			TextView textInfo = (TextView) view.findViewById(R.id.textInfo);
			textInfo.setText(infoText);
		}

		// Only onTextChanged does anything: it rechecks the Continue button after every edit of
		// either field.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				updateContinueEnabled();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		};

		editTextEmail.addTextChangedListener(textWatcher);
		editTextPassword.addTextChangedListener(textWatcher);
		// Done on the password keyboard acts like Continue and consumes the event. Other actions
		// return false, so normal handling goes on.
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_DONE) {
					handleClickContinue();
					return true;
				}
				return false;
			}
		});

		termsAndConditionsText = (TextView) view.findViewById(R.id.termsAndConditions);
		termsAndConditionsText.setMovementMethod(LinkMovementMethod.getInstance());

		// Sets the starting state. Both fields begin empty, so the button starts disabled.
		updateContinueEnabled();

		return view;
	}

	/**
	 * Checks length only, without trimming, so a single space counts as input.
	 */
	private void updateContinueEnabled() {
		boolean enabled = editTextEmail.length() > 0 && editTextPassword.length() > 0;
		buttonContinue.setEnabled(enabled);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnContinue) {
			handleClickContinue();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow goes back to the previous registration step by popping the
			// back stack.
			case android.R.id.home:
				getFragmentManager().popBackStack();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void handleClickContinue() {
		String email = editTextEmail.getText().toString();
		editTextPassword.getText().toString();
		// Falls back to UNKNOWN when no account matched, so the brand check below then shows the
		// no-brand alert.
		Brand brand = existingAccountNumberMatched ? existingAccountBrand : Brand.UNKNOWN;

		new EmailAddressValidator();
		// The email is checked first, so an invalid address is reported even if no brand exists.
		if (!EmailAddressValidator.isValidAddressOnly(email)) {
			showUserAlert(R.string.registration_errorEmailInvalid);
		} else if (brand == Brand.UNKNOWN || brand == Brand.NONE) {
			showUserAlert(R.string.registration_errorNoBrandForEmail);
		} else {
			// The progress bar stays in place of the button until onRegistrationError swaps them
			// back.
			buttonContinue.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			if (existingAccountNumberMatched) {
			}
		}
	}
	@Override
	public void onRegistrationError(RegistrationManager.State state) {
		progressBar.setVisibility(View.GONE);
		buttonContinue.setVisibility(View.VISIBLE);
	}

	private void configureToolbar() {
		// The host activity must be an AppCompatActivity, or this cast throws. Called from
		// onCreateView, so the activity is attached by then.
		AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
		ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setDisplayShowHomeEnabled(true);
		}
	}
}
