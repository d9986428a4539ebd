/*
 * Holds the files of an upload URL answer, each with file id, upload URL, chunked flag and chunk
 * size, as UploadUrlsIQProvider fills them. getFiles returns the constructor's list, and
 * getIQChildElementBuilder writes it back in the answer's form.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The upload URLs the service gave, one XFile per file with its id, upload URL and chunking:
 * &lt;upload xmlns='urn:1and1:xmpp:fileexchange'&gt;&lt;file id='..' url='..' chunked='..'
 * chunksize='..'/&gt;..&lt;/upload&gt;.
 */
public class UploadUrlsResultIQ extends IQ {

    private final List<XFile> files;

    public UploadUrlsResultIQ(List<XFile> files) {
        super(UploadUrlsIQ.ELEMENT, UploadUrlsIQ.NAMESPACE);
        setType(Type.result);
        this.files = files;
    }

    public List<XFile> getFiles() {
        return files;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        for (XFile file : files) {
            // chunked and chunksize are always written, so a file parsed without a chunk size
            // appears with chunksize='0'.
            xml.halfOpenElement("file").attribute("id", file.getFileId()).attribute("url", file.getUploadUrl())
                    .attribute("chunked", Boolean.toString(file.getChunked()))
                    .attribute("chunksize", String.valueOf(file.getChunkSize())).closeEmptyElement();
        }
        return xml;
    }
}
