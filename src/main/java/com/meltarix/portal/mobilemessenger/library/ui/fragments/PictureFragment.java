/*
 * Shows the original image attached to one message full screen in a zoomable PhotoView, with a
 * progress bar shown while it loads. The message id travels in the arguments and becomes an image
 * URI in onCreate. onResume hides the action bar, binds PicassoEncrypted and starts the load, and
 * onPause unbinds it. The action bar is shown again only in onDestroy.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProgressBarCallback;

import javax.inject.Inject;

import uk.co.senab.photoview.PhotoView;

public class PictureFragment extends Fragment {

    /**
     * Argument key that create writes and onCreate reads.
     */
    private static final String ARG_MESSAGE_ID = "MESSAGE_ID";

    @Inject
    PicassoEncrypted picassoEncrypted;

    private PhotoView picture;

    private Uri imageUri;

    private ProgressBar progressBar;

    /**
     * The only factory that sets the message id; a fragment built without it has no arguments for
     * onCreate to read.
     */
    public static PictureFragment create(final long messageId) {
        PictureFragment result = new PictureFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_MESSAGE_ID, messageId);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        long messageId = getArguments().getLong(ARG_MESSAGE_ID);
        // The URI names the ORIGINAL file type of the message, so PicassoEncrypted serves the full
        // image rather than another variant.
        imageUri = PicassoEncrypted.createImageUri(messageId, XFile.FileType.ORIGINAL);
    }

    /**
     * Casts the host to AppCompatActivity, so the fragment must be hosted by one; when there is no
     * support action bar it only logs an error.
     */
    private void showHideActionBar(final boolean show) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            if(show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        } else {
            Log.e("Picture", "No action bar available to " + (show ? "show" : "hide"));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_picture, container, false);
        this.picture = (PhotoView) root.findViewById(R.id.picture);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        return root;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume, so the picture stays full screen after the user returns from
        // another screen.
        showHideActionBar(false);
        // Bound here and unbound in onPause, so getPicasso is used only while the fragment is
        // resumed.
        picassoEncrypted.bind();
        // Shown before each load; ProgressBarCallback receives both views so the callback can end
        // the progress state.
        progressBar.setVisibility(View.VISIBLE);

        // fit() makes Picasso wait until the PhotoView has been measured, and image_load_error is
        // shown if decoding or loading fails.
        picassoEncrypted.getPicasso().load(imageUri)
                .error(R.drawable.image_load_error)
                .fit().centerInside()
                .into(picture, new ProgressBarCallback(picture, progressBar));
    }

    @Override
    public void onPause() {
        super.onPause();
        picassoEncrypted.unbind();
    }

    @Override
    public void onDestroy() {
        // Restores the bar before super so the host activity gets its action bar back when this
        // fragment is destroyed.
        showHideActionBar(true);
        super.onDestroy();
    }
}
