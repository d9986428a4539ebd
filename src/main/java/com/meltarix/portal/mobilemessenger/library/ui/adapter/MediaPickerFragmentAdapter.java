/*
 * Serves the pages of a tabbed media picker: a photo picker and, only when video sending is
 * enabled, a video picker limited to a given size. Page titles are resolved once in the
 * constructor. Each page fragment is built on demand in getItem, and getCount decides whether the
 * video page exists at all.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaPickerFragment;

public class MediaPickerFragmentAdapter extends FragmentPagerAdapter {

    private static final int FRAGMENT_PHOTOS_PICKER = 0;

    private static final int FRAGMENT_VIDEOS_PICKER = 1;

    /**
     * Number of possible pages; it sizes the title array even when only the photo page is shown.
     */
    private static final int FRAGMENTS_COUNT = 2;

    private final String[] pageTitles;

    private final long videoSizeLimit;

    private boolean sendingVideoSupported;

    public MediaPickerFragmentAdapter(Context context, FragmentManager fm, long videoSizeLimit,
                                      boolean sendingVideoSupported) {
        super(fm);
        this.sendingVideoSupported = sendingVideoSupported;

        // Both titles are filled in even if video is off, so getPageTitle works for either index.
        pageTitles = new String[FRAGMENTS_COUNT];
        pageTitles[FRAGMENT_PHOTOS_PICKER] = context
                .getString(R.string.media_picker_photos);
        pageTitles[FRAGMENT_VIDEOS_PICKER] = context
                .getString(R.string.media_picker_videos);
        this.videoSizeLimit = videoSizeLimit;
    }

    @Override
    public Fragment getItem(int position) {
        MediaPickerFragment mediaPickerFragment;

        switch (position) {
            case FRAGMENT_PHOTOS_PICKER:
                mediaPickerFragment = MediaPickerFragment.forPhotos();
                break;
            case FRAGMENT_VIDEOS_PICKER:
                // The size limit given to the constructor is passed to the video picker unchanged.
                mediaPickerFragment = MediaPickerFragment.forVideos(videoSizeLimit);
                break;
            default:
                // Positions other than 0 and 1 are rejected outright rather than falling back to a
                // default page.
                throw new IllegalArgumentException("Invalid position: " + position);
        }

        return mediaPickerFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    @Override
    public int getCount() {
        // With sendingVideoSupported false this returns 1, so the pager only ever asks for
        // position 0 and the video picker is never created.
        return sendingVideoSupported ? FRAGMENTS_COUNT : 1;
    }
}
