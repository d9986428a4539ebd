/*
 * Builds compose attachments from content or file Uris and resolves download locations for
 * cloud-backed attachments. createGenericAttachmentFromUri asks the ContentResolver for name and
 * size, then fills any gaps from the Uri path, the extension's MIME type, the file length or a
 * descriptor's stat size. collectSmartDriveUris walks a list and sets download Uris: SmartDrive
 * attachments through a resource sync after the RESTStore login, Trinity attachments by stripping
 * their scheme.
 */
package com.meltarix.portal.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.melletix.k9.MailApplication;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeUtility;
import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseInfo;
import com.meltarix.portal.android.lib.smartdrive.business.SlimRestFSClientImpl;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.restmail.RESTTransport;
import com.meltarix.portal.model.ComposeAttachment;
import com.meltarix.portal.model.GenericComposeAttachment;
import com.meltarix.portal.model.SmartDriveComposeAttachment;
import com.meltarix.portal.model.TrinityComposeAttachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class AttachmentHelper {
    /**
     * Factor that turns the raw size into the base64 size; at 1.0 the two match.
     */
    public static final double BASE_64_ENCODING_RATE = 1.0D;

    /**
     * Uri schemes checked when the provider reports no usable size.
     */
    public static final String FILE = "file";
    public static final String CONTENT = "content";

    private AttachmentHelper() {}

    public static GenericComposeAttachment createGenericAttachmentFromUri(Context context, Uri uri) {

        // Stays 0 unless a later step finds a size, so 0 means unknown.
        long size = 0;
        String name = null;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor metadataCursor = contentResolver.query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);

        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    // Columns are read by position, matching the projection order: 0 is the
                    // display name and 1 is the size.
                    name = metadataCursor.getString(0);
                    size = metadataCursor.getInt(1);
                }
            } finally {
                metadataCursor.close();
            }
        }

        // Get the name of the attachment
        if (name == null) {
            // Without a provider name, the last path segment is used; for example, a path ending
            // in docs/report.pdf gives report.pdf.
            name = uri.getLastPathSegment();
        }

        // Get the type of the attachment
        String contentType = contentResolver.getType(uri);
        if (contentType == null) {
            contentType = MimeUtility.getMimeTypeByExtension(name);
        }

        // Get the size of the attachment
        if (size <= 0) {
            // A missing or non-positive size triggers a second lookup. File Uris use File.length,
            // content Uris use a read-only descriptor's stat size, and any other scheme keeps 0.
            if (FILE.equals(uri.getScheme())) {
                if (uri.getPath() != null) {
                    File f = new File(uri.getPath());
                    size = f.length();
                }
            } else if (CONTENT.equals(uri.getScheme())) {
                ParcelFileDescriptor fileDescriptor;
                try {
                    fileDescriptor = contentResolver.openFileDescriptor(uri, "r");
                    if (fileDescriptor != null) {
                        size = fileDescriptor.getStatSize();
                        try {
                            fileDescriptor.close();
                        } catch (IOException e) {
                            Timber.e(e, "ParcelFileDescriptor.close()");
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is only logged, and the size keeps its earlier value.
                    Timber.e(e, "contentResolver.openFileDescriptor(uri, r).getStatSize()");
                }
            }
        }

        GenericComposeAttachment attachment = new GenericComposeAttachment();
        attachment.setUri(uri);
        // The same Uri serves as both the remote and the local Uri.
        attachment.setLocalUri(uri);
        attachment.setContentType(contentType);
        attachment.setName(name);
        attachment.setSize(size);
        // Example: a size of 2048 gives a base64 size of 2048, and the int cast drops any
        // fraction.
        attachment.setBase64EncodedSize((int) (size * BASE_64_ENCODING_RATE));
        return attachment;
    }

    /**
     * Only SmartDrive and Trinity attachments are changed; all others are left as they are.
     */
    public static void collectSmartDriveUris(List<ComposeAttachment> attachments, RESTStore store) throws MessagingException {
        for (ComposeAttachment attachment : attachments) {
            if (attachment instanceof SmartDriveComposeAttachment) {
                try {
                    // Login is done for each SmartDrive attachment inside the loop. A null manager
                    // or account aborts the whole pass with a MessagingException.
                    RESTManager restManager = store.getRESTManagerAndLoginIfNecessary();
                    if (restManager == null || restManager.getAccount() == null) {
                        throw new MessagingException("RESTManager == null OR account == null", false);
                    }
                    SmartDriveCommunicator smartDriveCommunicator =
                            new SmartDriveCommunicator(MailApplication.app.getApplicationContext(),
                                    restManager.getLoginLogic(), restManager.getAccount().getUuid());
                    SlimRestFSClientImpl slimClient = new SlimRestFSClientImpl(smartDriveCommunicator);
                    // The SmartDrive prefix is stripped from the Uri string, and the rest is the
                    // resource URL passed to performResourceSync.
                    String resourceUrl = attachment.getUri().toString().replace(RESTTransport.SMARTDRIVE_URI_ATTACHMENT, "");
                    ResponseInfo info = slimClient.performResourceSync(null, resourceUrl);
                    ((SmartDriveComposeAttachment) attachment).setDownloadUri(info.meta.downloadURI);
                } catch (IllegalArgumentException | SmartDriveException e) {
                    // Argument and SmartDrive errors are rethrown as MessagingException with the
                    // cause kept.
                    throw new MessagingException("Error while connecting to SmartDrive", false, e);
                }
            } else if (attachment instanceof TrinityComposeAttachment) {
                String resourceUrl = attachment.getUri().toString().replace("trinity://", "");
                ((TrinityComposeAttachment) attachment).setDownloadUri(resourceUrl);
            }
        }
    }
}
