package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;

/**
 * Tells the user that the local drafts do not fit into the mail account's free space and stay on
 * the device.
 */
public class DraftsAreOverQuotaDialogFragment extends DialogFragment {

    public static DraftsAreOverQuotaDialogFragment newInstance() {
        return new DraftsAreOverQuotaDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.drafts_over_quota_title)
                .setMessage(R.string.drafts_over_quota_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
