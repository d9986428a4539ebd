/*
 * Shows a progress dialog that the user cannot dismiss while a video file is prepared for upload,
 * driven entirely by events on the default EventBus. checkShow adds at most one instance under its
 * tag. The dialog listens only between onStart and onStop, updates its bar and size text from each
 * progress event, and dismisses itself on a done or failure event. The cancel view cancels the
 * Future carried by the latest progress event, so it is shown only once such an event supplies
 * one.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadDoneEvent;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadFailureEvent;
import com.meltarix.portal.mobilemessenger.library.events.FilePrepForUploadProgressEvent;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.concurrent.Future;

public class VideoPreparationDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Serves both as the tag that checkShow looks up in the fragment manager and as the log tag.
     */
    private static final String TAG = "VideoPrep";
    /**
     * Bar resolution: the event's progress is scaled to this range, so one step is 1/10000 of the
     * bar.
     */
    private static final int MAX_PROGRESS = 10000;
    private TextView textStatus;
    private ProgressBar progressBar;
    private View cancel;
    /**
     * Taken from the most recent progress event; null until one arrives, and while null a cancel
     * click does nothing.
     */
    private Future<Void> processingFuture;
    private char decimalSeparator;

    /**
     * Looks the dialog up by TAG first, so repeated calls while it is already added do not stack a
     * second dialog.
     */
    public static void checkShow(final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            final Fragment newFragment = new VideoPreparationDialog();
            fragmentManager.beginTransaction().add(newFragment, TAG).commit();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Takes the separator from the default locale's format, or falls back to '.' when that
        // format has no DecimalFormatSymbols.
        final NumberFormat numberFormat = NumberFormat.getInstance();
        if (numberFormat instanceof DecimalFormat) {
            final DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
            final DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
            decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        } else {
            decimalSeparator = '.';
        }

        // The back button and outside taps cannot close it; only the done or failure event,
        // through dismiss, does.
        setCancelable(false);
        final View rootView = inflater.inflate(R.layout.fragment_dialog_video_prep, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        textStatus = (TextView) rootView.findViewById(R.id.textViewStatus);
        cancel = rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        progressBar.setMax(MAX_PROGRESS);

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        // Posted so the scroll runs after layout, when the content height is known, leaving the
        // view scrolled to the bottom.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to the started state, so events posted while the dialog is stopped
        // are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final FilePrepForUploadProgressEvent ev) {
        // Rounds to the nearest bar step: a progress of 0.12345 gives 1234.5 + 0.5, which is cast
        // to 1235.
        final int progress = (int) ((ev.progress * MAX_PROGRESS) + 0.5);
        processingFuture = ev.processingFuture;
        // Cancel is offered only while there is a Future to cancel.
        cancel.setVisibility(processingFuture != null ? View.VISIBLE : View.INVISIBLE);
        progressBar.setProgress(progress);
        final int msgId;
        final long size;
        if (ev.sizeTranscoded > 0) {
            // 1st measurement option: transcoding status + estimated target size
            msgId = R.string.videoPrep_statusSizeTranscoded;
            size = ev.sizeTranscoded;
        } else if (ev.estimatedVideoTargetSize != null && ev.estimatedVideoTargetSize > 0) {
            // 2nd measurement option: estimate before start of transcoding
            msgId = R.string.videoPrep_statusSizeEstimated;
            size = ev.estimatedVideoTargetSize;
        } else {
            // 3rd measurement option: if neither were available, show current input file size
            msgId = R.string.videoPrep_statusSizeOriginal;
            size = ev.sizeOriginal;
        }
        // Sizes are truncated, not rounded: 3,500,000 bytes gives 3417 KB, and the middle branch
        // prints 3417/1024 = 3, the separator, then (34170/1024) % 10 = 3, so "3.3 MB". From 10240
        // KB on, only whole megabytes are shown.
        final long sizeKB = size / 1024;
        final String sizeString;
        if (sizeKB >= 10 * 1024) {
            sizeString = (sizeKB / 1024) + " MB";
        } else if (sizeKB >= 1024) {
            sizeString = (sizeKB / 1024) + Character.toString(decimalSeparator) + ((10 * sizeKB) / 1024) % 10 + " MB";
        } else {
            sizeString = sizeKB + " KB";
        }
        final String text = getString(msgId, sizeString);
        textStatus.setText(text);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final FilePrepForUploadDoneEvent ev) {
        LogUtils.d(TAG, "Closing dialog - all done");
        dismiss();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final FilePrepForUploadFailureEvent ev) {
        LogUtils.d(TAG, "Closing dialog because of failure");
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (processingFuture != null) {
            if (processingFuture.isCancelled()) {
                LogUtils.i(TAG, "Future is already canceled");
            } else {
                // Passing true interrupts the worker thread if the task is running; the result is
                // false when the task has already finished or was cancelled.
                final boolean success = processingFuture.cancel(true);
                LogUtils.d(TAG, "User wants to cancel, success: " + success);
            }
        }
    }
}
