/*
 * Downloads one mail attachment over REST into a temporary file in the app cache and reports
 * progress on the default EventBus. downloadAttachment(AttachmentToView) records a status in the
 * mail provider and posts a started event. It then fetches the stream through the String overload
 * and hands it to saveAttachmentDataToFile. On success it stores the file URI and posts success
 * events; a null stream or a failed write resets the status and posts an error event. Both helpers
 * log failures and return null instead of throwing.
 */
package com.meltarix.portal.k9ui.restmail;

import android.net.Uri;

import com.melletix.k9.MailApplication;
import com.meltarix.portal.event.AttachmentDownloadStartedEvent;
import com.meltarix.portal.event.AttachmentDownloadedEvent;
import com.meltarix.portal.ui.attachment.AttachmentActionEvent;
import com.meltarix.portal.ui.attachment.AttachmentErrorEvent;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class RESTAttachmentHelper {

    private final RESTManager restManager;
    public static final String ATTACHMENT = "attachment_";

    public RESTAttachmentHelper(RESTManager restManager) {
        this.restManager = restManager;
    }

    public void downloadAttachment(AttachmentToView attachment) {

        // Status 3 is written before the blocking request. The outcome later overwrites it with 2
        // (success, stored with the path) or 1 (failure).
        MailProviderClient.updateAttachmentStatusById(attachment.id, 3);

        //Attachment download started
        EventBus.getDefault().post(new AttachmentDownloadStartedEvent(attachment.id, attachment.mailId));

        // This overload returns null on any exception, so a failed request lands in the error
        // branch below.
        InputStream attachmentStream = downloadAttachment(attachment.attachmentUri);

        try {
            if (attachmentStream != null) {

                Uri pathUri = saveAttachmentDataToFile(attachmentStream, attachment.id);
                if (pathUri != null) {
                    attachment.attachmentLocalPathUri = pathUri;
                    MailProviderClient.updateAttachmentLocalPathURI(attachment.id,2,pathUri.toString());
                    EventBus.getDefault().post(new AttachmentActionEvent(attachment));
                    EventBus.getDefault().post(new AttachmentDownloadedEvent(attachment.id, attachment.mailId));
                } else {
                    MailProviderClient.updateAttachmentStatusById(attachment.id,1);
                    EventBus.getDefault().post(new AttachmentErrorEvent(AttachmentErrorEvent.DOWNLOAD_ATTACHMENT_ERROR, attachment));
                }
            } else {
                MailProviderClient.updateAttachmentStatusById(attachment.id,1);
                EventBus.getDefault().post(new AttachmentErrorEvent(AttachmentErrorEvent.DOWNLOAD_ATTACHMENT_ERROR, attachment));
            }

        } finally {
            // The input stream is closed here on every path, including after a successful copy,
            // because saveAttachmentDataToFile closes only its own output stream.
            if (attachmentStream != null) {
                try {
                    attachmentStream.close();
                } catch (IOException e) {
                    Timber.e(e, "Could not close attachment stream");
                }
            }
        }
    }

    protected InputStream downloadAttachment(String uri) {
        InputStream content = null;

        try {

            HttpResponse response = restManager.doRawRequestREST(uri, null);
            // The entity's content stream is returned still open; the caller owns it and must
            // close it.
            content = response.getEntity().getContent();
        } catch (Exception e) {
            Timber.e(e, "Exception during attachment downloading");
        }

        return content;
    }


    protected Uri saveAttachmentDataToFile(InputStream inputStream, long attachmentId) {
        Uri uri = null;
        try {

            final File cacheDir = MailApplication.app.getCacheDir();
            // createTempFile inserts a generated part after the prefix. For id 42 this gives a
            // name like attachment_42…temp, so repeated downloads of one id get distinct files.
            final File tempAttachmentFile = File.createTempFile(ATTACHMENT + attachmentId, ".temp", cacheDir);

            final OutputStream outputStream = new FileOutputStream(tempAttachmentFile);


            try {
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();

            } finally {
                outputStream.close();
            }
            // This line is reached only after the copy and close succeed. On any exception the URI
            // stays null, which the caller treats as a failed download.
            uri= Uri.fromFile(tempAttachmentFile);

        } catch (Exception e) {
            Timber.e(e, "File write failed");
        }

        return  uri;

    }

}
