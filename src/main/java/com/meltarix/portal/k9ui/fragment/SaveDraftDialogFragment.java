/*
 * Builds a save-or-discard dialog whose message depends on whether the mail already exists as a
 * draft. The flag travels in the arguments bundle, so it is still there after the fragment is
 * recreated. Both buttons finish the hosting activity, which must be a MailComposeActivity for the
 * save button to work.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;

/**
 * Asked when the user leaves a changed mail: save it as draft, or discard the changes (for an
 * existing draft) or the mail.
 */
public class SaveDraftDialogFragment extends DialogFragment {

    private static final String ARG_EXISTING_DRAFT = "existing_draft";

    public static SaveDraftDialogFragment newInstance(boolean existingDraft) {
        SaveDraftDialogFragment fragment = new SaveDraftDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EXISTING_DRAFT, existingDraft);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean existingDraft = getArguments().getBoolean(ARG_EXISTING_DRAFT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_or_discard_draft_message_dlg_title)
                .setMessage(existingDraft ? R.string.save_or_discard_draft_message_changes
                        : R.string.save_or_discard_draft_message_instructions_fmt)
                .setPositiveButton(R.string.save_draft_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast throws ClassCastException if the dialog is shown from any other
                        // activity; saveDraft runs before finish so the compose state still exists
                        // when the draft is stored.
                        MailComposeActivity activity = (MailComposeActivity) getActivity();
                        activity.saveDraft();
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.discard_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only finishes the activity; no draft is saved or deleted here.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
