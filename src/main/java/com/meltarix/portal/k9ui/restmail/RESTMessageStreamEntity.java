/*
 * Serialises one mail, read from the current row of a database cursor, as a single JSON object
 * that is streamed straight into an HTTP request body. writeTo wraps the target stream in a buffer
 * and writeMessageTo emits, in order, the header, an optional PGP marker, the body and the
 * attachment list through one Jackson generator. Body text is not passed through the generator: it
 * is copied as raw bytes between hand-written quotes, from a file for sent mail or from built-up
 * HTML for drafts. The cursor must already point at the wanted row, and the entity can be written
 * only once.
 */
package com.meltarix.portal.k9ui.restmail;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.melletix.k9.MailApplication;
import com.melletix.k9.activity.InsertableHtmlContent;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.model.ComposeAttachment;
import com.meltarix.portal.model.GenericComposeAttachment;
import com.meltarix.portal.model.SmartDriveComposeAttachment;
import com.meltarix.portal.model.TrinityComposeAttachment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * HTTP entity whose content exists only while writeTo runs; nothing is held in memory beforehand.
 */
public class RESTMessageStreamEntity extends AbstractHttpEntity {
    
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    
    private static final String MAIL_CONTENT_TYPE_JSON   = "application/vnd.ui.trinity.minimalmailmessage+json";
    
    private static final String JSON_HEADER              = "mailHeader";
    private static final String JSON_HEADER_FROM         = "from";
    private static final String JSON_HEADER_TO           = "to";
    private static final String JSON_HEADER_CC           = "cc";
    private static final String JSON_HEADER_BCC          = "bcc";
    private static final String JSON_HEADER_SUBJECT      = "subject";
    private static final String JSON_HEADER_DATE         = "date";
    
    private static final String JSON_HTML_BODY           = "htmlBody";
    private static final String JSON_TEXT_BODY           = "plaintextBody";
    private static final String JSON_ATTACHMENTS         = "attachments";
    private static final String JSON_ATTACHMENT_REF      = "attachmentRef";
    private static final String JSON_ATTACHMENT_URI      = "attachmentURI";
    private static final String JSON_ATTACHMENT_FILE_NAME= "filename";
    private static final String JSON_ATTACHMENT_CONTENT_TYPE
                                                         = "contentType";
    private static final String JSON_ATTACHMENT_DATA     = "base64data";

    private static final int    STREAM_BUFFER_SIZE       = 1024;
    
    private final Cursor        mail;
    private final boolean       isDraft;
    
    List<ComposeAttachment> attachments = null;
    
    public RESTMessageStreamEntity(final Cursor mail, final List<ComposeAttachment> attachments) {
        this(mail, attachments, false);
    }
    
    public RESTMessageStreamEntity(final Cursor mail, final List<ComposeAttachment> attachments, final boolean isDraft) {
        this.mail = mail;
        this.attachments = attachments;
        this.isDraft = isDraft;
        // Every instance announces the same vendor JSON media type, whatever the draft flag.
        setContentType(new BasicHeader(HTTP_HEADER_CONTENT_TYPE, MAIL_CONTENT_TYPE_JSON));
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException("This entity is not for reading content..");
    }

    @Override
    public long getContentLength() {
        // A length of -1 tells HttpClient the size is unknown, since the JSON is produced while it
        // is sent.
        return -1;
    }

    @Override
    public boolean isRepeatable() {
        // Not repeatable, so HttpClient will not try to resend the body after a failure.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        
        final BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream, STREAM_BUFFER_SIZE);

        writeMessageTo(bufferedOutStream);

