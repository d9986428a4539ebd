/*
 * Static helpers for outgoing and stored mail: hiding a batch of messages in one provider batch,
 * building a MimeMessage for the PGP compose path, and writing a message to a new body file.
 * buildPGPMessage copies the compose attachments into builder attachments and adds up a size
 * estimate. It refuses to build when that estimate passes MAIL_MAX_SIZE or the free external
 * storage that isEnoughSpace reports. The class holds no state and cannot be instantiated.
 */
package com.meltarix.portal.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import com.melletix.k9.MailApplication;
import com.melletix.k9.activity.InsertableHtmlContent;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.mail.MessageTooBigMessagingException;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NoFreeSpaceException;
import com.melletix.k9.mail.internet.MimeMessage;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.k9ui.utils.MessageBuilder;
import com.meltarix.portal.model.ComposeAttachment;
import com.meltarix.portal.model.Identity;
import com.meltarix.portal.ui.database.MailProviderBatchOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MessageHelper {

    public static final long MAIL_INVALID_ID = -444;
    public static final int NOT_HIDDEN = 0;
    public static final int HIDDEN_SWIPE_DELETED = 1;
    public static final int HIDDEN_MOVED = 2;

    public static final int MAIL_BODY_EMPTY = 0;
    public static final int MAIL_BODY_HTML = 1;
    public static final int MAIL_BODY_TEXT = 2;
    public static final int MAIL_BODY_DOWNLOADING = 3;

    /**
     * Upper bound of 10 * 1024 * 1024 for the estimate in buildPGPMessage; an estimate exactly
     * equal to it still passes, because the check uses strictly greater.
     */
    public static final long MAIL_MAX_SIZE = 10485760;

    private MessageHelper() {
    }

    /**
     * Hides a list of E-Mails.
     *
     * @param messageIds     ids of the E-Mails to hide.
     * @param hiddenReason   reason why message is hidden
     */
    public static void setMessagesHidden(final long[] messageIds, int hiddenReason) {
        // An empty array returns before any batch is opened, so nothing is committed.
        if (messageIds.length == 0) {
            return;
        }

        // The batch is started once, then gets one hide per id in array order, then is committed
        // once; duplicate ids simply queue the same update twice.
        final MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
        batchOperation.start();
        for (final Long id : messageIds) {
            batchOperation.setMessageHidden(id, hiddenReason);
        }
        // A failed commit is only logged, so callers get no exception and cannot tell whether the
        // messages were hidden.
        try {
            batchOperation.commit();
        } catch (OperationApplicationException | RemoteException e) {
            Timber.e(e, "Mails hidden failed");
        }
    }

    /**
     * Both size checks run before buildMessage, so a rejected message is never built and the
     * caller only sees the exception.
     */
    public static MimeMessage buildPGPMessage(Identity identity, List<ComposeAttachment> attachments,
                                              String subject, String textToEncrypt, String signature,
                                              InsertableHtmlContent quotedHtmlContent) throws MessagingException, NoFreeSpaceException {
        // Build MimeMessage to store it in the Outbox
        MessageBuilder builder = new MessageBuilder(MailApplication.app, identity);

        builder.setSubject(subject);
        builder.setBody(textToEncrypt);
        builder.setQuotedContent(quotedHtmlContent);
        builder.setSignature(signature);
        // Only the body's character count and the attachment sizes feed the estimate; subject,
        // signature and quoted content add nothing.
        long estimatedMessageSize = textToEncrypt.length(); // TODO: Figure out if there is a better way to estimate

        // A null or empty list leaves the builder without attachments and the estimate at the text
        // length.
        if (attachments != null && attachments.size() > 0) {
            List<MessageBuilder.Attachment> attachmentsToCopy = new ArrayList<MessageBuilder.Attachment>(attachments.size());
            for (ComposeAttachment attachment : attachments) {
                MessageBuilder.Attachment newAttachment = new MessageBuilder.Attachment();
                newAttachment.setName(attachment.getName());
                newAttachment.setUri(attachment.getLocalUri());
                newAttachment.setSize(attachment.getSize());
                newAttachment.setContentType(attachment.getContentType());
                newAttachment.setBase64EncodedSize(attachment.getBase64EncodedSize());
                attachmentsToCopy.add(newAttachment);
                estimatedMessageSize += attachment.getSize(); // note that we'll also need to take into account encoding overhead, where 8bit has almost none
            }
            builder.setAttachments(attachmentsToCopy);
        }

        // Example: 2,000 characters of text plus attachments of 6,000,000 and 5,000,000 give
        // 11,002,000, which is above 10,485,760, so the message is rejected.
        if (estimatedMessageSize > MAIL_MAX_SIZE) {
            throw new MessageTooBigMessagingException("Message is too big");
        }

        // This check comes after the size limit, so a message that is both too big and short of
        // space reports MessageTooBigMessagingException.
        if (!isEnoughSpace(estimatedMessageSize)) {
            throw new NoFreeSpaceException();
        }

        return builder.buildMessage();
    }

    public static String saveToFile(MimeMessage message, Context context, long accountId) throws MessagingException, IOException {
        File file = BodyFileHelper.getNewFile(context, accountId);
        FileOutputStream out = new FileOutputStream(file);
        try {
            message.writeTo(out);
        } finally {
            // Runs in finally so the stream is released even when writeTo throws; that exception
            // still propagates, and the file is not deleted here.
            Io.closeQuietly(out);
        }

        return file.getAbsolutePath();
    }

    @SuppressLint("NewApi")
    protected static boolean isEnoughSpace(long estimatedMessageSize) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        long storageSize;

        // The long getters exist from API 18; older releases use the int getters, cast to long
        // before multiplying so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            storageSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            @SuppressWarnings("deprecation")
            long storageAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            storageSize = storageAvailable;
        }
        // Strict comparison: an estimate equal to the free space counts as not enough. Example:
        // 4,096-byte blocks with 1,000 available give 4,096,000 bytes.
        return estimatedMessageSize < storageSize;
    }
}
