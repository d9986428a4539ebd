/*
 * Asks the user to confirm removing an account, naming it by its stored description. On OK it
 * removes the account through UserActionPerformer and can finish the hosting activity. The
 * description is looked up once in newInstance and kept in the arguments together with the id and
 * the finish flag. onCreateDialog copies these into the fields that onClick relies on.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.ui.database.MailProviderClient;

public class ConfirmDeleteAccountDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "dialog_delete_account";

    public static final String ACCOUNT_ID = "accountId";

    public static final String ACCOUNT_DESCRIPTION = "accountDescription";

    public static final String FINISH_ON_REMOVE = "finishOnRemove";

    private long accountId;
    private boolean finishOnRemove;

    public static ConfirmDeleteAccountDialogFragment newInstance(long accountId, boolean finishOnRemove) {
        ConfirmDeleteAccountDialogFragment dialogFragment = new ConfirmDeleteAccountDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ACCOUNT_ID, accountId);
        // Stays empty if the account row is missing, so the message still formats, just without a
        // name.
        String accountDescription = "";
        Cursor account = MailProviderClient.getAccount(accountId);
        if (account != null) {
            if (account.moveToFirst()) {
                accountDescription = account.getString(account.
                        getColumnIndex("description"));
            }
            // Closed whether or not a row was found.
            account.close();
        }
        args.putString(ACCOUNT_DESCRIPTION, accountDescription);
        args.putBoolean(FINISH_ON_REMOVE, finishOnRemove);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_title);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.confirmation_dialog_title, null);

        TextView deleteAccountMessage = (TextView) view.findViewById(R.id.label_description);

        // These fields are filled again each time the dialog is built, so after recreation they
        // are set before any click can arrive.
        accountId = getArguments().getLong(ACCOUNT_ID);
        String accountDescription = getArguments().getString(ACCOUNT_DESCRIPTION);

        finishOnRemove = getArguments().getBoolean(FINISH_ON_REMOVE);

        deleteAccountMessage.setText(getString(R.string.account_delete_dlg_instructions_fmt, accountDescription));

        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        builder.setView(view);
        return builder.create();
    }




    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissed first for both buttons; cancel needs nothing further.
        dialog.dismiss();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            new UserActionPerformer().removeAccount(accountId);
            // Finishing is skipped when the activity is already finishing, so finish is not
            // requested twice.
            if (finishOnRemove && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }
    }
}
