/*
 * A dialog built from two string resource ids that newInstance stores in the fragment's arguments,
 * so the title and message survive a recreation. The positive button opens the app's settings
 * through Utils.goToAppSettings; the negative one only closes the dialog.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

/**
 * Tells the user that a permission was denied for good and offers to open the app's system
 * settings, the only place left to grant it.
 */
public class PermissionDeniedHelperDialogFragment extends DialogFragment {

    public static final String TAG = PermissionDeniedHelperDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Create the dialog through this method: the framework keeps the arguments Bundle when it
     * rebuilds the fragment with the no-argument constructor, while plain fields would be lost.
     */
    public static PermissionDeniedHelperDialogFragment newInstance(int titleResId, int messageResId) {
        final PermissionDeniedHelperDialogFragment fragment = new PermissionDeniedHelperDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_MESSAGE, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires creation through newInstance, since the arguments are read without a null
        // check.
        final Bundle args = getArguments();
        // The cancel button's null listener lets the dialog dismiss itself with no further action.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.permissions_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.goToAppSettings(PermissionDeniedHelperDialogFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
