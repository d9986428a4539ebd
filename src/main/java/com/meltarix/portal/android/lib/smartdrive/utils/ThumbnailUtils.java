package com.meltarix.portal.android.lib.smartdrive.utils;

/**
 * Utility class that generates thumbnail URLs.
 */
public class ThumbnailUtils {

    public static final int MAX_SIZE = 1920;

    public static final int THUMBNAIL_SIZE = 100;

    /**
     * Calculate a thumbnail URL starting from the original URL declared in a resource. If the URL is
     * {@code null}, {@code null} is returned instead.
     */
    public static String buildThumbnailUrl(String url, int width, int height) {
        if (url == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder(url);

        // Parameters are appended with '&', so url must already carry a query string. Example:
        // width and height of 100 add "&cmd=scale&width=100&height=100". Existing parameters are
        // not replaced.
        buffer.append("&cmd=scale").append("&width=").append(width).append("&height=").append(height);

        return buffer.toString();
    }

    /**
     * Create the thumbnail URL for the specified resource URL
     *
     * @param url The URL of the resource
     * @return The thumbnail URL or null, if the resource URL is null
     */
    public static String buildThumbnailUrl(String url) {
        // Always a square of THUMBNAIL_SIZE, 100 by 100.
        return buildThumbnailUrl(url, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }
}
