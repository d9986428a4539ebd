/*
 * Turns the service's download answer into a DownloadUrlsResultIQ, creating one XFile per file
 * element in document order. Only the store id, reference id and URL are set on each new XFile.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.provider;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.DownloadUrlsResultIQ;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the download URLs of the service's answer, keeping their order.
 */
public class DownloadUrlsIQProvider extends IQProvider<DownloadUrlsResultIQ> {

    @Override
    public DownloadUrlsResultIQ parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        List<XFile> files = new ArrayList<>();
        // Stops at the end tag at the download element's depth and leaves the parser there;
        // elements other than file are skipped.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "file".equals(parser.getName())) {
                XFile file = new XFile();
                file.setStoreId(parser.getAttributeValue(null, "store"));
                file.setReferenceId(parser.getAttributeValue(null, "ref"));
                // A missing or malformed url attribute makes new URL throw MalformedURLException,
                // which is an IOException, so the whole answer fails to parse.
                file.setDownloadUrl(new URL(parser.getAttributeValue(null, "url")));
                files.add(file);
            }
        }
        return new DownloadUrlsResultIQ(files);
    }
}
