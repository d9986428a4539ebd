/*
 * Common type for attachment events, each exposing the attachment it concerns.
 */
package com.meltarix.portal.ui.attachment;

public interface AttachmentEvent {
    /**
     * A field in an interface is implicitly public static final, so this is one shared constant
     * that stays null. Implementations report their attachment only through getAttachment.
     */
    AttachmentToView attachment = null;
    AttachmentToView getAttachment();
}
