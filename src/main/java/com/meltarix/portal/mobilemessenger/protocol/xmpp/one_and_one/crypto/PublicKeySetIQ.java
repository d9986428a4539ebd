/*
 * Builds a set-type IQ whose key element carries the public key text directly as its content, the
 * same shape PublicKeyQueryResultIQ.Provider reads with nextText.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public class PublicKeySetIQ extends IQ {
    public static final String NAMESPACE = "urn:1and1:xmpp:publickey";
    public static final String ELEMENT_NAME = "key";

    private final String id;
    private String publicKey;

    public PublicKeySetIQ() {
        super(ELEMENT_NAME, NAMESPACE);
        // Generated for each instance and exposed through getId, but not written into the child
        // element.
        id = StanzaIdUtil.newStanzaId();
        setType(Type.set);
    }

    public String getId() {
        return id;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // The key text becomes the element's content with no wrapping child, so setPublicKey must
        // be called before serialization.
        xml.append(publicKey);
        return xml;
    }

    @Override
    public String toString() {
        return getChildElementXML().toString();
    }
}
