/*
 * Asks for a folder name in a single-line field, then renames an existing folder or creates a new
 * one under a parent through the hosting FolderManagementActivity. A folderId above zero selects
 * rename and prefills the current name from the provider; zero or less selects create. The typed
 * text is saved in onSaveInstanceState and put back on recreation, so input survives rotation. The
 * keyboard is toggled on resume and hidden when either button is pressed.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.smartdrive.utils.MailFolderNameInputFilter;
import com.meltarix.portal.android.lib.util.UI;
import com.meltarix.portal.k9ui.activity.FolderManagementActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

public class EditFolderNameFragment extends DialogFragment {

    public static final String TAG = "EditFolderNameFragment";

    private static final String EXTRA_TITLE = "title";

    private static final String EXTRA_FOLDER_ID = "folderId";

    private static final String EXTRA_PARENT_FOLDER_ID = "parentFolderId";

    private static final String EXTRA_ENTERED_NAME = "enteredName";

    private FolderManagementActivity activity;

    private long parentFolderId;

    private EditText txtUserInput;

    private long folderId;

    public static EditFolderNameFragment newInstance(String title, long parentFolderId, long  folderId) {
        EditFolderNameFragment frag = new EditFolderNameFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putLong(EXTRA_FOLDER_ID, folderId);
        args.putLong(EXTRA_PARENT_FOLDER_ID, parentFolderId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        parentFolderId = getArguments().getLong(EXTRA_PARENT_FOLDER_ID);
        folderId = getArguments().getLong(EXTRA_FOLDER_ID);
        String title = getArguments().getString(EXTRA_TITLE);
        // The host must be a FolderManagementActivity, or this cast fails.
        activity = (FolderManagementActivity) getActivity();

        InputFilter folderNameFilter = new MailFolderNameInputFilter();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        txtUserInput = new EditText(getActivity());

        // Its single element is prefixed to the name on rename; the array form lets the anonymous
        // listener capture it.
        final String[] parent = {""};

        // reload any user entered data after rotation or unrelated fragment state
        // changes
        if (savedInstanceState != null) {
            String enteredString =
                    savedInstanceState.getString(EXTRA_ENTERED_NAME);
            txtUserInput.setText(enteredString);
        } else {
            String enteredName = "";
            // Only an existing folder has its current name prefilled; a new folder starts with a
            // blank field.
            if (folderId > 0) {
                Cursor folder = MailProviderClient.getFolder(folderId);
                if (folder != null) {
                    if (folder.moveToFirst()) {
                        enteredName = folder.getString(folder.getColumnIndex("name"));
                    }
                    folder.close();
                }
            }

            txtUserInput.setText(enteredName);
        }

        // Filters apply in array order: the folder-name filter first, then a cap of 50 characters.
        txtUserInput.setFilters(new InputFilter[]{
                folderNameFilter, new InputFilter.LengthFilter(50)});
        // The visible-password variation together with no-suggestions stops the keyboard from
        // offering corrections for the name.
        txtUserInput.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(txtUserInput);
        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UI.hideSoftwareKeyboard(getActivity(), txtUserInput);

                        // Trimmed, so "  Projects " is sent as "Projects".
                        String newFolderName = txtUserInput.getText().toString().trim();
                        // The same test as in prefill decides the action: an id above zero
                        // renames, and anything else creates a folder under parentFolderId.
                        if (folderId > 0) {
                            String newName = parent[0] + txtUserInput.getText().toString().trim();
                            activity.renameFolder(folderId, newName);
                        }
                        else {
                            activity.createFolder(newFolderName, parentFolderId);
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UI.hideSoftwareKeyboard(getActivity(), txtUserInput);
                        dialog.cancel();
                    }
                });
        return alertDialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the raw, untrimmed text; onCreateDialog puts it back before any prefill from the
        // provider.
        outState.putString(EXTRA_ENTERED_NAME, txtUserInput.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        UI.toggleSoftwareKeyboard(getActivity());
    }
}
