/*
 * Confirms the deletion of a folder and, on OK, shows a FolderOperationTaskFragment that carries
 * it out. The question depends on where the folder sits. When subfolders are supported and the
 * parent is not the trash, the text says the folder moves to trash; otherwise it asks for outright
 * deletion. The arguments carry the folder id, the account id and the subfolder flag, and
 * onCreateDialog copies them into fields for onClick.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.ui.database.MailProviderClient;

public class ConfirmDeleteFolderDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "dialog_delete_folder";

    public static final String FOLDER_ID = "folderId";

    public static final String ACCOUNT_ID = "accountId";

    public static final String SUBFOLDER_SUPPORTED = "subfoldersSupported";

    private long folderIdToDelete;

    private long accountId;

    private boolean subfoldersSupported;

    public static ConfirmDeleteFolderDialogFragment newInstance(long folderId, long accountId, boolean supportSubFolders) {
    ConfirmDeleteFolderDialogFragment fragment = new ConfirmDeleteFolderDialogFragment();
        Bundle args = new Bundle();
        args.putLong(FOLDER_ID, folderId);
        args.putLong(ACCOUNT_ID, accountId);
        args.putBoolean(SUBFOLDER_SUPPORTED, supportSubFolders);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        folderIdToDelete = getArguments().getLong(FOLDER_ID);
        accountId = getArguments().getLong(ACCOUNT_ID);
        subfoldersSupported = getArguments().getBoolean(SUBFOLDER_SUPPORTED);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_title);

        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        Cursor folderToDeleteCursor = MailProviderClient.getFolder(folderIdToDelete);
        Cursor parentFolderCursor = null;
        try {

            // If no folder row is found, the dialog is built with only a title and buttons, with
            // no message.
            if (folderToDeleteCursor != null && folderToDeleteCursor.moveToFirst()) {
                long parentFolderId = folderToDeleteCursor.
                        getLong(folderToDeleteCursor.getColumnIndex("parent_folder_id"));
                final String folderToDeleteName = folderToDeleteCursor
                        .getString(folderToDeleteCursor.getColumnIndex("name"));

                boolean isAlreadyInTrash = false;
                // A parent id of -1 is treated as having no parent, so no lookup is made and
                // isAlreadyInTrash stays false.
                if (subfoldersSupported && parentFolderId != -1) {
                    parentFolderCursor = MailProviderClient.getFolder(parentFolderId);

                    if (parentFolderCursor != null && parentFolderCursor.moveToFirst()) {
                        // For example, a folder whose parent has type FOLDER_TYPE_TRASH sets this
                        // to true, and the plain delete question is used because the folder is
                        // already inside the trash.
                        isAlreadyInTrash = parentFolderCursor.getInt(parentFolderCursor
                                .getColumnIndex("type")) == FolderHelper.FOLDER_TYPE_TRASH;
                    }
                }

                if (subfoldersSupported && !isAlreadyInTrash) {
                    builder.setMessage(getString(R.string.deletefolder_trashaction_question, folderToDeleteName));

                } else {
                    builder.setMessage(getString(R.string.deletefolder_action_question, folderToDeleteName));
                }


            }
            // Returning inside try still runs finally, so both cursors are closed after the dialog
            // is built; the parent cursor may still be null there.
            return builder.create();
        } finally {
            Io.closeQuietly(folderToDeleteCursor);
            Io.closeQuietly(parentFolderCursor);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (which == DialogInterface.BUTTON_POSITIVE) {

            // The subfolder flag is passed on so the task can choose the same kind of removal that
            // the question described.
            FolderOperationTaskFragment deleteFolderFragment = FolderOperationTaskFragment.newDeleteInstance(
                    getActivity(), accountId, folderIdToDelete, subfoldersSupported);

            deleteFolderFragment.show(getActivity().getSupportFragmentManager(),
                    FolderOperationTaskFragment.TAG);

        } else {
            dismiss();
        }
    }
}
