/*
 * Shows media items as a grid or list of thumbnails loaded with Picasso, and reports a tapped item
 * to an optional listener. Thumbnail size is optional: until both dimensions are set to positive
 * values, images load at their natural size. Replacing the items notifies a full removal followed
 * by a full insertion.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerAdapter extends RecyclerView.Adapter<MediaPickerAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;
    private final Picasso picasso;
    private final List<MediaItem> mediaItems;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private OnMediaItemSelectedListener callback;

    public MediaPickerAdapter(LayoutInflater layoutInflater, Picasso picasso) {
        this.layoutInflater = layoutInflater;
        this.picasso = picasso;
        this.mediaItems = new ArrayList<>();
    }

    /**
     * Removal is notified with the old size before the new items are added, so the RecyclerView
     * never sees positions beyond the data it has. The given list is copied into this adapter's
     * own list.
     */
    public void setMediaItems(List<MediaItem> mediaItems) {
        int oldSize = this.mediaItems.size();
        this.mediaItems.clear();
        notifyItemRangeRemoved(0, oldSize);

        this.mediaItems.addAll(mediaItems);
        notifyItemRangeInserted(0, mediaItems.size());
    }

    /**
     * This only affects rows bound after the call. Rows already on screen keep their earlier size
     * until they are rebound.
     */
    public void setDesiredImageThumbnailDimensions(int widthPixels, int heightPixels) {
        this.thumbnailWidth = widthPixels;
        this.thumbnailHeight = heightPixels;
    }

    public void setOnMediaItemSelectedListener(OnMediaItemSelectedListener callback) {
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = layoutInflater.inflate(R.layout.row_media_thumbnail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MediaItem mediaItem = mediaItems.get(position);

        loadAndRenderThumbnail(mediaItem.data, holder.thumbnail);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives
                // clicks.
                if (callback != null) {
                    callback.onMediaItemSelected(mediaItem);
                }
            }
        });
    }

    private void loadAndRenderThumbnail(Uri thumbnailUrl, ImageView thumbnailTarget) {
        final RequestCreator requestCreator = picasso.load(thumbnailUrl);
        // Resizing needs both dimensions. For example, 200x0 skips the resize and loads the full
        // image. centerCrop fills the target box and trims the overflow.
        if (thumbnailWidth > 0 && thumbnailHeight > 0) {
            requestCreator.resize(thumbnailWidth, thumbnailHeight).centerCrop();
        }
        // Picasso cancels any earlier request for the same ImageView, so a recycled thumbnail does
        // not receive a previous item's image.
        requestCreator.into(thumbnailTarget);
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    public interface OnMediaItemSelectedListener {

        void onMediaItemSelected(MediaItem mediaItem);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.media_thumbnail);
        }
    }
}
