/*
 * Shows a confirmation dialog before deleting, with draft or mail texts chosen by a type kept in
 * the arguments bundle so it survives recreation of the fragment. On confirm the deletion is
 * handed to whoever implements OnDeleteDialogListener; that listener is looked up at click time
 * and never stored.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;

/**
 * Asks before mails (type 1, the default) or the draft being written (type 0) are deleted. The
 * activity or parent fragment deletes on confirmation.
 */
public class ConfirmDeleteMessageDialogFragment extends DialogFragment {

    /**
     * Deletes what the dialog asked about.
     */
    public interface OnDeleteDialogListener {
        void directlyDeleteSelectedMails();
    }

    private static final String ARG_TYPE = "type";

    /**
     * An empty bundle is set at construction so setType can add to it later without replacing the
     * arguments.
     */
    public ConfirmDeleteMessageDialogFragment() {
        setArguments(new Bundle());
    }

    public void setType(int type) {
        getArguments().putInt(ARG_TYPE, type);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only type 0 selects the draft texts; a missing type reads as 1, and any other value,
        // such as 2, also gets the mail texts.
        boolean draft = getArguments().getInt(ARG_TYPE, 1) == 0;
        return new AlertDialog.Builder(getActivity())
                .setTitle(draft ? R.string.dialog_confirm_delete_draft_title : R.string.dialog_confirm_delete_title)
                .setMessage(draft ? R.string.dialog_confirm_delete_draft_message : R.string.dialog_confirm_delete_message)
                .setPositiveButton(R.string.dialog_confirm_delete_confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnDeleteDialogListener listener = getListener();
                        if (listener != null) {
                            listener.directlyDeleteSelectedMails();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Checks the parent fragment, then the target fragment, then the activity, and returns the
     * first that implements the listener; with none it returns null and the confirm button does
     * nothing.
     */
    private OnDeleteDialogListener getListener() {
        if (getParentFragment() instanceof OnDeleteDialogListener) {
            return (OnDeleteDialogListener) getParentFragment();
        }
        if (getTargetFragment() instanceof OnDeleteDialogListener) {
            return (OnDeleteDialogListener) getTargetFragment();
        }
        return getActivity() instanceof OnDeleteDialogListener ? (OnDeleteDialogListener) getActivity() : null;
    }
}
