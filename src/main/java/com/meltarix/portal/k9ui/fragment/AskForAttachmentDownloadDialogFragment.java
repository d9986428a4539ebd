/*
 * Shows a yes/no alert asking whether to download the missing attachments of one mail. The mail id
 * is kept in the arguments bundle so it survives recreation of the dialog. On yes, the keyboard is
 * hidden and the id is handed to the parent fragment through AskForAttachmentDownloadInterface; on
 * no, the dialog just closes.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.UI;

public class AskForAttachmentDownloadDialogFragment extends DialogFragment {
    public static final String TAG = "AskForAttachmentDownloadDialogFragment";

    public static final String ARG_MAIL_ID = "MAIL_ID";

    public static AskForAttachmentDownloadDialogFragment newInstance(long mailid) {
        AskForAttachmentDownloadDialogFragment frag = new AskForAttachmentDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MAIL_ID, mailid);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the anonymous click listener below can capture the id read from the arguments.
        final long mailIdToLoad = getArguments().getLong(ARG_MAIL_ID);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.message_compose_ask_for_attachment_download_dialog_title);
        alertDialogBuilder.setMessage(R.string.message_compose_ask_for_attachment_download_dialog_message);

        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UI.hideSoftwareKeyboard(getActivity());

                // The dialog must be shown from a child fragment manager so that getParentFragment
                // returns the implementing fragment; with no parent fragment, nothing is
                // downloaded.
                AskForAttachmentDownloadInterface fragment = (AskForAttachmentDownloadInterface) getParentFragment();
                if (fragment != null) {
                    fragment.downloadMissingAttachments(mailIdToLoad);
                }

            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.no, null);

        return alertDialogBuilder.create();
    }

    /**
     * Contract that the parent fragment implements to receive the id of the mail whose attachments
     * should be fetched.
     */
    public interface AskForAttachmentDownloadInterface {

        void downloadMissingAttachments(long mailid);

    }
}
