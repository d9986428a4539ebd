/*
 * Models one archived message of a history query and parses it from the stream. The Provider reads
 * the queryid and id attributes from the result start tag, then walks the children up to the
 * result's own end tag, handing the forwarded element to Smack's ForwardedProvider. The resulting
 * object exposes the wrapped message, its sender and the delay stamp, and toXML writes the same
 * shape back.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One archived message of a history query:
 * &lt;result xmlns='urn:1and1:xmpp:mam' queryid='..' id='archive id'&gt;&lt;forwarded
 * xmlns='urn:xmpp:forward:0'&gt;&lt;delay xmlns='urn:xmpp:delay' stamp='..'/&gt;&lt;message ..&gt;
 * &lt;/forwarded&gt;&lt;/result&gt;.
 */
public class ResultExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "result";
    public static final String NAME_SPACE = "urn:1and1:xmpp:mam";

    private final String queryId;
    private final String archiveId;
    private final Forwarded forwarded;

    public ResultExtension(String queryId, String archiveId, Forwarded forwarded) {
        this.queryId = queryId;
        this.archiveId = archiveId;
        this.forwarded = forwarded;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("queryid", queryId).attribute("id", archiveId).rightAngleBracket();
        xml.append(forwarded.toXML());
        xml.closeElement(ELEMENT_NAME);
        return xml;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public Message getMessage() {
        // Casts the forwarded stanza to Message; a result that wraps any other stanza type throws
        // ClassCastException here and in getFrom.
        return (Message) forwarded.getForwardedPacket();
    }

    /** When the server archived the message, or null if it did not say. */
    public Date getTimestamp() {
        // Without a delay element inside forwarded, this returns null instead of failing.
        return forwarded.getDelayInformation() != null ? forwarded.getDelayInformation().getStamp() : null;
    }

    public String getFrom() {
        return getMessage().getFrom();
    }

    public static class Provider extends ExtensionElementProvider<ResultExtension> {

        /**
         * A single ForwardedProvider is created per Provider instance and reused for every result
         * it parses.
         */
        private final ForwardedProvider forwardedProvider = new ForwardedProvider();

        @Override
        public ResultExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // Both attributes are read while the parser still sits on the result start tag, before
            // next() moves it on; either is null if missing.
            String queryId = parser.getAttributeValue(null, "queryid");
            String archiveId = parser.getAttributeValue(null, "id");
            Forwarded forwarded = null;
            // Advances until the end tag at the result's own depth, so end tags of nested elements
            // such as message don't stop the loop, and the parser is left on the closing result
            // tag.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // Only forwarded children are parsed; other children are skipped, and if several
                // forwarded elements appear, the last one wins.
                if (parser.getEventType() == XmlPullParser.START_TAG && Forwarded.ELEMENT.equals(parser.getName())) {
                    forwarded = forwardedProvider.parse(parser);
                }
            }
            // A result without forwarded would leave getMessage nothing to return, so parsing
            // fails here instead.
            if (forwarded == null) {
                throw new SmackException("History result without forwarded message");
            }
            return new ResultExtension(queryId, archiveId, forwarded);
        }
    }
}
