/*
 * Builds an alert dialog from string resource ids kept in its arguments bundle and reports button
 * taps as AlertDialogClosedEvent on the default EventBus. The event carries the caller's extras
 * bundle so a listener can tell which request it answers. The factory methods fill the arguments.
 * setTitleArgs adds title format arguments afterwards and must run after a factory call and before
 * the dialog is created. The positive button posts an event without a button code; the negative
 * button, present unless its id is -1, posts one with the button code.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.mobilemessenger.library.events.AlertDialogClosedEvent;

import de.greenrobot.event.EventBus;

public class AlertDialogFragment extends AbstractDialogFragment {

    public static final String TITLE = "title";

    /**
     * Optional key, written only by setTitleArgs; when absent the title is used unformatted.
     */
    public static final String TITLE_ARGS = "titleArg";

    public static final String MESSAGE = "message";

    public static final String MESSAGE_ARGS = "messageArgs";

    /**
     * Holds a string resource id for the button label, not the label text.
     */
    public static final String POSITIVE_BUTTON = "positiveButton";

    public static final String NEGATIVE_BUTTON = "negativeButton";

    /**
     * Caller-supplied bundle handed back unchanged in every close event.
     */
    public static final String EXTRAS = "extras";

    @SuppressWarnings("WeakerAccess")
    public static final String TAG = AlertDialogFragment.class.getSimpleName();

    public static AlertDialogFragment newInstanceWithOneButton(int title, int message, Bundle extras, String... messageArgs) {
        // The negative id -1 marks "no negative button", so the dialog shows OK only.
        return newInstance(title, message, android.R.string.ok, -1, extras, messageArgs);
    }

    public static AlertDialogFragment newInstance(int title, int message, Bundle extras, String... messageArgs) {
        return newInstance(title, message, android.R.string.ok, android.R.string.cancel, extras, messageArgs);
    }

    public static AlertDialogFragment newInstance(int title, int message, int positiveButton, int negativeButton, Bundle extras, String... messageArgs) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(MESSAGE, message);
        args.putInt(POSITIVE_BUTTON, positiveButton);
        args.putInt(NEGATIVE_BUTTON, negativeButton);
        args.putBundle(EXTRAS, extras);
        // Varargs with no arguments store an empty array rather than null, so onCreateDialog still
        // takes the formatting branch for the message.
        args.putStringArray(MESSAGE_ARGS, messageArgs);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int title = bundle.getInt(TITLE);
        int message = bundle.getInt(MESSAGE);
        // Null unless setTitleArgs was called, which selects the plain getString branch below.
        String[] titleArgs = bundle.getStringArray(TITLE_ARGS);
        String titleString;
        if(titleArgs != null) {
            titleString = getString(title, (Object[])titleArgs);
        } else {
            titleString = getString(title);
        }

        String[] messageArgs = bundle.getStringArray(MESSAGE_ARGS);
        String messageString = messageArgs != null ? getString(message, (Object[]) messageArgs) : getString(message);
        final Bundle extras = bundle.getBundle(EXTRAS);
        int positiveButton = bundle.getInt(POSITIVE_BUTTON);
        int negativeButton = bundle.getInt(NEGATIVE_BUTTON);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(titleString)
                .setMessage(messageString)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialogClosedEvent alertDialogClosedEvent = new AlertDialogClosedEvent(extras);
                        EventBus.getDefault().post(alertDialogClosedEvent);
                    }
                });
        // -1 is the one-button sentinel; any other value adds a negative button labelled from that
        // resource id.
        if(negativeButton != -1) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This event also carries which, so listeners can tell a negative tap from a
                    // positive one.
                    AlertDialogClosedEvent alertDialogClosedEvent = new AlertDialogClosedEvent(extras, which);
                    EventBus.getDefault().post(alertDialogClosedEvent);
                }
            });
        }
        return builder.create();
    }

    /**
     * Writes into the existing arguments bundle, so it needs a fragment created by one of the
     * factories; otherwise getArguments has nothing to write to.
     */
    public void setTitleArgs(String... args) {
        getArguments().putStringArray(TITLE_ARGS, args);
    }
}
