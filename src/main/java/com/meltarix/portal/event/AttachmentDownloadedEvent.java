package com.meltarix.portal.event;

/**
 * Posted when an attachment of a mail has been downloaded.
 */
public class AttachmentDownloadedEvent {

    private final long attachmentId;
    private final long mailId;

    public AttachmentDownloadedEvent(long attachmentId, long mailId) {
        this.attachmentId = attachmentId;
        this.mailId = mailId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public long getMailId() {
        return mailId;
    }
}