        // Both flushes are needed: the first empties the 1024-byte buffer into outStream, the
        // second pushes it on through the underlying connection stream.
        bufferedOutStream.flush();
        outStream.flush();
        
    }
    
    private void writeMessageTo(final BufferedOutputStream outStream) throws IOException {
        final JsonFactory jsonFactory = new JsonFactory();
        final JsonGenerator jsonGen = jsonFactory.createGenerator(outStream, JsonEncoding.UTF8);
        try {
            // Field order in the object is header, pgpType, body, attachments; the body must
            // follow the header because its raw writes depend on the generator being positioned
            // after a field name.
            jsonGen.writeStartObject();
            writeMessageHeader(jsonGen);
            writePgpType(jsonGen);
            writeMessageBody(jsonGen);
            writeMessageAttachments(jsonGen);
            jsonGen.writeEndObject();
            jsonGen.flush();
        } catch (final JsonGenerationException jge) {
            final IOException ioe = new IOException("JsonGenerationException during writing JSON stream");
            ioe.initCause(jge);
            throw ioe;
        } catch (final MessagingException me) {
            final IOException ioe = new IOException("MessagingException during writing JSON stream");
            ioe.initCause(me);
            throw ioe;
        }
    }
    
    private void writePgpType(final JsonGenerator jsonGen) throws IOException {
        final String pgpType = mail.getString(mail.getColumnIndex("pgpType"));
        // Only a pgpType value containing pgp/inline or pgp/mime produces the field;
        // writeMessageBody applies the same test to choose the body field name.
        if (pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"))) {
            jsonGen.writeFieldName("pgpType");
            jsonGen.writeStartObject();
            jsonGen.writeStringField("value", pgpType);
            jsonGen.writeEndObject();
        }
    }

    private void writeMessageHeader(final JsonGenerator jsonGen) throws IOException, MessagingException {
        jsonGen.writeFieldName(JSON_HEADER);
        jsonGen.writeStartObject();
        // The sender is copied as stored, while to, cc and bcc are parsed into Address objects and
        // written as arrays.
        jsonGen.writeStringField(JSON_HEADER_FROM, mail.getString(mail.getColumnIndex("from_column")));
        final String toString = mail.getString(mail.getColumnIndex("to_column"));
        final Address[] toAddresses   = Address.parseUnencoded(toString);
        final String ccString = mail.getString(mail.getColumnIndex("cc"));
        final Address[] ccAddresses   = Address.parseUnencoded(ccString);
        final String bccString = mail.getString(mail.getColumnIndex("bcc"));
        final Address[] bccAddresses  = Address.parseUnencoded(bccString);
        jsonGen.writeFieldName(JSON_HEADER_TO);
        writeAddressArray(jsonGen, toAddresses);
        jsonGen.writeFieldName(JSON_HEADER_CC);
        writeAddressArray(jsonGen, ccAddresses);
        jsonGen.writeFieldName(JSON_HEADER_BCC);
        writeAddressArray(jsonGen, bccAddresses);
        jsonGen.writeStringField(JSON_HEADER_SUBJECT, mail.getString(mail.getColumnIndex("subject")));
        // The date goes out as the cursor's long value, not as a formatted string.
        jsonGen.writeNumberField(JSON_HEADER_DATE, mail.getLong(mail.getColumnIndex("date")));

        jsonGen.writeEndObject();
    }
    
    private void writeMessageBody(final JsonGenerator jsonGen) throws IOException, MessagingException {
        String         messageContent;
        String quotedContent;

        final String pgpType = mail.getString(mail.getColumnIndex("pgpType"));
        // PGP mail is sent as plaintextBody so the encrypted text is not treated as HTML; all
        // other mail uses htmlBody.
        if (pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"))) {
            jsonGen.writeFieldName(JSON_TEXT_BODY);
        } else {
            jsonGen.writeFieldName(JSON_HTML_BODY);
        }
        final String bodyUriString = mail.getString(mail.getColumnIndex("body"));
        final Uri bodyUri = getUriFromString(bodyUriString);
        // Each early exit still writes an empty string, because the field name has already been
        // written and needs a value.
        if (bodyUri == null) {
            writeStringValueForBody(jsonGen, "");
            return;
        }
        // Non-draft bodies are streamed unchanged from their file; only drafts are rebuilt with
        // signature and quote below.
        if(!isDraft){
            final File bodyFile = BodyFileHelper.getFileFromFileUri(bodyUri);
            if (!bodyFile.exists()){
                writeStringValueForBody(jsonGen, "");
                return;
            }
            writeStringValueFromFile(jsonGen, bodyFile);
            return;
        }
        messageContent = getDataFromFileUri(bodyUri);
        quotedContent = mail.getString(mail.getColumnIndex("quotedBody"));
        // Without text the quote still goes out, so a draft of only a quote keeps it.
        if(messageContent == null || messageContent.isEmpty() && TextUtils.isEmpty(quotedContent)){
            writeStringValueForBody(jsonGen, "");
            return;
        }
        // For example, text "Hi" with signature "Bob" becomes "Hi\nBob" before conversion to an
        // HTML fragment.
        messageContent += "\n" + mail.getString(mail.getColumnIndex("signature"));
        messageContent = HtmlConverter.textToHtmlFragment(messageContent);
        if (!TextUtils.isEmpty(quotedContent)) {
            final InsertableHtmlContent insertable = new InsertableHtmlContent();
            insertable.insertContent(quotedContent);
            // The user's text is placed before the quoted HTML, separated by two line breaks added
            // on the next line.
            insertable.setInsertionLocation(InsertableHtmlContent.InsertionLocation.BEFORE_QUOTE);
            messageContent += "<br><br>";
            insertable.setUserContent(messageContent);
            messageContent = insertable.toString();
        }
        writeStringValueForBody(jsonGen, messageContent);
        
    }

    /**
     * Overridable hook, so a subclass can supply draft text without going through BodyFileHelper.
     */
    protected String getDataFromFileUri(final Uri fileUri){
        return BodyFileHelper.getDataFromFileUri(MailApplication.app, fileUri);
    }

    protected Uri getUriFromString(String bodyUriString) {
        return BodyFileHelper.getUriFromString(bodyUriString);
    }

    private void writeStringValueFromFile(final JsonGenerator jsonGen, final File bodyFile) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(bodyFile);
        // This is an ugly hack as the JsonGenerator implementation 
        // has the semantics, that it needs to write a field value before it is possible to
        // write ‘raw’ data.
        jsonGen.writeRawValue("");
        // The opening quote is written raw; the file bytes follow directly and the closing quote
        // below ends the JSON string.
        jsonGen.writeRaw("\"");
        // Flushing moves the generator's internal buffer into the output stream, so the field name
        // and quote land before the bytes written around the generator.
        jsonGen.flush();
        // The file is copied through a JsonStringOutputStream that wraps the generator's own
        // output target, bypassing the generator for the content itself.
        final JsonStringOutputStream jsonStringOutputStream = new JsonStringOutputStream((OutputStream) jsonGen.getOutputTarget());
        IOUtils.copy(fis, jsonStringOutputStream);
        jsonStringOutputStream.flush();
        // See the note above.
        jsonGen.writeRaw("\"");
        } finally {
            Io.closeQuietly(fis);
        }
    }

    private void writeStringValueForBody(final JsonGenerator jsonGen, final String messageContent) throws IOException {
        // This is an ugly hack as the JsonGenerator implementation 
        // has the semantics, that it needs to write a field value before it is possible to
        // write ‘raw’ data.
        jsonGen.writeRawValue("");
        jsonGen.writeRaw("\"");
        // Same flush-before-bypass order as in writeStringValueFromFile; without it the content
        // could appear ahead of the field name.
        jsonGen.flush();
        
        final JsonStringOutputStream jsonStringOutputStream = new JsonStringOutputStream((OutputStream) jsonGen.getOutputTarget());
        jsonStringOutputStream.write(messageContent.getBytes());
        jsonStringOutputStream.flush();
        
        // See the note above.
        jsonGen.writeRaw("\"");
    }

    private void writeMessageAttachments(final JsonGenerator jsonGen) throws IOException {
        // The attachments array is always present; an empty list yields [].
        jsonGen.writeArrayFieldStart(JSON_ATTACHMENTS);

        for (final ComposeAttachment attachment : attachments) {
            writeMessageAttachment(jsonGen, attachment);
        }
        
        jsonGen.writeEndArray();
    }
    
    private void writeMessageAttachment(final JsonGenerator jsonGen, final ComposeAttachment attachment) throws IOException {
        jsonGen.writeStartObject();
        // Every attachment object carries contentType and filename; at most one source field
        // follows, chosen by the attachment's concrete type.
        jsonGen.writeStringField(JSON_ATTACHMENT_CONTENT_TYPE, attachment.getContentType());
        jsonGen.writeStringField(JSON_ATTACHMENT_FILE_NAME, attachment.getName());
        if (attachment instanceof SmartDriveComposeAttachment) {
            final String uri = ((SmartDriveComposeAttachment) attachment).getDownloadUri();
            jsonGen.writeStringField(JSON_ATTACHMENT_URI, uri);
        } else if (attachment instanceof TrinityComposeAttachment) {
            String ref = ((TrinityComposeAttachment) attachment).downloadUri;
            // The two replacements strip path parts, e.g. "../Mail/abc" becomes "../abc" and then
            // "abc".
            ref = ref.replace("Mail/", "");
            ref = ref.replace("../", "");
            jsonGen.writeStringField(JSON_ATTACHMENT_REF, ref);
        } else if (attachment instanceof GenericComposeAttachment) {
            final Uri uri = attachment.getUri();
            jsonGen.writeFieldName(JSON_ATTACHMENT_DATA);
            final InputStream attachmentStream = MailApplication.app.getContentResolver().openInputStream(uri);
            try {
                // A length of -1 makes Jackson read the stream to its end and write it as a Base64
                // string.
                jsonGen.writeBinary(attachmentStream, -1);
            } finally {
                Io.closeQuietly(attachmentStream);
            }
        }
        jsonGen.writeEndObject();
    }
    
    private void writeAddressArray(final JsonGenerator jsonGen, final Address[] addresses) throws IOException {
        jsonGen.writeStartArray();
        // Each address becomes one JSON string built from its toString form.
        for (final Address address : addresses) {
            jsonGen.writeString(address.toString());
        }
        jsonGen.writeEndArray();
    }

}
