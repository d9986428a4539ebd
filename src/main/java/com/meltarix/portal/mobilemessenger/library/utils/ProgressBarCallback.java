/*
 * Picasso callback that, when a load finishes, hides a progress view and shows the image view. It
 * holds both views only weakly, so a pending request does not keep them reachable.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

public class ProgressBarCallback implements Callback {
    private final WeakReference<ImageView> imageViewWeakReference;
    private final WeakReference<View> progressBarWeakReference;

    public ProgressBarCallback(ImageView imageView, View progressBar) {
        this.imageViewWeakReference = new WeakReference<>(imageView);
        this.progressBarWeakReference = new WeakReference<>(progressBar);
    }

    @Override
    public void onSuccess() {
        setVisibilityIfPossible(progressBarWeakReference, View.GONE);
        setVisibilityIfPossible(imageViewWeakReference, View.VISIBLE);
    }

    @Override
    public void onError() {
        setVisibilityIfPossible(progressBarWeakReference, View.GONE);
        setVisibilityIfPossible(imageViewWeakReference, View.VISIBLE);
    }

    private void setVisibilityIfPossible(WeakReference<? extends View> viewWeakReference, int visibility) {
        // A view that has already been collected is skipped silently.
        View view = viewWeakReference.get();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
