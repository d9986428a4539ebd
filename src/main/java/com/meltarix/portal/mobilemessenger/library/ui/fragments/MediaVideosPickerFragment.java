/*
 * Video variant of the media picker: it lists external-storage videos smaller than a byte limit
 * given at creation, newest by date taken first, and turns each row into a content URI.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaPickerActivity;

public class MediaVideosPickerFragment extends MediaPickerFragment {

    /**
     * Arguments key for the limit. newInstance writes it and onCreate reads it back, and fragment
     * arguments survive recreation.
     */
    public static final String ARG_VIDEO_SIZE_LIMIT = "video_size_limit";

    public static MediaVideosPickerFragment newInstance(long videoSizeLimit) {
        final MediaVideosPickerFragment f = new MediaVideosPickerFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong(ARG_VIDEO_SIZE_LIMIT, videoSizeLimit);
        f.setArguments(bundle);
        return f;
    }

    private long videoSizeLimit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the bundle set by newInstance; the limit is read here, before onActivityCreated
        // creates the loader.
        videoSizeLimit = getArguments().getLong(ARG_VIDEO_SIZE_LIMIT);
    }

    @Override
    protected CursorLoader createCursorLoader() {
        final String[] columns = new String[]{
                MediaStore.Video.VideoColumns._ID
        };
        // Strict less-than with a bound argument: a limit of 5000 keeps a video of 4999 bytes and
        // drops one of exactly 5000.
        final String selection = MediaStore.Video.VideoColumns.SIZE + " < ?";
        final String[] selectionArgs = new String[]{String.valueOf(videoSizeLimit)};
        final String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        return new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection,
                selectionArgs, sortOrder);
    }

    @Override
    protected int getEmptyViewText() {
        return R.string.media_picker_videos_empty;
    }

    @Override
    protected MediaItem createMediaItem(Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
        // Same mapping as for photos, but against the video content URI.
        final Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        return new MediaItem(id, uri);
    }

    @Override
    protected int getMediaType() {
        return MediaPickerActivity.MEDIA_TYPE_VIDEO;
    }
}
