/*
 * Runs the login screen: it wires widgets from the host activity, checks the form as the user
 * types and starts either automatic or manual account setup. onCreate injects trackerHelper and
 * records the brand, onActivityCreated looks up views and attaches watchers, and onResume calls
 * validateFields, so the views must exist before the first check. Login runs on a background
 * thread and reports each outcome back to LoginActivity. Between onResume and onPause the fragment
 * is on the EventBus, so a FillLoginForm event from DeveloperDialog can fill the email and
 * password fields.
 */
package com.meltarix.portal.k9ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.AccountProviderDetector;
import com.melletix.k9.activity.setup.AccountSetupHelper;
import com.melletix.k9.activity.setup.AccountSetupSelectAccountTypeActivity;
import com.melletix.k9.activity.setup.Provider;
import com.melletix.k9.mail.CertificateValidationException;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.email.EmailAddressValidator;
import com.meltarix.portal.android.lib.login.BadCredentialsException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.android.lib.util.UI;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.accountsetup.AccountSetupController;
import com.meltarix.portal.k9ui.accountsetup.AutomaticAccountSetupException;
import com.meltarix.portal.k9ui.activity.LoginActivity;
import com.meltarix.portal.k9ui.developer.DeveloperDialog;
import com.meltarix.portal.k9ui.developer.events.FillLoginForm;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Locale;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class LoginFragment extends Fragment {

	/**
	 * Custom Tabs intent extras: a session extra, even a null one, asks a supporting browser to
	 * open the page in a custom tab, and the colour extra tints its toolbar.
	 */
	private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
	private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

	/**
	 * Appended to a bare name that has no '@' when Brand.WEB_DE is active.
	 */
	public static final String WEB_DE = "@web.de";

	private Button loginButton;
	private Button manualSetupButton;
	/**
	 * Optional extra user field, passed as null to setup when empty; its container is shown only
	 * for one domain suffix.
	 */
	private EditText txtXUser;
	private EditText txtPassword;
    protected TextView mobileAbuse;

    protected EditText txtEMail;

    @Inject
    Tracker trackerHelper;

	/**
	 * Replaced on every startSetupProcess call, so it always refers to the most recent attempt.
	 */
	private AccountSetupController setupController;

	private boolean isWEBDE = false;

	private View xUserContainer;

	private Button loginHelperButton;

	public LoginFragment() {
		// Retained across configuration changes, so fields such as setupController survive, while
		// onActivityCreated looks the views up again in the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ComponentProvider.getApplicationComponent().inject(this);
		// Evaluated once per onCreate. Brand.WEB_DE switches on the relaxed email rule in
		// validateFields and the "@web.de" completion in startSetupProcess.
		isWEBDE = BrandHelper.detectBrand(MailApplication.app) == Brand.WEB_DE;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first: the helpers below and the watchers dereference the fields it sets.
        inflateViews();
		setupForgottenPasswordLabel();
		setupRegisterLabel();
		mobileAbuse.setText(Html.fromHtml(getString(R.string.login_mobile_abuse)));

		// Re-validates on every keystroke in either field, so button enablement tracks the input.
		TextWatcher validatorWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validateFields();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		setupEmailTextInput(validatorWatcher);
		setupPasswordTextInput(validatorWatcher);
	}

	private void setupEmailTextInput(TextWatcher watcher) {

	    txtEMail.addTextChangedListener(watcher);
	}

	private void setupPasswordTextInput(TextWatcher watcher) {

		txtPassword.addTextChangedListener(watcher);

		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean rv = false;

				// The send action is consumed (true) even when validation fails, so the keyboard
				// does not fall back to its default handling; other actions return false.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (validateFields()) {
						startSetupProcess();
					}
					rv = true;
				}

				return rv;
			}
		});
	}

	private void setupRegisterLabel(){
		TextView registerText = (TextView) getActivity().findViewById(R.id.registerText);
		// The link is shown only when its URL resource is non-empty; otherwise the label is hidden
		// entirely.
		if (getActivity().getText(R.string.loginRegisterUrl).length() > 0) {
			registerText.setText(Html.fromHtml(getActivity().getText(R.string.login_register).toString()));
			registerText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = getActivity().getText(R.string.loginRegisterUrl).toString();
					// Only the register link is tracked; the forgotten-password link is not.
					trackerHelper.callEnhancedTracker("login", TrackerSection.REGISTRATION_CLICKED);
					startActivity(getBrowserLaunchIntent(url));
				}
			});
		} else {
			registerText.setVisibility(View.GONE);
		}
	}

	private void setupForgottenPasswordLabel(){
		TextView forgottenPasswordText = (TextView) getActivity().findViewById(R.id.forgotPasswordText);
		if (getActivity().getText(R.string.loginForgottenPasswordUrl).length() > 0) {
			forgottenPasswordText.setText(Html.fromHtml(getActivity().getText(R.string.login_forgotten_password).toString()));
			forgottenPasswordText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The locale suffix is appended to the configured URL; see
					// getLanguageParameter.
					String url = getActivity().getText(R.string.loginForgottenPasswordUrl).toString() + getLanguageParameter();
					startActivity(getBrowserLaunchIntent(url));

				}

			});
		} else {
			forgottenPasswordText.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a plain ACTION_VIEW intent; the extras only matter to browsers that understand Custom
	 * Tabs, and others ignore them.
	 */
	private Intent getBrowserLaunchIntent(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Bundle extras = new Bundle();
		extras.putString( EXTRA_CUSTOM_TABS_SESSION, null );
		extras.putInt( EXTRA_CUSTOM_TABS_TOOLBAR_COLOR,  getResources().getColor(R.color.customChromeTabActionBarColor) );
		intent.putExtras(extras);

		return intent;
	}

	private String getLanguageParameter(){
		Locale locale = getResources().getConfiguration().locale;
		// For German in Germany this yields "?lang=de_DE"; a locale without a country gives a
		// trailing underscore, e.g. "?lang=en_".
		return "?lang=" + locale.getLanguage() + "_" + locale.getCountry();
	}

	private void inflateViews() {
        // Views are found in the activity's hierarchy rather than in the view returned by
        // onCreateView.
        txtEMail = (EditText) getActivity().findViewById(R.id.emailText);
        txtPassword = (EditText) getActivity().findViewById(R.id.passwdText);
        txtXUser = (EditText) getActivity().findViewById(R.id.xuserText);
        xUserContainer = getActivity().findViewById(R.id.textInputLayoutXuserText);
        mobileAbuse = (TextView) getActivity().findViewById(R.id.mobileAbuseLink);
        loginButton = (Button) getActivity().findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSetupProcess();
            }
        });
        manualSetupButton = (Button) getActivity().findViewById(R.id.manualSetupButton);
        manualSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startManualSetupProcess();
            }
        });

        loginHelperButton = (Button) getActivity().findViewById(R.id.login_helper);

        loginHelperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginHelper();
            }
        });
	}

	/**
	 * Returns the email address the user has entered. Will throw an exception
	 * if the method is called too early!
	 */
	public String getEmail() {
	    // Leading and trailing whitespace is trimmed from the address, whereas getPassword returns
	    // the password as typed.
	    if (txtEMail != null && txtEMail.getText() != null) {
	        return txtEMail.getText().toString().trim();
	    }
	    throw new IllegalArgumentException("Email address is null");
	}

	/**
	 * Returns the password the user has entered. Will throw an exception if the
	 * method is called too early!
	 */
	public String getPassword() {
        if (txtPassword != null && txtPassword.getText() != null) {
            return txtPassword.getText().toString();
        }
        throw new IllegalArgumentException("User password is null");
	}

	protected String getXUser() {
		if (txtXUser != null && txtXUser.getText() != null) {
			String s = txtXUser.getText().toString();
			// An empty field maps to null, so setup receives null rather than "" when no extra
			// user was entered.
			if (s.length() > 0) {
				return s;
			}
		}

		return null;
	}

	public void showMobileAbuseLink() {
        mobileAbuse.setVisibility(View.VISIBLE);
        // Hides the keyboard so the newly shown link is not covered; this link opens with a plain
        // ACTION_VIEW intent, without the Custom Tabs extras.
        UI.hideSoftwareKeyboard(getActivity(), mobileAbuse);
        mobileAbuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getActivity().getText(R.string.mobileAbuseRedirectLink).toString();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

	public void startSetupProcess() {
	    setupController = new AccountSetupController();
	    // With no active connection, the error is reported at once and no controller listener or
	    // thread is started.
	    if (!NetworkUtils.hasActiveNetworkConnection(getActivity())) {
	        // just display an error immediately without starting the account setup if we already know we have no data connection.
	        LoginLogic.handleConnectionErrorResponse(getActivity());
	    } else {
	        ((LoginActivity) getActivity()).showProgressDialogAndSetupAccountProcessListener(setupController);
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    String email = getEmail();
	                    if (isWEBDE && (!email.contains("@"))) {
	                        email += WEB_DE;
	                    }
	                    // Account detection and login run off the main thread; each failure type
	                    // below is routed to its own LoginActivity handler.
	                    setupController.autoSetupAccount(email, getPassword(), getXUser(), getActivity());
	                } catch (BadCredentialsException e) {
	                    Timber.e(e, "startSetupProcess failed with bad password");
	                    // The fragment may be detached by the time setup fails, so the handler is
	                    // only called while an activity is attached.
	                    if (getActivity() != null) {
	                        ((LoginActivity) getActivity()).handleBadPasswort();
	                    }
	                } catch (InterruptedIOException ex) {
	                    Timber.e(ex, "startSetupProcess failed with timeout");
	                    if (getActivity() != null) {
	                        ((LoginActivity) getActivity()).handleTimeout();
	                    }
	                } catch (CertificateValidationException ce) {
	                    Timber.e(ce, "startSetupProcess failed with timeout");
	                    if (getActivity() != null) {
	                        ((LoginActivity) getActivity()).handleCertificateException(ce);
	                    }
	                } catch (AutomaticAccountSetupException e) {
	                    Timber.e(e, "startSetupProcess - auto setup failed");
	                    if (getActivity() != null) {
	                        ((LoginActivity) getActivity()).handleAutomaticAccountSetupException();
	                    }
	                } catch (Exception e) {
	                    // Catch-all for any other failure, including an IllegalArgumentException
	                    // from the getters.
	                    Timber.e(e, "startSetupProcess failed - generic error");
	                    if (getActivity() != null) {
	                        ((LoginActivity) getActivity()).handleGenericError();
	                    }
	                }
	            }

	        }).start();
	    }
	}

	void startManualSetupProcess() {
		String email = getEmail();
		if (isWEBDE && (!email.contains("@"))) {
			email += WEB_DE;
		}
		// Manual setup goes ahead only when the domain's provider is not REST-based; otherwise
		// only a toast is shown.
		if (!isValidForREST(email, MailApplication.app)) {
			Account account = AccountSetupHelper.manualSetupAccount(getActivity(), email, getPassword());
			AccountSetupSelectAccountTypeActivity.actionSelectAccountType(getActivity(), account, false);
			// Closes the login screen so that back navigation from account type selection does not
			// return to it.
			getActivity().finish();
		}
		else {
			Toast.makeText(getActivity(), R.string.rest_migration_manual_setup_text, Toast.LENGTH_LONG).show();
		}
	}

	protected boolean isValidForREST(String email, Context context) {
		boolean result = false;
		try {
			if (!TextUtils.isEmpty(email) && email.contains("@")) {
				String domain = email.indexOf('@') > -1 ? email.substring(email.indexOf('@') + 1) : email;
				Provider provider = AccountProviderDetector.findProviderForDomainOnThread(domain, context);
				if (provider != null && isRestURI(provider.getIncomingUriTemplate())) {
					result = true;
				}
			}
		} catch (Exception e) {
			Timber.e(e, "isValidForREST error");
		}
		return result;
	}

	protected boolean isRestURI(URI incomingUriTemplate) {
		// True for any scheme starting with "rest", e.g. "rest" or "rest+ssl"; a null URI or
		// scheme gives false.
		return incomingUriTemplate != null && incomingUriTemplate
				.getScheme() != null && incomingUriTemplate.getScheme().startsWith("rest");
	}

    /**
     * Returns the {@link AccountSetupController} of the LoginFragment.<br />
     * Might be null if the startSetupProcess() method was not called beforehand
     *
     * @return the AccountSetupController
     */
    public AccountSetupController getAccountSetupController() {
        return setupController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Restores the button state each time the fragment returns to the foreground.
		validateFields();
		EventBus.getDefault().register(this);
	}

	@Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

	private boolean validateFields() {

		boolean result = false;
		String email = getEmail();

		// The extra user field appears only for addresses ending in this suffix, and the check
		// runs before validation so it updates even for invalid input.
		if (email.endsWith("1und1.de")) {
			xUserContainer.setVisibility(View.VISIBLE);
		} else {
			xUserContainer.setVisibility(View.GONE);
		}

		if (isWEBDE) {
			// With Brand.WEB_DE, two or more characters suffice, since a bare name is completed at
			// login. Otherwise a full valid address is required.
			if (email.length() <= 1) {
				loginButton.setEnabled(false);
				manualSetupButton.setEnabled(false);
				// Both buttons stay disabled until the address passes; the password is not checked
				// in that case.
				return result;
			}
		} else {
			if (!EmailAddressValidator.isValidAddressOnly(email)) {
				loginButton.setEnabled(false);
				manualSetupButton.setEnabled(false);
				return result;
			}
		}

		// Manual setup needs only a usable address, while login also needs a non-empty password;
		// the method returns true only when login is enabled.
		if (getPassword().length() <= 0) {
			loginButton.setEnabled(false);
			manualSetupButton.setEnabled(true);
		} else {
			loginButton.setEnabled(true);
			manualSetupButton.setEnabled(true);
			result = true;
		}

		return result;
	}

	public Button getLoginButton() {
		return loginButton;
	}

    public void showLoginHelper(){
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Removes any helper dialog already showing so that only one is open at a time.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(DeveloperDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Puts the transaction on the back stack, so Back dismisses the dialog.
        ft.addToBackStack(null);

        DeveloperDialog.newInstance(this).show(ft, DeveloperDialog.TAG);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(FillLoginForm event){
        // The form is filled only when both values are present; setText fires the text watchers,
        // which re-validate the form.
        if(event.getUserEmail() != null && event.getUserPw() != null){
            txtEMail.setText(event.getUserEmail());
            txtPassword.setText(event.getUserPw());
        }
    }
}
