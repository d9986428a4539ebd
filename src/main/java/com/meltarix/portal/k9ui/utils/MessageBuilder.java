/*
 * Assembles a MimeMessage from the sender identity, subject, text, signature, an optional quoted
 * mail and attachments, all set before buildMessage. Text and signature form a plain part. With a
 * quote, that part is paired with an HTML part in multipart/alternative. With attachments, the
 * content becomes the first part of multipart/mixed, followed by one base64 part per attachment.
 * Attachment bytes are read through the content resolver during the build.
 */
package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.melletix.k9.activity.InsertableHtmlContent;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.BinaryBody;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.TextBody;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.model.Identity;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Builds the MIME message that is encrypted as a whole for a PGP mail: the text with signature
 * (followed by the quote's text), the quoted mail as HTML alternative, and the attachments read from their local uris.
 */
public class MessageBuilder {

    /**
     * An attachment to put into the message.
     */
    public static class Attachment {
        private String name;
        private Uri uri;
        private long size;
        private String contentType;
        private long base64EncodedSize;

        public void setName(String name) {
            this.name = name;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setBase64EncodedSize(long base64EncodedSize) {
            this.base64EncodedSize = base64EncodedSize;
        }
    }

    private final Context context;
    private final Identity identity;
    private String subject;
    private String body;
    private String signature;
    /**
     * buildMessage changes this object by setting its user content to the HTML form of the text.
     */
    private InsertableHtmlContent quotedContent;
    private List<Attachment> attachments;

    public MessageBuilder(Context context, Identity identity) {
        this.context = context;
        this.identity = identity;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setQuotedContent(InsertableHtmlContent quotedContent) {
        this.quotedContent = quotedContent;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public MimeMessage buildMessage() throws MessagingException {
        MimeMessage message = new MimeMessage();
        message.setFrom(new Address(identity.getEmail(), identity.getName()));
        message.setSubject(subject);
        message.setSentDate(new Date());

        String text = body == null ? "" : body;
        if (signature != null && !signature.isEmpty()) {
            // "-- " with its trailing space is the signature separator; body "Hi" and signature
            // "Bob" give "Hi\n-- \nBob".
            text += "\n-- \n" + signature;
        }
        // the plain part has the quote's text after the user's, as the HTML part has the quote
        MimeBodyPart textPart = new MimeBodyPart(new TextBody(quotedContent == null ? text
                : text + "\n\n" + Html.fromHtml(quotedContent.toString())), "text/plain");
        MimeBodyPart content = textPart;
        if (quotedContent != null) {
            // The plain part above was built from the quote before this call, so it holds the
            // quote without the user's text; the HTML part below is taken from the quote after
            // this call, so it carries the user's text followed by two breaks.
            quotedContent.setUserContent(HtmlConverter.textToHtmlFragment(text) + "<br><br>");
            MimeMultipart alternative = new MimeMultipart();
            alternative.setSubType("alternative");
            alternative.addBodyPart(textPart);
            alternative.addBodyPart(new MimeBodyPart(new TextBody(quotedContent.toString()), "text/html"));
            // The alternative multipart is wrapped in a body part so that it can join the mixed
            // multipart, or be taken out again with getBody below.
            content = new MimeBodyPart(alternative, null);
        }

        if (attachments == null || attachments.isEmpty()) {
            // Without attachments, the message body is the text body or the alternative multipart
            // itself, not the part that wraps it.
            message.setBody(content.getBody());
            return message;
        }

        MimeMultipart mixed = new MimeMultipart();
        mixed.setSubType("mixed");
        mixed.addBodyPart(content);
        for (Attachment attachment : attachments) {
            mixed.addBodyPart(createAttachmentPart(attachment));
        }
        message.setBody(mixed);
        return message;
    }

    /**
     * Reads the whole attachment into memory as a base64 body. The name goes into both the content
     * type's name parameter and the disposition's filename, and size is the stored size, not the
     * length read.
     */
    private MimeBodyPart createAttachmentPart(Attachment attachment) throws MessagingException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(attachment.uri);
            // openInputStream may return null, which is reported like a read failure.
            if (in == null) {
                throw new MessagingException("Attachment " + attachment.name + " can not be read");
            }
            // A missing content type falls back to the generic binary type.
            String contentType = attachment.contentType == null ? "application/octet-stream" : attachment.contentType;
            MimeBodyPart part = new MimeBodyPart(new BinaryBody(IOUtils.toByteArray(in), "base64"),
                    contentType + "; name=\"" + attachment.name + "\"");
            part.setHeader("Content-Disposition", "attachment; filename=\"" + attachment.name + "\"; size=" + attachment.size);
            return part;
        } catch (IOException e) {
            throw new MessagingException("Attachment " + attachment.name + " can not be read", e);
        } finally {
            // The stream is closed on every path, including the throws above.
            Io.closeQuietly(in);
        }
    }
}
