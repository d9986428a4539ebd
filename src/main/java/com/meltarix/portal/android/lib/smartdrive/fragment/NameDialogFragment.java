/*
 * Shows an alert dialog with one filtered text field, used either to name a new folder or to
 * rename a resource, the mode being chosen by whether a resource id was put in the arguments. The
 * factory methods fill the argument Bundle, and onCreateDialog reads it back, builds the view and
 * wires the buttons. On OK the name is checked and handed to a NameDialogCallback found on the
 * parent fragment or, failing that, the activity, which also receives the validation failures.
 */
package com.meltarix.portal.android.lib.smartdrive.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.smartdrive.utils.DirectoryEditTextFilter;
import com.meltarix.portal.android.lib.smartdrive.utils.NameDialogCallback;
import com.meltarix.portal.android.lib.smartdrive.utils.WinNameValidator;

/**
 * A dialog fragment to create a new folder or to rename a resource.
 */
public class NameDialogFragment extends DialogFragment {
    protected static final String ARG_OLD_NAME = "old_name";
    protected static final String ARG_RESOURCE_ID = "resource_id";
    protected static final String ARG_TITLE = "title";
    protected static final String ARG_PARENT_CONTAINER_ID = "parent_id";

    /**
     * Filled in onCreateDialog from the arguments, so they are set again each time the dialog is
     * recreated.
     */
    EditText foldername;
    String resourceId;
    String title;
    String parentContainerId;

    public static NameDialogFragment newCreateFolderInstance(Context context, String parentContainerId) {
        NameDialogFragment frag = new NameDialogFragment();
        Bundle args = new Bundle();
        args.putString(NameDialogFragment.ARG_TITLE, context.getString(R.string.txtCreateNewFolder));
        // A null old name and a null resource id select the create-folder path in onCreateDialog
        // and in the OK handler.
        args.putString(NameDialogFragment.ARG_OLD_NAME, null);
        args.putString(NameDialogFragment.ARG_RESOURCE_ID, null);
        args.putString(NameDialogFragment.ARG_PARENT_CONTAINER_ID, parentContainerId);
        frag.setArguments(args);
        return frag;
    }

    public static NameDialogFragment newRenameInstance(Context context, String oldName, String resourceKey, String parentContainerId) {
        NameDialogFragment frag = new NameDialogFragment();
        Bundle args = new Bundle();
        args.putString(NameDialogFragment.ARG_TITLE, context.getString(R.string.txtRename));
        args.putString(NameDialogFragment.ARG_OLD_NAME, oldName);
        args.putString(NameDialogFragment.ARG_RESOURCE_ID, resourceKey);
        args.putString(NameDialogFragment.ARG_PARENT_CONTAINER_ID, parentContainerId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the fragment arguments, which the framework keeps across recreation, rather
        // than from savedInstanceState.
        resourceId = getArguments().getString(ARG_RESOURCE_ID);
        title = getArguments().getString(ARG_TITLE);
        parentContainerId = getArguments().getString(ARG_PARENT_CONTAINER_ID);

        InputFilter filter = new DirectoryEditTextFilter(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog hosts the view.
        View dialogMkdirView = inflater.inflate(R.layout.dialog_mkdir_rename, null);

        foldername = (EditText) dialogMkdirView.findViewById(R.id.dialog_new_name);
        // setFilters replaces any filters from the layout, so the directory filter is the only one
        // applied to typed text.
        foldername.setFilters(new InputFilter[]{filter});
        foldername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        final String oldName = getArguments().getString(NameDialogFragment.ARG_OLD_NAME);
        // Rename instances prefill the old name and clear the hint; create instances keep the
        // layout's hint.
        if (oldName != null) {
            foldername.setText(oldName);
            foldername.setHint("");
        }

        foldername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Enter on key-down only hides the soft keyboard and is consumed, so it is not
                // passed on to further handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(foldername.getWindowToken(), 0);
                    consumed = true;
                }
                return consumed;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogMkdirView);
        builder.setTitle(title)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        boolean success = false;
                        final String theName = foldername.getText().toString();
                        if (validateName(theName)) {
                            // A null resource id means create mode, set up by
                            // newCreateFolderInstance.
                            if (resourceId == null) {
                                success = getCallback().onCreateFolder(theName);
                            } else {
                                // The rename result is not used, so success stays false here and
                                // dismiss is called only after a successful create.
                                getCallback().onRename(resourceId, theName);
                            }
                            if (success) {
                                dismiss();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.alert_abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private boolean validateName(String theName) {
        // Example: "  " trims to empty and triggers onNameIsNull; any other text is checked by
        // WinNameValidator, with onNameNotValid on failure.
        if (theName.trim().equals("")) {
            getCallback().onNameIsNull();
        } else {
            final boolean isValid = WinNameValidator.isValid(theName);
            if (isValid) {
                return true;
            }
            getCallback().onNameNotValid();
        }
        // Reached after either failure callback, so the OK handler makes no create or rename call.
        return false;
    }


    private NameDialogCallback getCallback() {
        final NameDialogCallback callback;
        // The parent fragment takes precedence over the activity; if neither implements
        // NameDialogCallback an IllegalArgumentException is thrown.
        if (getParentFragment() != null && getParentFragment() instanceof NameDialogCallback) {
            callback = (NameDialogCallback) getParentFragment();
        } else {
            if (getActivity() != null && getActivity() instanceof NameDialogCallback) {
                callback = (NameDialogCallback) getActivity();
            } else {
                throw new IllegalArgumentException("This fragment should only be used under parent that implements CreateFolderCallback");
            }
        }
        return callback;
    }
}
