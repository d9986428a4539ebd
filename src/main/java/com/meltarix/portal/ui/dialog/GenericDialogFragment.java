/*
 * Builds a plain alert dialog from up to four optional strings: a title, a message and the texts
 * of a positive and a negative button. getGenericArgsBundle stores only the non-empty strings as
 * arguments, and onCreate copies whichever keys are present into fields. onCreateDialog then adds
 * only the parts whose field is set. Button clicks call two empty hooks that subclasses override
 * to react.
 */
package com.meltarix.portal.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;

public class GenericDialogFragment extends AbstractDialogFragment {

	public static final String TAG = "GenericDialogFragment";

	private static final String EXTRA_TITLE = "extra.title";
	private static final String EXTRA_MESSAGE = "extra.message";
	private static final String EXTRA_POSITIVE_BUTTON_TITLE = "extra.positive.button.title";
	private static final String EXTRA_NEGATIVE_BUTTON_TITLE = "extra.negative.button.title";

	private String title;
	private String message;
	private String positiveButtonText;
	private String negativeButtonText;

	public static GenericDialogFragment newInstance(final String title, final String message,
	        final String positiveButtonText, final String negativeButtonText) {
		final GenericDialogFragment fragment = new GenericDialogFragment();
		fragment.setArguments(getGenericArgsBundle(title, message, positiveButtonText, negativeButtonText));
		return fragment;
	}

	/**
	 * Protected and static so subclasses can build the same bundle in their own factories. Null
	 * and empty strings are both left out: newInstance("Delete?", "", "OK", null) stores just a
	 * title and a positive text, giving a dialog with a title, no message and only a positive
	 * button.
	 */
	protected static Bundle getGenericArgsBundle(final String title, final String message,
	        final String positiveButtonText, final String negativeButtonText) {
		final Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(title)) {
			bundle.putString(EXTRA_TITLE, title);
		}
		if (!TextUtils.isEmpty(message)) {
			bundle.putString(EXTRA_MESSAGE, message);
		}
		if (!TextUtils.isEmpty(positiveButtonText)) {
			bundle.putString(EXTRA_POSITIVE_BUTTON_TITLE, positiveButtonText);
		}
		if (!TextUtils.isEmpty(negativeButtonText)) {
			bundle.putString(EXTRA_NEGATIVE_BUTTON_TITLE, negativeButtonText);
		}
		return bundle;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments works after the fragment is recreated too, because the
		// fragment keeps its arguments; absent keys leave the field null.
		if (getArguments() != null) {
			if (getArguments().containsKey(EXTRA_TITLE)) {
				this.title = getArguments().getString(EXTRA_TITLE);
			}
			if (getArguments().containsKey(EXTRA_MESSAGE)) {
				this.message = getArguments().getString(EXTRA_MESSAGE);
			}
			if (getArguments().containsKey(EXTRA_POSITIVE_BUTTON_TITLE)) {
				this.positiveButtonText = getArguments().getString(EXTRA_POSITIVE_BUTTON_TITLE);
			}
			if (getArguments().containsKey(EXTRA_NEGATIVE_BUTTON_TITLE)) {
				this.negativeButtonText = getArguments().getString(EXTRA_NEGATIVE_BUTTON_TITLE);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (this.title != null) {
			builder.setTitle(this.title);
		}
		if (this.message != null) {
			builder.setMessage(this.message);
		}
		// These empty-text checks mirror the ones in getGenericArgsBundle, so a button is only
		// added when a non-empty label was supplied; the AlertDialog closes itself after either
		// click.
		if( !TextUtils.isEmpty( negativeButtonText ) ){
			builder.setNegativeButton( negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which ) {onNegativeButtonClicked();}
			});
		}
		if( !TextUtils.isEmpty( positiveButtonText ) ){
			builder.setPositiveButton( positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which ) {onPositiveButtonClicked();}
			});
		}
		return builder.create();
	}

	protected void onNegativeButtonClicked() {
		// do nothing
    }

	protected void onPositiveButtonClicked() {
		// do nothing
    }
}
