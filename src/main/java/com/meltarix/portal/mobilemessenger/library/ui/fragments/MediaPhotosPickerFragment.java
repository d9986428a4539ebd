/*
 * Photo variant of the media picker: it loads the _ID of every image on external storage, newest
 * by date taken first, and turns each row into a content URI.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaPickerActivity;

public class MediaPhotosPickerFragment extends MediaPickerFragment {

    @Override
    protected CursorLoader createCursorLoader() {
        // Only the ID column is fetched because the URI is rebuilt from it; with no selection, all
        // images are listed.
        final String[] columns = new String[]{
                MediaStore.Images.ImageColumns._ID
        };
        final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                sortOrder);
    }

    @Override
    protected int getEmptyViewText() {
        return R.string.media_picker_photos_empty;
    }

    @Override
    protected MediaItem createMediaItem(Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
        // For example, an _ID of 42 gives the external images content URI followed by /42, which
        // becomes the picker's result data.
        final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        return new MediaItem(id, uri);
    }

    @Override
    protected int getMediaType() {
        return MediaPickerActivity.MEDIA_TYPE_PHOTO;
    }
}
