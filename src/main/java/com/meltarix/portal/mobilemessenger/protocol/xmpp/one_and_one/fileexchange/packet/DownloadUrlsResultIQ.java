/*
 * Holds the files of a download URL answer, each with store id, reference id and URL, as
 * DownloadUrlsIQProvider builds them. getFiles hands out the list given to the constructor, and
 * getIQChildElementBuilder writes it back in the answer's form.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The download URLs in the order the files were asked for:
 * &lt;download xmlns='urn:1and1:xmpp:fileexchange'&gt;&lt;file store='..' ref='..' url='..'/&gt;..&lt;/download&gt;.
 */
public class DownloadUrlsResultIQ extends IQ {

    private final List<XFile> files;

    public DownloadUrlsResultIQ(List<XFile> files) {
        super(DownloadUrlsIQ.ELEMENT, DownloadUrlsIQ.NAMESPACE);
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
            // Here store and ref are optional, and the URL goes through String.valueOf, so a file
            // without a URL is written with the text null instead of failing.
            xml.halfOpenElement("file").optAttribute("store", file.getStoreId()).optAttribute("ref", file.getReferenceId())
                    .attribute("url", String.valueOf(file.getDownloadUrl())).closeEmptyElement();
        }
        return xml;
    }
}
