/*
 * Shows device media as a grid of thumbnails and returns the one the user taps to the hosting
 * activity. Subclasses supply the query, the empty-state text, the row-to-item mapping and the
 * media type. This base class runs the query through a LoaderManager and turns the cursor rows
 * into MediaItems for MediaPickerAdapter. On selection it sets an OK result with the item's URI
 * and media type, then finishes the activity. Views are found in onViewCreated and the load starts
 * in onActivityCreated, which relies on progress and emptyView already being set.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaPickerActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.MediaPickerAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.MediaGridItemDecoration;
import com.meltarix.portal.mobilemessenger.library.utils.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MediaPickerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, MediaPickerAdapter.OnMediaItemSelectedListener {

    protected static final String LOG_TAG = MediaPickerFragment.class.getSimpleName();

    /**
     * Loader ID passed to restartLoader; no other loader is started here.
     */
    private static final int REQ_CODE_LOAD_MEDIA = 7;

    private MediaPickerAdapter mediaPickerAdapter;

    private View progress;
    private TextView emptyView;

    /**
     * Both factories return concrete subclasses; forVideos hands the size limit to the subclass,
     * which keeps it in the fragment arguments.
     */
    public static MediaPickerFragment forPhotos() {
        return new MediaPhotosPickerFragment();
    }

    public static MediaPickerFragment forVideos(long videoSizeLimit) {
        return MediaVideosPickerFragment.newInstance(videoSizeLimit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView(view);
        progress = view.findViewById(R.id.media_progress);
        emptyView = (TextView) view.findViewById(R.id.media_empty_view);
        // getEmptyViewText returns a string resource ID, so setText resolves it.
        emptyView.setText(getEmptyViewText());
    }

    private void initRecyclerView(View view) {
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.media_recycler_view);
        // The same column count drives both the grid layout and the spacing decoration, which
        // keeps the two aligned.
        final int columnCount = getResources().getInteger(R.integer.media_picker_column_count);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        initGridSpacingDecoration(recyclerView, columnCount);
        initAdapter(recyclerView);
    }

    private void initGridSpacingDecoration(RecyclerView recyclerView, int columnCount) {
        final int spacingPx = getResources().getDimensionPixelSize(R.dimen.media_picker_thumbnail_margin);
        final MediaGridItemDecoration spacingItemDecoration =
                new MediaGridItemDecoration(spacingPx, columnCount);
        recyclerView.addItemDecoration(spacingItemDecoration);
    }

    private void initAdapter(RecyclerView recyclerView) {
        // Thumbnails load through the Picasso instance taken from the library component's
        // encrypted Picasso wrapper.
        final Picasso picasso = MessengerModule.INSTANCE.getLibComponent().getPicassoEncrypted().getPicasso();
        mediaPickerAdapter = new MediaPickerAdapter(LayoutInflater.from(getActivity()), picasso);
        mediaPickerAdapter.setOnMediaItemSelectedListener(this);
        // Thumbnail dimensions are set before the adapter is attached to the RecyclerView.
        initDesiredThumbnailDimensions();
        recyclerView.setAdapter(mediaPickerAdapter);
    }

    private void initDesiredThumbnailDimensions() {

        final int columnsCount = getResources().getInteger(R.integer.media_picker_column_count);
        // BitmapUtils computes the width from the window manager and the column count, and the
        // height from that width and the fileImageAspectRatio fraction. Both are truncated to int.
        final int scaledWidth = (int) BitmapUtils.calculateDisplayWidthFraction(
                getActivity().getWindowManager(), columnsCount);
        final int scaledHeight =
                (int) BitmapUtils.dimensionWithAspectRatio(getActivity(), R.fraction.fileImageAspectRatio, scaledWidth);
        mediaPickerAdapter.setDesiredImageThumbnailDimensions(scaledWidth, scaledHeight);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty view stays hidden and the spinner shown until onLoadFinished. restartLoader
        // discards any earlier loader with this ID, so each activity creation runs a fresh query.
        emptyView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        getLoaderManager().restartLoader(REQ_CODE_LOAD_MEDIA, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor only hides the spinner and leaves the grid and the empty view as they
        // were.
        progress.setVisibility(View.INVISIBLE);

        if (data != null) {
            LogUtils.d(LOG_TAG, "Data count: " + data.getCount());
            // With zero rows the empty text appears; otherwise the empty view stays hidden from
            // onActivityCreated and the adapter gets the new items.
            if (data.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                final List<MediaItem> mediaUrls = extractMediaItems(data);
                mediaPickerAdapter.setMediaItems(mediaUrls);
            }
        }
    }

    /**
     * Reads every row through createMediaItem. The cursor stays open, as the loader owns it. A
     * null cursor gives an empty list.
     */
    private List<MediaItem> extractMediaItems(Cursor mediaCursor) {
        List<MediaItem> mediaItems = new ArrayList<>();
        if (mediaCursor != null) {
            // Rewinds before the loop because a cursor delivered again may already have been moved
            // by an earlier pass.
            mediaCursor.moveToPosition(-1);
            while (mediaCursor.moveToNext()) {
                final MediaItem mediaItem = createMediaItem(mediaCursor);
                mediaItems.add(mediaItem);
            }
        }
        return mediaItems;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The grid is emptied when the loader resets and its cursor goes away.
        mediaPickerAdapter.setMediaItems(Collections.<MediaItem>emptyList());
    }

    @Override
    public void onMediaItemSelected(MediaItem selectedMediaItem) {
        // Result: the item's content URI as data, plus the media type from the subclass.
        Intent data = new Intent();
        data.setData(selectedMediaItem.data);
        data.putExtra(MediaPickerActivity.ARG_RESULT_MEDIA_TYPE, getMediaType());
        // The host activity gets RESULT_OK with the item URI and finishes straight away, so each
        // launch picks one item.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Builds the query for onCreateLoader, which calls it each time the loader is created.
     */
    protected abstract CursorLoader createCursorLoader();

    /**
     * Returns a string resource ID, shown when the query yields no rows.
     */
    protected abstract int getEmptyViewText();

    /**
     * Called once per row with the cursor already positioned; moving the cursor here would make
     * the loop skip rows.
     */
    protected abstract MediaItem createMediaItem(Cursor cursor);

    /**
     * Stored under ARG_RESULT_MEDIA_TYPE in the result intent.
     */
    protected abstract int getMediaType();
}
