/*
 * Represents and parses a room-configuration-change notice: the JID of the member who made the
 * change and the new room name. toXML wraps a jid element and an owner query holding a data form
 * with FORM_TYPE and roomname fields. The Provider reads the jid text and takes the roomname value
 * out of the embedded form, ignoring any other form fields.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.rooms;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jivesoftware.smackx.xdata.provider.DataFormProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomConfigChangeExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "mongooseim:muc:light:config_change";

    public static final String ELEMENT_JID = "jid";

    public final String changerJid;
    public final String roomName;

    public RoomConfigChangeExtension(String changerJid, String roomName) {
        this.changerJid = changerJid;
        this.roomName = roomName;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        // Output shape: x, then jid with the changer's JID as text, then query in the muc#owner
        // namespace holding the form from createConfigForm. The elements close in reverse order of
        // opening.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.openElement(ELEMENT_JID);
        xml.append(changerJid);
        xml.closeElement(ELEMENT_JID);
        xml.halfOpenElement("query");
        xml.xmlnsAttribute("http://jabber.org/protocol/muc#owner");
        xml.rightAngleBracket();
        xml.element(createConfigForm());
        xml.closeElement("query");
        xml.closeElement(this);
        return xml.toString();
    }

    private DataForm createConfigForm() {
        // A form-type data form whose FORM_TYPE field comes first and marks it as the room
        // configuration form, followed by roomname with the single current name.
        DataForm dataForm = new DataForm(DataForm.Type.form);

        FormField formTypeField = new FormField("FORM_TYPE");
        formTypeField.addValue("http://jabber.org/protocol/muc#roomconfig");
        dataForm.addField(formTypeField);

        FormField roomNameField = new FormField("roomname");
        roomNameField.addValue(roomName);
        dataForm.addField(roomNameField);

        return dataForm;
    }

    public static class Provider extends ExtensionElementProvider<RoomConfigChangeExtension> {

        @Override
        public RoomConfigChangeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            String jidOfChanger = null;
            String roomName = null;
            int eventType = parser.getEventType();
            String elementName = parser.getName();
            while (!isEndOfExtension(eventType, elementName)) {
                if (isStartOfJid(eventType, elementName)) {
                    // nextText leaves the parser on the jid end tag, and the next call at the
                    // bottom of the loop steps over it.
                    jidOfChanger = parser.nextText();
                } else if (isStartOfForm(eventType, elementName, parser)) {
                    // The delegate consumes the whole form and returns positioned on its closing x
                    // tag. The next call below moves past that tag before the loop test runs, so
                    // it is not taken for the end of this extension.
                    DataFormProvider dataFormProvider = new DataFormProvider();
                    DataForm dataForm = dataFormProvider.parse(parser, parser.getDepth());
                    FormField roomNameField = dataForm.getField("roomname");
                    if (roomNameField != null) {
                        // Only the first value is read, matching the single value createConfigForm
                        // writes.
                        roomName = roomNameField.getValues().get(0);
                    }
                }

                eventType = parser.next();
                elementName = parser.getName();
            }

            return new RoomConfigChangeExtension(jidOfChanger, roomName);
        }

        private boolean isEndOfExtension(int eventType, String elementName) {
            return eventType == XmlPullParser.END_TAG && ELEMENT.equals(elementName);
        }

        private boolean isStartOfJid(int eventType, String elementName) {
            return eventType == XmlPullParser.START_TAG && ELEMENT_JID.equals(elementName);
        }

        private boolean isStartOfForm(int eventType, String elementName, XmlPullParser parser) {
            // The namespace check tells the inner data form, also named x, apart from this
            // extension's own x element where parsing began.
            return eventType == XmlPullParser.START_TAG && ELEMENT.equals(elementName) && "jabber:x:data".equals(parser.getNamespace());
        }
    }
}
