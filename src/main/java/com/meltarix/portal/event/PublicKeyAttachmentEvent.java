/*
 * Carries a Uri and an AttachmentToView, both fixed at construction. Code in the same package can
 * also read the attachment field directly.
 */
package com.meltarix.portal.event;

import android.net.Uri;

import com.meltarix.portal.ui.attachment.AttachmentToView;

public class PublicKeyAttachmentEvent {
    private final Uri uri;
    final AttachmentToView attachment;

    public PublicKeyAttachmentEvent(Uri uri, AttachmentToView attachment) {
        this.uri = uri;
        this.attachment = attachment;
    }

    public Uri getUri() {
        return uri;
    }

    public AttachmentToView getAttachment() {
        return attachment;
    }
}
