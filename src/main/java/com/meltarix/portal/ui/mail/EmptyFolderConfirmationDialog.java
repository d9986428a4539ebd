/*
 * Builds the confirmation dialog for emptying a folder from the account and folder ids given to
 * newInstance. The checkbox only records its state in a field. The positive button does two things
 * in order: if the box was ticked, it writes show_empty_trash_confirmation as false to the app's
 * private preferences, and then it starts the empty-folder service command. Cancel closes the
 * dialog without writing anything or emptying.
 */
package com.meltarix.portal.ui.mail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;
import com.meltarix.portal.service.ServiceCommandFactory;

/**
 * Asks before all mails of a folder (trash or spam) are deleted for good. The user can turn the
 * question off; the mail list then empties the folder at once.
 */
public class EmptyFolderConfirmationDialog extends DialogFragment {

    private static final String ARG_ACCOUNT_ID = "account_id";
    private static final String ARG_FOLDER_ID = "folder_id";

    /**
     * Mirrors the single checkbox and is read only when the positive button is pressed.
     */
    private boolean doNotAskAgain;

    public static EmptyFolderConfirmationDialog newInstance(long accountId, long folderId) {
        EmptyFolderConfirmationDialog dialog = new EmptyFolderConfirmationDialog();
        Bundle args = new Bundle();
        // The ids go into the arguments bundle, which the framework keeps when it recreates the
        // fragment; onCreateDialog reads them back from there.
        args.putLong(ARG_ACCOUNT_ID, accountId);
        args.putLong(ARG_FOLDER_ID, folderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long accountId = getArguments().getLong(ARG_ACCOUNT_ID);
        final long folderId = getArguments().getLong(ARG_FOLDER_ID);
        // The one-item list starts unticked (the false in the boolean array), so doNotAskAgain
        // matches it until the user taps.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.empty_folder_dialog_title)
                .setMultiChoiceItems(new CharSequence[] { getString(R.string.empty_folder_dialog_do_not_ask) },
                        new boolean[] { false }, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                doNotAskAgain = isChecked;
                            }
                        })
                .setPositiveButton(R.string.empty_folder_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes the flag asynchronously, and this dialog only ever
                        // switches the question off, never back on.
                        if (doNotAskAgain) {
                            getActivity().getSharedPreferences("1und1MailerPreferences", Context.MODE_PRIVATE).edit()
                                    .putBoolean("show_empty_trash_confirmation", false).apply();
                        }
                        ServiceCommandFactory.emptyFolder(accountId, folderId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
