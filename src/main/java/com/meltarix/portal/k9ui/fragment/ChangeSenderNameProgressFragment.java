/*
 * Shows a progress dialog while a background task sets a new sender name on every identity of an
 * account. The retained fragment starts the task once, in onCreate. The task logs in to the
 * account's REST store, sends each locally stored identity with the new name to the server and
 * fetches the identities again. Back on the UI thread it shows a result toast, refreshes a parent
 * AccountSettingsFragment on success, saves the name into the account and dismisses the dialog.
 */
package com.meltarix.portal.k9ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.ServerSideIdentitiesManager;
import com.meltarix.portal.model.Identity;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.IOException;

import timber.log.Timber;

public class ChangeSenderNameProgressFragment extends DialogFragment {

    public static final String TAG = "ChangeSender";

    protected final static String ARGUMENTS_EXTRA_ACCOUNT_UID = "sourceUri";

    protected final static String ARGUMENTS_EXTRA_NEWNAME = "newName";

    public static ChangeSenderNameProgressFragment newInstance(Account account, String newName) {
        ChangeSenderNameProgressFragment progressFrag = new ChangeSenderNameProgressFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENTS_EXTRA_ACCOUNT_UID, account.getUuid());
        args.putString(ARGUMENTS_EXTRA_NEWNAME, newName);
        progressFrag.setArguments(args);
        // A retained instance is not recreated on configuration change, so onCreate runs once and
        // the rename task is started only once, while the task's fragment reference stays the live
        // fragment.
        progressFrag.setRetainInstance(true);
        return progressFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String accountUid = getArguments().getString(ARGUMENTS_EXTRA_ACCOUNT_UID);
        String newName = getArguments().getString(ARGUMENTS_EXTRA_NEWNAME);
        startChangeNameTask(accountUid, newName);
    }

    /**
     * Protected so a subclass can change how the task is started; the uuid and the name arrive as
     * params[0] and params[1] in doInBackground.
     */
    protected void startChangeNameTask(String accountUid, String newName) {
        ChangeSenderNameTask task = new ChangeSenderNameTask(this);
        task.execute(accountUid, newName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.progressbar_with_text_right, null);
        builder.setView(view);

        builder.setTitle(R.string.account_settings_sent_name_progress_title);

        TextView sentNameText = (TextView) view.findViewById(R.id.txtMessage);
        sentNameText.setText(R.string.account_settings_sent_name_progress_text);

        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, so it normally stays up until onPostExecute
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Keeps the application context rather than the activity, so toasts and preferences still work
     * after the activity is recreated; the fragment reference is kept to reach its parent and to
     * dismiss it.
     */
    @SuppressLint("StaticFieldLeak")
    protected static class ChangeSenderNameTask extends AsyncTask<String, Void, Boolean> {

        private final Context context;
        private final ChangeSenderNameProgressFragment fragment;
        private Account account;
        private String newName;

        public ChangeSenderNameTask(ChangeSenderNameProgressFragment fragment) {
            super();
            this.fragment = fragment;
            // The fragment must be attached when the task is built, as it is when called from
            // onCreate, or getActivity() returns null.
            this.context = fragment.getActivity().getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String accountUid = params[0];
            // The name and the account are kept in fields because onPostExecute uses them after
            // the background work.
            newName = params[1];

            account = Preferences.getPreferences(context).getAccount(accountUid);
            Timber.d("Updating identities");

            try {
                // An unknown uuid returns false, so the failure toast is shown and nothing is
                // saved to the account.
                if (account == null) {
                    return false;
                }

                RESTStore store;
                // If the remote store is not a RESTStore, a new one is built and logged in
                // outright; an existing one logs in only if needed.
                if (!(account.getRemoteStore() instanceof RESTStore)) {
                    store = new RESTStore(account);
                    store.doLogin();
                }
                else {
                    store = (RESTStore) account.getRemoteStore();
                    store.loginIfNeeded();
                }
                LoginLogic loginLogic = store.getLoginLogic();

                ServerSideIdentitiesManager identitiesManager = new ServerSideIdentitiesManager(loginLogic, account);
                long accountId = account.getId();
                Cursor cursorIdentities = null;
                boolean noError = true;
                try {
                    cursorIdentities = MailProviderClient.getAllIdentitiesForAccount(accountId, null);

                    while (cursorIdentities != null && cursorIdentities.moveToNext()) {
                        Identity identity = new Identity(cursorIdentities);
                        identity.setName(newName);
                        // Short-circuit evaluation: once one update fails, later identities still
                        // have their name set locally, but updateIdentity is no longer called. For
                        // example, with three identities where the second fails, the third is
                        // never sent and the result is false.
                        noError = noError && identitiesManager.updateIdentity(identity);
                    }
                } finally {
                    // Runs even when an update throws, so the cursor is always released.
                    Io.closeQuietly(cursorIdentities);
                }
                // Runs whether or not any update failed.
                identitiesManager.fetchAndSaveIdentities();

                return noError;

            } catch (MessagingException | IOException me) {
                // Login and network errors end here, and the method falls through to return false.
                Timber.e(me, "Error when changing name");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(context, R.string.account_settings_sent_name_change_successful, Toast.LENGTH_LONG)
                        .show();
                // Only a parent of type AccountSettingsFragment reloads its user name preference;
                // any other parent is left as it is.
                if (fragment.getParentFragment() != null && fragment.getParentFragment()
                        instanceof AccountSettingsFragment) {
                    ((AccountSettingsFragment) fragment.getParentFragment()).initUserNamePreference();
                }
            }
            else {
                Toast.makeText(context, R.string.account_settings_sent_name_change_failed, Toast.LENGTH_LONG).show();
            }

            // The name is saved into the local account whenever the account was found, even after
            // a failed server update.
            if (account != null) {
                account.setName(newName);
                account.save(Preferences.getPreferences(context));
            }
            // dismissAllowingStateLoss avoids the exception thrown when dismissing after the
            // activity has saved its state; the isAdded check skips fragments that are no longer
            // attached.
            if (fragment.isAdded() && fragment.getFragmentManager() != null) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }
}
