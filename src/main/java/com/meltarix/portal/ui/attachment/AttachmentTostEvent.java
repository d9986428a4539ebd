/*
 * Event carrying an attachment and a message; the list fragment toasts the message, skipping it
 * only when a non-null attachment belongs to another mail.
 */
package com.meltarix.portal.ui.attachment;

public class AttachmentTostEvent implements AttachmentEvent {

    private final AttachmentToView attachment;
    private final String toast;

    public AttachmentTostEvent(AttachmentToView attachment, String toast) {
        this.attachment = attachment;
        this.toast = toast;
    }

    @Override
    public AttachmentToView getAttachment() {
        return attachment;
    }

    public String getToast() {
        return toast;
    }
}
