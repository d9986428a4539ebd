/*
 * Immutable pair of a numeric id and a content Uri for one media entry, with a toString for
 * logging.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import android.net.Uri;

public class MediaItem {

    public final long id;

    public final Uri data;

    public MediaItem(final long id, final Uri data) {
        super();
        this.id = id;
        this.data = data;
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "id=" + id +
                ", data=" + data +
                '}';
    }
}
