/*
 * Event reporting that an attachment failed to open or to download, identified by one of the two
 * code constants.
 */
package com.meltarix.portal.ui.attachment;

public class AttachmentErrorEvent implements AttachmentEvent {

    public static final int OPEN_ATTACHMENT_ERROR = 1;
    public static final int DOWNLOAD_ATTACHMENT_ERROR = 2;
    private final AttachmentToView attachment;

    private final int errorEventCode;

    /**
     * The code is stored as given and is not checked against the two constants.
     */
    public AttachmentErrorEvent(int errorEventCode, AttachmentToView attachment) {
        this.errorEventCode = errorEventCode;
        this.attachment = attachment;
    }

    public int getErrorEventCode() {
        return errorEventCode;
    }

    @Override
    public AttachmentToView getAttachment() {
        return attachment;
    }

}
