/*
 * Builds a confirmation dialog from a RequestSyncConfirmEvent and, on confirm, marks the account's
 * draft sync as confirmed and requests a refresh of the event's folder. Only plain values (byte
 * count, account uuid, folder) go into the arguments bundle, so they survive recreation, and the
 * account itself is looked up again from its uuid when the button is pressed.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.event.RequestSyncConfirmEvent;
import com.meltarix.portal.helper.DraftSyncHelper;
import com.meltarix.portal.service.ServiceCommandFactory;

/**
 * Asks before many megabytes of local drafts are uploaded. On yes the draft sync is confirmed for
 * the account (state 0) and the folder is refreshed again, which uploads them.
 */
public class DraftSyncConfirmDialogFragment extends DialogFragment {

    private static final String ARG_BYTES = "bytes";
    private static final String ARG_ACCOUNT_UUID = "account_uuid";
    private static final String ARG_FOLDER = "folder";
    private static final int DRAFT_SYNC_CONFIRMED = 0;

    /**
     * The event's account is read only for its uuid, so the fragment holds no Account object
     * across recreation.
     */
    public static DraftSyncConfirmDialogFragment newInstance(RequestSyncConfirmEvent event) {
        DraftSyncConfirmDialogFragment fragment = new DraftSyncConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_BYTES, event.getAmountToSyncBytes());
        args.putString(ARG_ACCOUNT_UUID, event.getAccount().getUuid());
        args.putString(ARG_FOLDER, event.getFolder());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String accountUuid = getArguments().getString(ARG_ACCOUNT_UUID);
        final String folder = getArguments().getString(ARG_FOLDER);
        // The byte count becomes a short, locale-formatted size string that fills the placeholder
        // of the message text.
        String size = Formatter.formatShortFileSize(getActivity(), getArguments().getLong(ARG_BYTES));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.draft_sync_confirm_title)
                .setMessage(getString(R.string.draft_sync_confirm_text, size))
                .setPositiveButton(R.string.draft_sync_confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the uuid no longer resolves to an account, for example because it was
                        // removed while the dialog was open, nothing is changed or refreshed.
                        Account account = Preferences.getPreferences(getActivity()).getAccount(accountUuid);
                        if (account != null) {
                            DraftSyncHelper.setDraftSyncState(account, DRAFT_SYNC_CONFIRMED);
                            ServiceCommandFactory.refresh(accountUuid, folder);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
