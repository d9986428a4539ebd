/*
 * Event carrying an attachment and, depending on the constructor used, either a local file or a
 * SmartDrive retriever delegate. The field that is not supplied stays null, so receivers must
 * check which one is set.
 */
package com.meltarix.portal.ui.attachment;

import com.meltarix.portal.k9ui.utils.SmartDriveRetrieverDelegate;

import java.io.File;

public class AttachmentActionEvent implements AttachmentEvent {

    private File file;
    private final AttachmentToView attachment;
    private SmartDriveRetrieverDelegate delegate;

    public AttachmentActionEvent(AttachmentToView attachment) {
        this.attachment = attachment;
    }

    /**
     * Used when the attachment's content is already available as a local file; the delegate stays
     * null.
     */
    public AttachmentActionEvent(AttachmentToView attachment, File file) {
        this.attachment = attachment;
        this.file = file;
    }

    /**
     * Used when a SmartDrive retriever delegate handles the attachment; the file stays null.
     */
    public AttachmentActionEvent(AttachmentToView attachment, SmartDriveRetrieverDelegate delegate) {
        this.attachment = attachment;
        this.delegate = delegate;
    }

    public File getFile() {
        return file;
    }

    @Override
    public AttachmentToView getAttachment() {
        return attachment;
    }

    public SmartDriveRetrieverDelegate getSmartDriveRetrieverDelegate() {
        return delegate;
    }
}
