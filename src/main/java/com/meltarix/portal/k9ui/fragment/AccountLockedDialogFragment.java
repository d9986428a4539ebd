package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.k9.R;

/**
 * Tells the user that the provider locked the account (brand as from AccountHelper.getBrand) and
 * that it has to be unlocked on the provider's web site.
 */
public class AccountLockedDialogFragment extends DialogFragment {

    private static final String ARG_BRAND = "brand";

    public static AccountLockedDialogFragment newInstance(int brand) {
        AccountLockedDialogFragment fragment = new AccountLockedDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BRAND, brand);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.account_locked_dialog_title)
                .setMessage(R.string.account_locked_dialog_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
