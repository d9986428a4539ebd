/*
 * Carries encrypted file-transfer data inside an XMPP stanza: one encrypted meta block for the
 * whole transfer and, for each file, its store and reference ids, the upload IV and MAC, and the
 * file's own encrypted meta block. The constructor rejects any file lacking one of these fields,
 * toXML writes them under a filetransfer element with a keyblock attribute, and the nested
 * Provider reads the same layout back. Parsed files go through the same constructor, so an
 * incoming element with an incomplete file fails to parse with an IllegalArgumentException.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileExtension implements ExtensionElement {

    protected static final Logger LOG = Logger.getLogger("File");
    /**
     * The caller's list and its XFile objects are kept by reference, so changes made after
     * construction show up in toXML.
     */
    private final List<XFile> files;
    private final EncryptionResult encryptedMetaType;
    private final String keyBlock;

    public FileExtension(final List<XFile> files, final EncryptionResult encryptedMetaType, final String keyBlock) {
        this.files = files;
        this.encryptedMetaType = encryptedMetaType;
        this.keyBlock = keyBlock;
        //Meta data pre condition check
        for (XFile file : files) {
            // Fields are checked in a fixed order and only the first missing one is reported; a
            // file lacking both ref id and iv fails with "ref id". An empty list passes.
            String missingItems = null;
            if (file.getStoreId() == null) {
                missingItems = "store id";
            } else if (file.getReferenceId() == null) {
                missingItems = "ref id";
            } else if (file.getEncryptedUploadFileIv() == null) {
                missingItems = "iv";
            } else if (file.getEncryptedUploadFileMac() == null) {
                missingItems = "mac";
            } else if (file.getEncryptedFileType() == null) {
                missingItems = "type";
            }
            if (missingItems != null) {
                throw new IllegalArgumentException("File " + file.getId() + ": " + missingItems);
            }
        }
    }

    public static final String ELEMENT_NAME = "filetransfer";
    public static final String NAME_SPACE = "urn:1and1:xmpp:encrypted";
    public static final String KEYBLOCK = "keyblock";
    protected static final String STORE = "store";
    protected static final String FILEREF = "fileref";
    protected static final String IV = "iv";
    protected static final String MAC = "mac";
    protected static final String META = "meta";
    protected static final String CIPHERTEXT = "ciphertext";
    protected static final String FILE = "file";

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    public List<XFile> getFiles() {
        return files;
    }

    public EncryptionResult getEncryptedMetaType() {
        return encryptedMetaType;
    }

    public String getKeyBlock() {
        return keyBlock;
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder sb = new XmlStringBuilder();
        // The namespace is written as a plain xmlns attribute after the keyblock attribute.
        sb.halfOpenElement(ELEMENT_NAME).attribute(KEYBLOCK, keyBlock)
                .attribute("xmlns", NAME_SPACE).rightAngleBracket();
        // Add META TYPE
        sb.halfOpenElement(META).rightAngleBracket();
        // Dereferences encryptedMetaType, whose EncryptionResult already supplies Base64 strings
        // for ciphertext, IV and MAC.
        sb.element(CIPHERTEXT, encryptedMetaType.getEncryptedDataBase64());
        sb.element(IV, encryptedMetaType.getIvBase64());
        sb.element(MAC, encryptedMetaType.getHmacBase64());
        sb.closeElement(META);

        for (XFile xFile : files) {
            sb.halfOpenElement(FILE).rightAngleBracket();
            // ReferenceId and Location
            sb.element(STORE, xFile.getStoreId());
            sb.element(FILEREF, xFile.getReferenceId());
            // Raw IV and MAC bytes are Base64-encoded here, matching the decoding done in
            // parseFile.
            sb.element(IV, StringUtils.toBase64(xFile.getEncryptedUploadFileIv()));
            sb.element(MAC, StringUtils.toBase64(xFile.getEncryptedUploadFileMac()));
            // File Meta Data
            sb.halfOpenElement(META).rightAngleBracket();
            final EncryptionResult meta = xFile.getEncryptedFileType();
            // The constructor already checked this, but the XFile objects are shared and can be
            // changed afterwards, so the check is repeated at write time and the failure is
            // reported to analytics before it is thrown.
            if(meta == null) {
                final IllegalStateException ex = new IllegalStateException("File has no encrypted meta info: ID=" + xFile.getFileId() + ", ref=" + xFile.getReferenceId() + ", store=" + xFile.getStoreId() + ", hasUploadURL=" + (xFile.getUploadUrl() != null));
                AnalyticsTrackerInstance.trackException(ex);
                throw ex;
            }
            sb.element(CIPHERTEXT, meta.getEncryptedDataBase64());
            sb.element(IV, meta.getIvBase64());
            sb.element(MAC, meta.getHmacBase64());
            sb.closeElement(META);
            sb.closeElement(FILE);
        }
        sb.closeElement(ELEMENT_NAME);
        return sb.toString();
    }

    @Override
    public String toString() {
        // Delegates to toXML, so the string form is the full serialized element.
        return toXML().toString();
    }

    public static class Provider extends ExtensionElementProvider<FileExtension> {

        private final DateFormat dateFormat;

        public Provider() {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public FileExtension parse(XmlPullParser xmlPullParser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            final List<XFile> xFiles = new ArrayList<>();
            EncryptionResult metaType = null;
            byte[] keyblockId;
            Integer eventType = xmlPullParser.getEventType();

            String keyBlock = xmlPullParser.getAttributeValue(null, KEYBLOCK);
            keyblockId = StringUtils.decodeBase64(keyBlock);

            // Walks events until the closing filetransfer tag, matched in exact case, or the end
            // of input. Child tags are matched lower-cased, so META or File also match, and a
            // later top-level meta replaces an earlier one.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                final String tag = xmlPullParser.getName();
                if(eventType == XmlPullParser.END_TAG && ELEMENT_NAME.equals(tag)) {
                    break;
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (tag.toLowerCase(Locale.US)) {
                            case META:
                                metaType = parseMeta(xmlPullParser, eventType);
                                break;
                            case FILE:
                                // parseFile consumes everything up to the file's closing tag, so
                                // this loop never sees the file's inner meta, iv or mac elements
                                // and the transfer-wide meta is not overwritten.
                                final XFile xFile = parseFile(xmlPullParser, eventType, keyblockId);
                                xFiles.add(xFile);
                                break;
                        }
                            break;
                    }
                // After parseMeta or parseFile returns, the parser sits on that element's closing
                // tag, and this call moves past it.
                eventType = xmlPullParser.next();
                }
            // With no top-level meta element, metaType stays null here.
            return new FileExtension(xFiles, metaType, keyBlock);
            }

        private XFile parseFile(final XmlPullParser xmlPullParser, final Integer eventType, final byte[] keyblockId) throws IOException, XmlPullParserException {
            String tagContent = null;
            final XFile xFile = new XFile();
            int event = eventType;
            xFile.setKeyblockId(keyblockId);
            while (event != XmlPullParser.END_DOCUMENT) {
                final String tag = xmlPullParser.getName();
                if (event == XmlPullParser.END_TAG && FILE.equals(tag)) {
                    break;
                }
                switch (event) {
                    case XmlPullParser.TEXT: {
                        // Every end tag takes the most recent text event. Each start tag clears it,
                        // so an empty child yields an empty value.
                        tagContent = xmlPullParser.getText();
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        tagContent = "";
                        switch (tag.toLowerCase(Locale.US)) {
                            // The type is set to UNKNOWN before the file's meta block is read.
                            // parseMeta stops on the closing meta tag, consuming the iv and mac
                            // end tags inside it, so they never overwrite the file's upload IV and
                            // MAC handled below.
                            case META: //for file meta information
                                xFile.setType(XFile.FileType.UNKNOWN);
                                final EncryptionResult meta = parseMeta(xmlPullParser, event);
                                xFile.setEncryptedFileType(meta);
                                break;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        switch (tag.toLowerCase(Locale.US)) {
                            case STORE:
                                // For <store>s1</store> the start tag clears tagContent, the text
                                // event sets "s1", and this end tag stores it as the store id.
                                xFile.setStoreId(tagContent);
                                break;
                            case FILEREF:
                                xFile.setReferenceId(tagContent);
                                break;
                            case IV:
                                xFile.setEncryptedUploadFileIv(StringUtils.decodeBase64(tagContent));
                                break;
                            case MAC:
                                xFile.setEncryptedUploadFileMac(StringUtils.decodeBase64(tagContent));
                                break;
                            case FILE:
                                // Reached only when the closing tag differs from "file" in case,
                                // since an exact match ends the loop first; either way the parser
                                // is left on the closing file tag.
                                return xFile;
                        }
                        break;
                    }
                }
                event = xmlPullParser.next();
            }
            return xFile;
        }

        private EncryptionResult parseMeta(final XmlPullParser xmlPullParser, final Integer eventType) throws IOException, XmlPullParserException {
            byte[] ciphertext = null;
            byte[] iv = null;
            byte[] mac = null;

            // Starts on the meta start tag. nextText reads a child's text and leaves the parser on
            // that child's end tag. Child names are matched case-sensitively here, unlike in
            // parseFile, and a missing child leaves its value null.
            Integer event = eventType;

            while (event != XmlPullParser.END_DOCUMENT) {
                final String tag = xmlPullParser.getName();
                if(event == XmlPullParser.END_TAG && META.equals(tag)) {
                    break;
                }
                switch (event) {
                    case XmlPullParser.START_TAG:
                        switch (xmlPullParser.getName()) {
                            case CIPHERTEXT:
                                ciphertext = StringUtils.decodeBase64(xmlPullParser.nextText());
                                break;
                            case IV:
                                iv = StringUtils.decodeBase64(xmlPullParser.nextText());
                                break;
                            case MAC:
                                mac = StringUtils.decodeBase64(xmlPullParser.nextText());
                                break;
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
            // Arguments go in the order iv, ciphertext, mac, with the fourth left null; the parser
            // is left on the closing meta tag for the caller to step past.
            return new EncryptionResult(iv, ciphertext, mac, null);
        }
    }
}
