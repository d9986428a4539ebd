/*
 * Turns the service's upload answer into an UploadUrlsResultIQ. Each file element becomes a new
 * XFile with its id, upload URL, chunked flag and chunk size, kept in document order. Missing
 * attributes get defaults rather than failing; a chunk size that isn't a number is the one thing
 * that stops parsing.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.provider;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.UploadUrlsResultIQ;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the upload URLs of the service's answer; a file without chunk size is not chunked (0).
 */
public class UploadUrlsIQProvider extends IQProvider<UploadUrlsResultIQ> {

    @Override
    public UploadUrlsResultIQ parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        List<XFile> files = new ArrayList<>();
        // Reads up to the closing upload tag at the starting depth; elements other than file are
        // passed over.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "file".equals(parser.getName())) {
                XFile file = new XFile();
                file.setFileId(parser.getAttributeValue(null, "id"));
                file.setUploadUrl(parser.getAttributeValue(null, "url"));
                // Boolean.parseBoolean gives false for a missing attribute and for anything other
                // than true, ignoring case.
                file.setChunked(Boolean.parseBoolean(parser.getAttributeValue(null, "chunked")));
                String chunkSize = parser.getAttributeValue(null, "chunksize");
                // A missing chunk size becomes 0, while a non-numeric one such as 1MB throws
                // NumberFormatException.
                file.setChunkSize(chunkSize != null ? Long.parseLong(chunkSize) : 0L);
                files.add(file);
            }
        }
        return new UploadUrlsResultIQ(files);
    }
}
