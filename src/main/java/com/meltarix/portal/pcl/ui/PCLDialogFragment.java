/*
 * The message travels in the fragment arguments as a Parcelable and is read back in
 * onCreateDialog, which also creates the action delegate and builds the AlertDialog. The cancel
 * button and any cancelling of the dialog store "close". The positive button stores "action",
 * opens the link and dismisses the dialog through actionExecuted.
 */
package com.meltarix.portal.pcl.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

/**
 * Shows a product communication layer of type 1 as a dialog: headline, text, the action button
 * when the layer has an action, and a button to close it.
 */
public class PCLDialogFragment extends DialogFragment implements PCLActionInterface {

    private static final String KEY_PCL_MESSAGE = "KEY_PCL_MESSAGE";

    private PCLActionDelegate actionDelegate;
    private ProductCommunicationMessage pclMessage;

    public static PCLDialogFragment newInstance(final ProductCommunicationMessage pclMessage) {
        PCLDialogFragment fragment = new PCLDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PCL_MESSAGE, pclMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        pclMessage = getArguments().getParcelable(KEY_PCL_MESSAGE);
        actionDelegate = new PCLActionDelegate(getActivity(), this);
        // setShown runs only on first creation. When the dialog is rebuilt from saved state,
        // savedInstanceState is not null, so the stored shown time is not written again.
        if (savedInstanceState == null) {
            actionDelegate.setShown(pclMessage);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(pclMessage.getHeadline())
                .setMessage(pclMessage.getText())
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actionDelegate.executeClose(pclMessage);
                    }
                });
        // Without an action the dialog has only the cancel button.
        if (pclMessage.hasAction()) {
            builder.setPositiveButton(pclMessage.getActionText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionDelegate.executeAction(pclMessage);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back or a touch outside the dialog stores the close choice too, as the
        // cancel button does.
        actionDelegate.executeClose(pclMessage);
    }

    @Override
    public void actionExecuted() {
        // dismissAllowingStateLoss still dismisses after the host's state was saved, where plain
        // dismiss would throw.
        dismissAllowingStateLoss();
    }
}
