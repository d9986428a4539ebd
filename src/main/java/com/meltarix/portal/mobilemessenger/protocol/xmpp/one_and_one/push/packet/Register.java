/*
 * Builds the set-type IQ that registers a push token. The token, a fixed provider value and an
 * optional app name are written as children of a register element in the push namespace.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.push.packet;

import org.jivesoftware.smack.packet.IQ;

public class Register extends IQ {

    public static final String NAMESPACE = "urn:1and1:xmpp:push";
    public static final String ELEMENT = "register";
    public static final String TOKEN = "token";
    public static final String PROVIDER = "provider";
    public static final String APP = "app";
    public static final String PROVIDER_ANDROID = "c2dm";

    private final String token;
    private final String app;

    public Register(String token, String app) {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
        this.token = token;
        this.app = app;
    }

    public String getToken() {
        return token;
    }

    public String getApp() {
        return app;
    }

    /**
     * Token and provider are always written, and app only when it is non-null. For example, a null
     * app gives just the token and provider children.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element(TOKEN, token);
        xml.element(PROVIDER, PROVIDER_ANDROID);
        xml.optElement(APP, app);

        return xml;
    }
}
