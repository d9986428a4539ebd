package com.meltarix.portal.event;

/**
 * Posted when the download of an attachment of a mail begins.
 */
public class AttachmentDownloadStartedEvent {

    private final long attachmentId;
    private final long mailId;

    public AttachmentDownloadStartedEvent(long attachmentId, long mailId) {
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
