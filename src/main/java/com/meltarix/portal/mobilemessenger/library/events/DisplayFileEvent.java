/*
 * Pairs an ImageView with a message id, both in final fields, for posting as a single event.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import android.widget.ImageView;

public class DisplayFileEvent {
    public final ImageView imageView;
    public final long messageId;

    public DisplayFileEvent(ImageView imageView, long messageId) {
        this.imageView = imageView;
        this.messageId = messageId;
    }
}
