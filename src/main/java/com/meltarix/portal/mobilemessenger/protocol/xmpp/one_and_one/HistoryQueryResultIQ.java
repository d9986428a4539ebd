/*
 * Represents the server's reply to a history query, holding the archive id of the last item
 * returned and whether that page was the last one. Instances come from Provider, which scans the
 * incoming set element. The outgoing XML form is only a placeholder.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A packet extension which contains the archive ID of the last page.
 *
 * <iq id='rq1' type='result'>
 * <set xmlns='http://jabber.org/protocol/rsm1and1'>
 * <last>rsm1and1-cs142-144-3-654</last>
 * </set>
 * </iq>
 */
public class HistoryQueryResultIQ extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/rsm1and1";
    public static final String ELEMENT_NAME = "set";
    private final String lastArchiveId;
    /**
     * Null when the reply had no last_page element.
     */
    private final Boolean lastPage;

    protected HistoryQueryResultIQ(String lastArchiveId, Boolean lastPage) {
        super(ELEMENT_NAME, NAMESPACE);
        this.lastArchiveId = lastArchiveId;
        this.lastPage = lastPage;
        // The type is fixed to result because instances stand only for replies.
        this.setType(Type.result);
    }

    public String getLastArchiveId() {
        return lastArchiveId;
    }

    public Boolean getLastPage() {
        return lastPage;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        // Writes an empty not-parsed-yet child instead of the parsed fields, so toString shows
        // that marker and not the data.
        builder.rightAngleBracket()
                .emptyElement("not-parsed-yet");
        return builder;
    }

    @Override
    public String toString() {
        return getChildElementXML().toString();
    }

    public static class Provider extends IQProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            String lastArchiveId = null;
            Boolean lastPage = null;

            // Reads events until an end tag named set. The last element supplies the archive id,
            // and last_page is parsed with Boolean.parseBoolean, so "TRUE" gives true and any
            // other text, such as "yes", gives false. Other tags are skipped, and a missing
            // element leaves its field null.
            int event = parser.next();
            while (event != XmlPullParser.END_TAG || !ELEMENT_NAME.equals(parser.getName())) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("last".equals(name)) {
                        lastArchiveId = parser.nextText();
                    } else if ("last_page".equals(name)) {
                        lastPage = Boolean.parseBoolean(parser.nextText());
                    }
                }
                event = parser.next();
            }

            return new HistoryQueryResultIQ(lastArchiveId, lastPage);
        }
    }
}
