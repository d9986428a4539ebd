package com.meltarix.portal.android.lib.util;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments. A retained dialog is not dismissed when its view is
 * destroyed on a configuration change.
 */
public abstract class AbstractDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
