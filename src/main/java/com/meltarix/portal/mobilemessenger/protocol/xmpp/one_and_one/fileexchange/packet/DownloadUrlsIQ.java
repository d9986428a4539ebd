/*
 * Builds the get request for download URLs, addressed to the file exchange service, with one file
 * child per XFile in list order. Each child names the file by store id and reference id, and the
 * answer lists the URLs in the same order.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the service for one download URL per stored file, in order:
 * &lt;download xmlns='urn:1and1:xmpp:fileexchange' jid='sender'&gt;&lt;file store='..' ref='..'/&gt;..&lt;/download&gt;.
 * The answer is a DownloadUrlsResultIQ.
 */
public class DownloadUrlsIQ extends IQ {

    public static final String ELEMENT = "download";
    public static final String NAMESPACE = "urn:1and1:xmpp:fileexchange";

    private final List<XFile> files;
    private final String from;

    public DownloadUrlsIQ(List<XFile> files, String from, String serviceName) {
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
            // Unlike jid, store and ref are written with attribute rather than optAttribute, so
            // each file should carry both.
            xml.halfOpenElement("file").attribute("store", file.getStoreId()).attribute("ref", file.getReferenceId())
                    .closeEmptyElement();
        }
        return xml;
    }
}
