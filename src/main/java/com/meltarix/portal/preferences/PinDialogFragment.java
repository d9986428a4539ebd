/*
 * Shows a single digit-only, masked field in an alert dialog whose title follows the request code,
 * and hands the typed text back to the parent fragment. The request code travels in the fragment
 * arguments so it survives recreation, and it is passed back unchanged, letting one parent run
 * several PIN steps through the same dialog. OK, Cancel and a cancel by back press or outside
 * touch all end in notifyCallback, which reports only to a parent fragment that implements
 * PinDialogCallback.
 */
package com.meltarix.portal.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.melletix.k9.R;

/**
 * Asks for a four digit PIN. The parent fragment gets the PIN and the request code it opened the
 * dialog with: 1 and 5 ask for a new PIN, 2 and 6 for its confirmation, 3 and 4 for the current PIN.
 */
public class PinDialogFragment extends DialogFragment {

    /**
     * The fragment that opened the dialog.
     */
    public interface PinDialogCallback {
        void onPinDialogDismissed(boolean positive, int requestCode, String enteredPin);
    }

    /**
     * Argument key under which newInstance stores the request code and from which onCreateDialog
     * and onCancel read it.
     */
    private static final String ARG_REQUEST_CODE = "request_code";
    /**
     * The filter only caps the input length; a shorter PIN reaches the callback as typed.
     */
    private static final int PIN_LENGTH = 4;

    /**
     * Arguments are used instead of constructor fields because they are kept when the fragment is
     * recreated.
     */
    public static PinDialogFragment newInstance(int requestCode) {
        PinDialogFragment fragment = new PinDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
        final EditText pinField = new EditText(getActivity());
        // Number class with password variation gives a numeric keyboard and masks the digits.
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PIN_LENGTH) });

        int title;
        // Example: code 5 gives the "new" title, 6 the "confirm" title; 3, 4 and any other code
        // fall to the "enter" title.
        switch (requestCode) {
            case 1:
            case 5:
                title = R.string.lock_pin_dialog_title_new;
                break;
            case 2:
            case 6:
                title = R.string.lock_pin_dialog_title_confirm;
                break;
            default:
                title = R.string.lock_pin_dialog_title_enter;
                break;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(pinField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when the button is pressed, so the callback gets
                        // whatever is in the field at that moment.
                        notifyCallback(true, requestCode, pinField.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel still passes the typed text, with positive set to false.
                        notifyCallback(false, requestCode, pinField.getText().toString());
                    }
                })
                .create();
    }

    /**
     * A button press dismisses rather than cancels the dialog, so this runs only for back presses
     * and outside touches; the PIN is reported as an empty string.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCallback(false, getArguments().getInt(ARG_REQUEST_CODE), "");
    }

    private void notifyCallback(boolean positive, int requestCode, String pin) {
        // Only the parent fragment is asked; if the dialog was shown from an activity or the
        // parent lacks the interface, the result is dropped.
        if (getParentFragment() instanceof PinDialogCallback) {
            ((PinDialogCallback) getParentFragment()).onPinDialogDismissed(positive, requestCode, pin);
        }
    }
}
