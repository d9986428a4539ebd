/*
 * Shows a developer dialog where the user picks a test user from a spinner and presses a button to
 * post a FillLoginForm event with that user's email and password on the default EventBus. The
 * dialog and its spinner adapter share one list of test users, so a spinner position indexes both
 * in the same way. onCreate must build the adapter before onCreateDialog attaches it to the
 * spinner.
 */
package com.meltarix.portal.k9ui.developer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.k9ui.developer.events.FillLoginForm;
import com.meltarix.portal.k9ui.fragment.LoginFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeveloperDialog extends DialogFragment {
	public static final String TAG = "DeveloperDialog";
	Spinner testUserSpinner;
	TestUser selectedUser;
	boolean firstStart = true;
    /**
     * The adapter holds this same list instance, so the spinner positions reported to
     * onItemSelected match the indexes into this list.
     */
    final List<TestUser> testUsers = new ArrayList<>();
    TestUserSpinnerAdapter adapter;
	/**
	 * Set only through newInstance or setFragment; if it is null or not a LoginFragment, the login
	 * button does nothing.
	 */
	Fragment fragment;

	public static DeveloperDialog newInstance(final Fragment fragment) {
		DeveloperDialog f = new DeveloperDialog();
		f.setFragment(fragment);
		return f;
	}

	public void setFragment(final Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreateDialog runs after onCreate and initTestUserSpinner passes
		// this adapter to the spinner; building it later would leave the spinner with a null
		// adapter.
		this.adapter = new TestUserSpinnerAdapter(getActivity(), this.testUsers);
	}

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog.Builder takes over the view through setView.
        final View v = inflater.inflate(R.layout.loginhelper_dialog, null, false);
        initTestUserSpinner(v);
        initButtons(v);
        builder.setView(v);
        builder.setTitle(R.string.loginhelper_button_label);
        return builder.create();
    }

	private void initButtons(final View v) {
		final Button loginButton = (Button)v.findViewById(R.id.loginHelperButton);
		loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Both conditions are needed: without a selected user there are no credentials to
                // send. If either check fails, the dialog stays open.
                if (DeveloperDialog.this.fragment instanceof LoginFragment && DeveloperDialog.this.selectedUser != null) {
                    EventBus.getDefault().post(new FillLoginForm(DeveloperDialog.this.selectedUser.eMail, DeveloperDialog.this.selectedUser.password));
                    dismiss();
                }
            }
        });
	}

	public void initTestUserSpinner(final View v) {
		this.testUserSpinner = (Spinner)v.findViewById(R.id.testUserSpinner);
        this.testUserSpinner.setAdapter(this.adapter);
        this.testUserSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final  long id) {
                // Also fires for the spinner's initial selection, so selectedUser is set as soon
                // as the list has at least one entry.
                DeveloperDialog.this.selectedUser = DeveloperDialog.this.testUsers.get(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                //Nothing to do
            }
        });
	}

	private class TestUser {
        public final String eMail;
        public final String password;
        public final boolean payMailer;

		public TestUser(final String eMail, final String password, final boolean payMailer) {
			this.eMail = eMail;
			this.password = password;
			this.payMailer = payMailer;
		}
	}

	private class TestUserSpinnerAdapter extends ArrayAdapter<String> {
        final List<TestUser> loginhelperList;
        final LayoutInflater inflater;

        public TestUserSpinnerAdapter(final Activity context, final List<TestUser> objects) {
			// The superclass gets no items, so getCount is overridden to report the size of
			// loginhelperList instead.
			super(context, R.layout.loginhelper_spinner);
            this.loginhelperList = objects;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public int getCount() {
			return this.loginhelperList.size();
		}

		public View getCustomView(final int position, final View convertView, final ViewGroup parent) {
			// Inflates a fresh row on every call and ignores convertView, so the same code serves
			// both the closed spinner and its dropdown rows.
			final View row = this.inflater.inflate(R.layout.loginhelper_spinner, parent, false);

            final TestUser user = this.loginhelperList.get(position);
            final TextView emailTxt = (TextView)row.findViewById(R.id.loginhelper_spinner_text);
            final ImageView payMailIcon = (ImageView)row.findViewById(R.id.loginhelper_paymail_icon);

            // The icon is visible in the layout by default and is hidden only for users that are
            // not pay mailers; with View.GONE it also takes no space in the row.
            if (!user.payMailer) {
                payMailIcon.setVisibility(View.GONE);
            }
            emailTxt.setText(user.eMail);

			return row;
		}
	}

}
