/*
 * Builds the get request for upload URLs, sent to the file exchange service named in the
 * constructor. It adds one file child per XFile, giving its id and, when known, its encrypted
 * size. The answer, parsed by UploadUrlsIQProvider, returns the upload URL and chunking for each
 * file id.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the service for one upload URL per file:
 * &lt;upload xmlns='urn:1and1:xmpp:fileexchange' jid='sender'&gt;&lt;file id='..' size='..'/&gt;..&lt;/upload&gt;.
 * The answer is an UploadUrlsResultIQ.
 */
public class UploadUrlsIQ extends IQ {

    public static final String ELEMENT = "upload";
    public static final String NAMESPACE = "urn:1and1:xmpp:fileexchange";

    private final List<XFile> files;
    private final String from;

    public UploadUrlsIQ(List<XFile> files, String from, String serviceName) {
        super(ELEMENT, NAMESPACE);
        setType(Type.get);
        setTo(serviceName);
        this.files = files;
        this.from = from;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // A null sender leaves the jid attribute out.
        xml.optAttribute("jid", from).rightAngleBracket();
        for (XFile file : files) {
            xml.halfOpenElement("file").attribute("id", file.getFileId());
            // The size given is the encrypted total; when it is unknown, the attribute is left out
            // rather than written as null.
            if (file.getTotalSizeEncrypted() != null) {
                xml.attribute("size", file.getTotalSizeEncrypted().toString());
            }
            xml.closeEmptyElement();
        }
        return xml;
    }
}
