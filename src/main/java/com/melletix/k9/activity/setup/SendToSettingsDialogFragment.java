/*
 * Adds a check-settings dialog to the inherited wrong-password one. newCheckSettingsInstance
 * stores the account uuid in the fragment arguments. onCreateDialog looks the account up again to
 * show its address and to open its settings from the positive button.
 */
package com.melletix.k9.activity.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.helper.Interactions;

/**
 * The dialog that sends the user to an account's settings, for a refused password or for settings
 * that need checking.
 */
public class SendToSettingsDialogFragment extends com.meltarix.portal.ui.dialog.SendToSettingsDialogFragment {
    private static final String ARG_CHECK_SETTINGS_UUID = "check_settings_uuid";

    /**
     * Passes only the uuid to the newWrongPasswordInstance overload that takes a String.
     */
    public static com.meltarix.portal.ui.dialog.SendToSettingsDialogFragment newWrongPasswordInstance(Account account) {
        return newWrongPasswordInstance(account.getUuid());
    }

    public static SendToSettingsDialogFragment newCheckSettingsInstance(Account account) {
        SendToSettingsDialogFragment fragment = new SendToSettingsDialogFragment();
        Bundle args = new Bundle();
        // Only the uuid goes into the arguments, which survive recreation of the fragment; the
        // account is looked up when the dialog is built.
        args.putString(ARG_CHECK_SETTINGS_UUID, account.getUuid());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lookup gives null when the argument is absent or the account is gone, and the
        // message then gets an empty address.
        final Account account = Preferences.getPreferences(getActivity()).getAccount(getArguments().getString(ARG_CHECK_SETTINGS_UUID));
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.core_check_settings_dialog_text, account != null ? account.getEmail() : ""))
                .setPositiveButton(R.string.wrong_password_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Interactions.startAccountSettings(getActivity(), account);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
