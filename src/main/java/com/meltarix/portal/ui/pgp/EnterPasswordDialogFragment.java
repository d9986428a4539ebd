/*
 * Asks the user for the passphrase of an account's private key, shows that key's details, and
 * passes the entered text and a "store" choice to the host activity. The shouldSync argument
 * decides which interface the activity must implement, PublicKeySync when true and
 * PrivateKeyPasswordHandler otherwise, and OK, Cancel and back are all routed to that one.
 * onAttach must keep its order: injection first, because initArgs records tracking events through
 * the injected Tracker, and then initArgs, because the callback choice reads shouldSync. showError
 * shows the invalid-password hint and records a wrong-passphrase event.
 */
package com.meltarix.portal.ui.pgp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.android.pgp.db.PGPProviderClient;
import com.meltarix.android.pgp.view.KeyView;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.pgp.keychain.PublicKeySync;

import javax.inject.Inject;

import timber.log.Timber;

public class EnterPasswordDialogFragment extends DialogFragment {

    public static final String TAG = "EnterPasswordDialogFragment";
    public static final String ACCOUNT_ID_ARG = "ACCOUNT_ID";
    public static final String SHOW_ERROR_ARG = "SHOW_ERROR";
    public static final String SHOULD_SYNC = "SHOULD_SYNC";
    public static final String EXTRA_REQUEST_FEEDBACK = "EXTRA_REQUEST_FEEDBACK";

    private long accountId;
    private boolean showError;
    private boolean shouldSync;
    private EditText inputText;
    private boolean requestFeedback;
    /**
     * Only one of these two is set, depending on shouldSync; the other stays null, and every
     * callback site branches on the same flag.
     */
    private PrivateKeyPasswordHandler mPrivateKeyPasswordHandler;
    private PublicKeySync mPublicKeySync;

    /**
     * Filled by EnterPasswordDialogFragment_MembersInjector when onAttach calls inject.
     */
    @Inject Tracker trackerHelper;

    public EnterPasswordDialogFragment() {

    }

    public static EnterPasswordDialogFragment newInstance(long accountId) {
        // The short form shows no error hint, does not sync and requests no feedback.
        return newInstance(accountId, false, false, false);
    }

    public static EnterPasswordDialogFragment newInstance(long accountId, boolean showError, boolean shouldSync, boolean requestFeedback) {
        EnterPasswordDialogFragment enterPasswordDialogFragment = new EnterPasswordDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(ACCOUNT_ID_ARG, accountId);
        arguments.putBoolean(SHOW_ERROR_ARG, showError);
        arguments.putBoolean(SHOULD_SYNC, shouldSync);
        arguments.putBoolean(EXTRA_REQUEST_FEEDBACK, requestFeedback);
        enterPasswordDialogFragment.setArguments(arguments);
        return enterPasswordDialogFragment;
    }

    protected void initArgs() {
        // Null arguments leave every field at its default (account 0, all flags false), so the
        // PrivateKeyPasswordHandler path is taken. Arguments without an account id dismiss the
        // dialog and skip tracking.
        if (getArguments() != null) {
            if (getArguments().containsKey(ACCOUNT_ID_ARG)) {
                accountId = getArguments().getLong(ACCOUNT_ID_ARG);
                showError = getArguments().getBoolean(SHOW_ERROR_ARG);
                shouldSync = getArguments().getBoolean(SHOULD_SYNC);
                requestFeedback = getArguments().getBoolean(EXTRA_REQUEST_FEEDBACK);
                // Runs on each onAttach that finds an account id, so a re-attach records the event
                // again.
                trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.PGP_ENTER_PRIVATE_KEY_PHRASE);
                if(showError){
                    trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.PGP_PRIVATE_KEY_PHRASE_WRONG);
                }
            } else {
                Timber.w("No account id found -> dismissing dialog");
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must come before initArgs, which uses trackerHelper.
        ComponentProvider.getApplicationComponent().inject(this);

        initArgs();
        // A host without the required interface fails at attach with IllegalStateException, before
        // any dialog is shown.
        if (shouldSync) {
            if (activity instanceof PublicKeySync) {
                mPublicKeySync = (PublicKeySync) activity;
            } else {
                throw new IllegalStateException(activity.toString() + " must implement PublicKeySync");
            }
        } else {
            if (activity instanceof PrivateKeyPasswordHandler) {
                mPrivateKeyPasswordHandler = (PrivateKeyPasswordHandler) activity;
            } else {
                throw new IllegalStateException(activity.toString() + " must implement PrivateKeyPasswordHandler");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.pgp_please_enter_private_key);

        setDialogContent(dialogBuilder);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelPressed();
            }
        });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelPressed();
            }
        });

        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Only the release of a back press that was not cancelled acts, so onCancelPressed
                // runs once per press even though the down event is swallowed too.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        onCancelPressed();
                        dismiss();
                    }
                    // The back key is consumed here, so the default handling does not cancel again.
                    return true;
                }

                return false;
            }

        });

        AlertDialog dialog = dialogBuilder.create();
        // The window resizes for the soft keyboard instead of being covered by it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Outside touches do not close the dialog; the user leaves it only through its buttons or
        // back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void setDialogContent(AlertDialog.Builder dialogBuilder) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layout = inflater.inflate(R.layout.pgp_enter_password_dialog, null);
        KeyView ringView = (KeyView) layout.findViewById(R.id.keyring_item);
        // With no row for the account's private key, the dialog shows only an error message and
        // Cancel, with no input field and no OK button.
        Cursor c = PGPProviderClient.getPrivateKeyInfo(MailApplication.app, accountId);
        try {
            if (c != null && c.moveToFirst()) {
                // The view is filled while the cursor is still open, because the finally block
                // closes it on every path.
                ringView.updateKeyRingInfo(c, 2);
                inputText = (EditText) layout.findViewById(R.id.edt_password);
                final CheckBox storePass = (CheckBox) layout.findViewById(R.id.checkbox_store);
                // The invalid-password hint appears only when the dialog was opened with
                // showError.
                layout.findViewById(R.id.txt_password_invalid).setVisibility(showError ? View.VISIBLE : View.GONE);
                dialogBuilder.setView(layout);

                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored-passphrase event is tracked only when the box is checked; the
                        // flag itself goes to the callback either way.
                        boolean storedChecked = storePass.isChecked();
                        if (storedChecked){
                            trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.PGP_PRIVATE_KEY_PHRASE_STORED);
                        }
                        // The text is read before dismiss, and the callback receives it after the
                        // dialog is gone.
                        String password = inputText.getText().toString();
                        dismiss();
                        if(shouldSync){
                            mPublicKeySync.onPasswordEntered(password, storedChecked, requestFeedback);
                        }
                        else {
                            mPrivateKeyPasswordHandler.onPrivateKeyPasswordEntered(password, storedChecked, requestFeedback);
                        }
                    }
                });
            } else {
                dialogBuilder.setMessage(R.string.pgp_no_private_key_error);
            }
        } finally {
            Io.closeQuietly(c);
        }
    }

    /**
     * Shared by the Cancel button, the cancel listener and the back key. It passes requestFeedback
     * to whichever callback shouldSync selects.
     */
    protected void onCancelPressed(){
        if(shouldSync){
            mPublicKeySync.onCancelPrivateKeyPassword(requestFeedback);
        }
        else{
            mPrivateKeyPasswordHandler.onNoPrivateKeyPasswordEntered(requestFeedback);
        }
    }
}
