/*
 * Shows a blocking, indeterminate progress dialog whose title and message come from string
 * resource ids passed in the fragment arguments. newInstance stores both ids in a Bundle and
 * onCreateDialog resolves them with getString, so the fragment must be created through newInstance
 * or getArguments() is null.
 */
package com.meltarix.portal.ui.login;

import android.app.Dialog;
import android.os.Bundle;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;

import meltarix.portal.ProgressDialog;

/**
 * Simple dialog fragment which displays a progress dialog.
 * The dialog is blocking the UI interaction.
 */

public class LoginDialogFragment extends AbstractDialogFragment {

    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    public static LoginDialogFragment newInstance(final int titleId, final int messageId) {

        final LoginDialogFragment fragment = new LoginDialogFragment();
        final Bundle infos = new Bundle();
        infos.putInt(EXTRA_TITLE, titleId);
        infos.putInt(EXTRA_MESSAGE_ID, messageId);
        fragment.setArguments(infos);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final String title = getString(getArguments().getInt(EXTRA_TITLE));
        final String message = getString(getArguments().getInt(EXTRA_MESSAGE_ID));
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), title, message, true);
        dialog.setIndeterminate(true);
        // Set on the fragment rather than the dialog, so the back key and outside touches cannot
        // dismiss it while work is in progress.
        setCancelable(false);
        return dialog;
    }
}
