/*
 * Shows an informational dialog whose only button writes false under the chipsFirstTimeRun key of
 * the chips preferences file. Code that reads that key sees the flag as cleared from then on.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;

/**
 * Explains, once, the logo that marks recipients reached through the encrypted "E-Mail made in
 * Germany" network. Confirming it ends the first run.
 */
public class EmailMadeInGermanyDialog extends DialogFragment {

    /**
     * Both strings must match those used where the first-run flag is read, or the write here has
     * no effect there.
     */
    private static final String SHARED_PREF_NAME = "com.meltarix.portal.k9ui.chips";
    private static final String CHIPS_FIRST_TIME_RUN = "chipsFirstTimeRun";

    public static EmailMadeInGermanyDialog newInstance() {
        return new EmailMadeInGermanyDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.emig_dialog_title)
                .setMessage(R.string.emig_dialog_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written only through the OK button; closing the dialog
                        // another way, such as with back, leaves it as it was.
                        getActivity().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                                .putBoolean(CHIPS_FIRST_TIME_RUN, false).apply();
                    }
                })
                .create();
    }
}
