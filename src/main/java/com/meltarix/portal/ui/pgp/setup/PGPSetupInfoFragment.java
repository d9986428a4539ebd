/*
 * Shows the PGP setup info screen and, when the arguments ask for it, checks by logging in whether
 * PGP setup is possible for the account. The arguments hold the account id under "accountIDKey"
 * and the check flag. onActivityCreated shows a retained progress dialog at most once. The
 * dialog's LoginTask logs in to the REST store off the main thread, dismisses the dialog and
 * reports to the host through PgpCheckLoginCallback. The close button finishes the host activity.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

public class PGPSetupInfoFragment extends Fragment {

    public static final String TAG = PGPSetupInfoFragment.class.getSimpleName();
    public static final String ARG_CHECK_PGP_STATE = "ARG_CHECK_PGP_STATE";

    /**
     * Stores the values as arguments so they survive fragment recreation. LoginProgressFragment
     * later reads the same "accountIDKey" key.
     */
    public static PGPSetupInfoFragment newInstance(long accountId, boolean checkPgpState) {
        PGPSetupInfoFragment fragment = new PGPSetupInfoFragment();
        Bundle args = new Bundle();
        args.putLong("accountIDKey", accountId);
        args.putBoolean(PGPSetupInfoFragment.ARG_CHECK_PGP_STATE, checkPgpState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Progress dialog that runs the login check once per instance and hands the result to the host
     * activity, which must implement PgpCheckLoginCallback.
     */
    public static class LoginProgressFragment extends DialogFragment {

        public static final String TAG = "LoginFragment";

        private long accountId;
        private PgpCheckLoginCallback loginCallback;

        public static LoginProgressFragment newInstance(long accountId) {
            LoginProgressFragment progressFragment = new LoginProgressFragment();
            Bundle args = new Bundle();
            args.putLong("accountIDKey", accountId);
            progressFragment.setArguments(args);
            return progressFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // If the argument is missing, the task looks up ACCOUNT_ID_INVALID instead.
            accountId = getArguments().getLong("accountIDKey", AccountHelper.ACCOUNT_ID_INVALID);
            // A retained instance is not recreated on configuration changes, so onCreate, and with
            // it the task, runs only once. onAttach still re-points loginCallback at the new
            // activity.
            setRetainInstance(true);
            new LoginTask().execute();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (!(activity instanceof PgpCheckLoginCallback)) {
                throw new IllegalStateException("Parent Activity needs to implement PgpCheckLoginCallback");
            } else {
                loginCallback  = (PgpCheckLoginCallback) activity;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.progressbar_with_text_right, null);
            builder.setView(loginView);
            builder.setTitle(R.string.pgp_setup_check_status_title);

            TextView txtMessage = (TextView) loginView.findViewById(R.id.txtMessage);
            txtMessage.setText(R.string.pgp_setup_check_status_text);

            AlertDialog dialog = builder.create();
            // Touches outside the dialog do not close it; the task is what dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Returns true only when the account exists, uses the REST store and doLogin returns true.
         * A MessagingException is logged and counted as a failed login.
         */
        class LoginTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Void... params) {
                Account account = ConversionHelper.getInstance().getAccountById(accountId);

                boolean loggedIn = false;
                if (account != null) {
                    try {
                        if (account.isUsingRestStore()) {
                            // The cast relies on the isUsingRestStore check just above.
                            RESTStore restStore = (RESTStore) account.getRemoteStore();
                            loggedIn = restStore.doLogin();
                        }
                    } catch (MessagingException e) {
                        Timber.e(e, "Login failed");
                    }
                }
                return  loggedIn;
            }

            @Override
            protected void onPostExecute(Boolean loggedIn) {
                // The task can finish after the activity saved its state, where a plain dismiss
                // would throw IllegalStateException.
                dismissAllowingStateLoss();
                if (loggedIn) {
                    // PGP possibility is queried only after a successful login.
                    boolean isPgpPossible = MailProviderClient.isPGPSetupPossible(accountId);
                    loginCallback.onLoginSuccessfull(isPgpPossible);
                } else {
                    loginCallback.onLoginFailed();
                }
            }
        }
    }

    /**
     * Implemented by the host activity to receive the login check result.
     */
    public interface PgpCheckLoginCallback {
        void onLoginSuccessfull(boolean isPGPPossible);

        void onLoginFailed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing flag reads as false, so no check is run.
        boolean checkPgpState = getArguments().getBoolean(PGPSetupInfoFragment.ARG_CHECK_PGP_STATE);
        if (checkPgpState) {
            FragmentManager fm = getActivity().getFragmentManager();
            // The tag lookup stops a second dialog from being shown when the activity is recreated
            // while the retained dialog still exists.
            Fragment loginFragment = fm.findFragmentByTag(LoginProgressFragment.TAG);
            if (loginFragment == null) {
                // getLong without a default yields 0 if the id argument is missing.
                LoginProgressFragment.newInstance(getArguments().getLong("accountIDKey")).show(fm, LoginProgressFragment.TAG);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pgp_fragment_setup_needed, container, false);
        // ButterKnife.bind wires the close button to onCloseButtonClicked through the view binder.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btn_pgp_close_info)
    public void onCloseButtonClicked() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
