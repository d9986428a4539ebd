/*
 * Holds the server's answer to a profile query and parses it from the stream. The nested Provider
 * walks the query element, reads vsn itself and hands every other child tag to
 * parseOptionalValues, which fills one ProfileTO. The result IQ then carries that profile, or null
 * when the version text could not be parsed. Serializing such a result emits only an empty
 * no-xml-builder child.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile;

import com.meltarix.portal.mobilemessenger.protocol.ProfileTO;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileQueryResultIQ extends IQ {
    protected static final Logger LOG = Logger.getLogger("ProfileQueryResultIQ");

    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:1and1:xmpp:profile";

    /**
     * Protected so instances come from the Provider; marks the IQ as a result and accepts a null
     * profile.
     */
    protected ProfileQueryResultIQ(final ProfileTO profile) {
        super(ELEMENT_NAME, NAMESPACE);
        setType(IQ.Type.result);
        this.profile = profile;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.emptyElement("no-xml-builder");
        return xml;
    }

    /**
     * the result
     */
    private final ProfileTO profile;

    /**
     * Null only when the vsn text was not a valid long; a response without any vsn still yields a
     * profile, just with no version set.
     */
    @Nullable
    public ProfileTO getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "Result IQ for " + profile;
    }

    public static class Provider extends IQProvider {
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            // Reads events until the closing query tag, so child tags not handled below are passed
            // over and their text never reaches the profile.
            final ProfileTO profile = new ProfileTO();
            boolean invalidVersion = false;
            int eventType;
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG && ELEMENT_NAME.equals(parser.getName())) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("vsn".equals(name)) {
                        // nextText consumes through the vsn end tag; "12" becomes version 12,
                        // while "v12" throws, is logged, and makes the whole profile be discarded
                        // at the end.
                        try {
                            final String vsn = parser.nextText();
                            final long version = Long.parseLong(vsn);
                            profile.setVersion(version);
                        } catch (final NumberFormatException e) {
                            LOG.log(Level.WARNING, "Could not parse version", e);
                            invalidVersion = true;
                        }
                    } else {
                        parseOptionalValues(parser, profile, name);
                    }
                }
            }
            return new ProfileQueryResultIQ(invalidVersion ? null : profile);
        }

        /**
         * Each known tag is read with nextText, which leaves the parser on that tag's end so the
         * caller's loop moves on to the next sibling; unrecognized tags are left untouched.
         */
        private void parseOptionalValues(XmlPullParser parser, ProfileTO profileTO, String tagName)
                throws XmlPullParserException, IOException {
            if ("nickname".equals(tagName)) {
                profileTO.setNickname(parser.nextText());
            } else if ("picture".equals(tagName)) {
                try {
                    // A picture whose decoding throws a runtime exception is logged and left
                    // unset; the rest of the profile is still kept.
                    final byte[] pictureBytes = StringUtils.decodeBase64(parser.nextText());
                    profileTO.setPicture(pictureBytes);
                } catch (final RuntimeException e) {
                    LOG.log(Level.WARNING, "Could not parse picture", e);
                }
            } else if ("last_online".equals(tagName)) {
                try {
                    // An unparsable last_online date is likewise logged and skipped.
                    final Date timestampLastOnline = StringUtils.parseXmppDateString(parser.nextText());
                    profileTO.setTimestampLastOnline(timestampLastOnline);
                } catch (final ParseException e) {
                    LOG.log(Level.WARNING, "Could not parse date", e);
                }
            } else if ("status".equals(tagName)) {
                profileTO.setStatus(parser.nextText());
            } else if ("enabled".equals(tagName)) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text, including empty, sets enabled to false.
                profileTO.setEnabled(Boolean.parseBoolean(parser.nextText()));
            } else if ("phone".equals(tagName)) {
                profileTO.setPhone(parser.nextText());
            } else if ("juid".equals(tagName)) {
                profileTO.setJidLocalpart(parser.nextText());
            }
        }
    }

}
