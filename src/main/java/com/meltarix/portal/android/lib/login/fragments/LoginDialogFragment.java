/*
 * Shows an indeterminate progress dialog while login runs. newInstance stores the title and
 * message string resource ids in the arguments, and onCreateDialog resolves them to text.
 */
package com.meltarix.portal.android.lib.login.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.android.lib.util.Constants;

public class LoginDialogFragment extends AbstractDialogFragment {

    public static final String TAG = "LoginDialogFragment";

    /**
     * Both parameters are string resource ids, not text; an invalid id makes getString in
     * onCreateDialog throw.
     */
    public static LoginDialogFragment newInstance(int title, int message) {
        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
        Bundle infos = new Bundle();
        infos.putInt(Constants.EXTRA_TITLE, title);
        infos.putInt(Constants.EXTRA_MESSAGE_ID, message);
        loginDialogFragment.setArguments(infos);
        return loginDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String title = getString(getArguments().getInt(Constants.EXTRA_TITLE));
        String message = getString(getArguments().getInt(Constants.EXTRA_MESSAGE_ID));
        final ProgressDialog pd = ProgressDialog.show(getActivity(), title, message, true);
        pd.setIndeterminate(true);
        // Disabling cancel on the fragment keeps back presses from dismissing the dialog during
        // login.
        setCancelable(false);
        return pd;
    }
}
