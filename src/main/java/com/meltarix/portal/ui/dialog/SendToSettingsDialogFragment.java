/*
 * Builds an alert for an account looked up by the uuid stored in the fragment arguments, whose
 * positive button opens that account's settings. On every dismissal the hosting activity, if it
 * implements SendToSettingsDialogInterface, is told so that it can show the dialog again later.
 */
package com.meltarix.portal.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.helper.Interactions;

/**
 * Tells the user that the server refused the password of an account and offers to open the
 * account's settings to correct it.
 */
public class SendToSettingsDialogFragment extends DialogFragment {

    /**
     * The activity showing the dialog; told when the dialog is gone, so it may show it again.
     */
    public interface SendToSettingsDialogInterface {
        /**
         * Called from onDismiss, whichever way the dialog closed.
         */
        void resetWrongPasswordDialogInstance();
    }

    private static final String ARG_ACCOUNT_UUID = "account_uuid";

    public static SendToSettingsDialogFragment newWrongPasswordInstance(String accountUuid) {
        SendToSettingsDialogFragment fragment = new SendToSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_UUID, accountUuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The account is looked up each time the dialog is built, including after recreation, so
        // only the uuid needs to live in the arguments.
        final Account account = Preferences.getPreferences(getActivity()).getAccount(getArguments().getString(ARG_ACCOUNT_UUID));
        // When no account has that uuid, the message shows an empty address.
        String email = account != null ? account.getEmail() : "";
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wrong_password_dialog_title)
                .setMessage(getString(R.string.wrong_password_dialog_text, email))
                .setPositiveButton(R.string.wrong_password_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Interactions.startAccountSettings(getActivity(), account);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped when the fragment is already detached, since a null activity fails instanceof.
        if (getActivity() instanceof SendToSettingsDialogInterface) {
            ((SendToSettingsDialogInterface) getActivity()).resetWrongPasswordDialogInstance();
        }
    }
}
