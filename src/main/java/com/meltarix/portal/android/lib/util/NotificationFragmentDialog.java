package com.meltarix.portal.android.lib.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.meltarix.portal.android.android.lib.R;

/**
* Creates a dialog to tell the user about the result of the procedure.
*/
public class NotificationFragmentDialog extends DialogFragment {

	public static final String TAG = "NotificationFragmentDialog";

	private int titleId;
	private int messageId;

	/**
	 * Static, so these are shared by all instances and replaced by every newInstance call. They
	 * are not stored in the fragment arguments.
	 */
	private static DialogInterface.OnClickListener okayClickListener;
	private static DialogInterface.OnClickListener cancelClickListener;

	/**
	 * Creates an instance of this Dialog that should be used. <b>Don't
	 * use the empty constructor, the dialog needs the arguments set here.</b>
	 * 
	 * @param okayClickListener
	 *            The click functionality to execute on okay.
	 * @param cancelClickListener
	 *            The click functionality to execute on cancel.
	 * @return a new instance of this Dialog.
	 */
	public static NotificationFragmentDialog newInstance(int titleId, int messageId,
			DialogInterface.OnClickListener okayClickListener,
			DialogInterface.OnClickListener cancelClickListener) {
		NotificationFragmentDialog.okayClickListener = okayClickListener;
		NotificationFragmentDialog.cancelClickListener = cancelClickListener;
		NotificationFragmentDialog frag = new NotificationFragmentDialog();
		Bundle args = new Bundle();
		args.putInt(Constants.EXTRA_TITLE, titleId);
		args.putInt(Constants.EXTRA_MESSAGE_ID, messageId);
		frag.setArguments(args);

		return frag;
	}

    public static void show(FragmentManager fragmentManager){
        new NotificationFragmentDialog().show(fragmentManager, TAG);
    }

    public static void dismiss(FragmentManager fragmentManager){
        // Only a dialog shown under TAG is found and dismissed.
        Fragment prev = fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids are read from the arguments, so they survive recreation of the fragment. show()
		// sets no arguments, so that dialog has no title or message.
		if (getArguments() != null) {
			titleId = getArguments().getInt(Constants.EXTRA_TITLE);
			messageId = getArguments().getInt(Constants.EXTRA_MESSAGE_ID);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(true);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		if (okayClickListener == null) {
			// Without a listener, OK only closes the dialog.
			alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do here
				}
			});
		} else {
			alert.setPositiveButton(getString(android.R.string.ok), okayClickListener);
		}
		if (cancelClickListener != null) {
			// The cancel button appears only when a cancel listener was given.
			alert.setNegativeButton(R.string.alert_abort, cancelClickListener);
		}
		AlertDialog dialog = alert.create();

		if (titleId != 0) {
			dialog.setTitle(getText(titleId));
		}
		if (messageId != 0) {
			dialog.setMessage(getText(messageId));
		}
		dialog.setCancelable(true);
		// Back still cancels the dialog, but touching outside it does not.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
			okayClickListener = null;
			cancelClickListener = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// Cancelling, for example with back, also finishes the hosting activity.
		getActivity().finish();
	}
}
