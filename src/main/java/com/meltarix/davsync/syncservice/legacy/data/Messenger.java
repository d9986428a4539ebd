/*
 * Wraps one vCard IMPP property together with the label found for it, and gives its handle and an
 * Android Im protocol constant.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import android.provider.ContactsContract.CommonDataKinds;

import ezvcard.property.Impp;

public class Messenger extends BaseCEP {
    private final Impp impp;
    private final String label;

    public Messenger(Impp impp, String label) {
        this.impp = impp;
        this.label = label;
    }

    public String getMessenger() {
        return impp.getHandle();
    }

    public int getProtocol() {
        // Maps the IMPP URI scheme by exact comparison, so only lowercase schemes match. For xmpp
        // the label decides: a label of GTalk in any case gives PROTOCOL_GOOGLE_TALK, and any
        // other label gives PROTOCOL_JABBER. Unlisted schemes give -1.
        switch (impp.getProtocol()) {
            case "aim":
                return CommonDataKinds.Im.PROTOCOL_AIM;
            case "ymsgr":
                return CommonDataKinds.Im.PROTOCOL_YAHOO;
            case "skype":
                return CommonDataKinds.Im.PROTOCOL_SKYPE;
            case "msn":
                return CommonDataKinds.Im.PROTOCOL_MSN;
            case "icq":
                return CommonDataKinds.Im.PROTOCOL_ICQ;
            case "xmpp":
                return "GTalk".equalsIgnoreCase(label) ?
                        CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK :
                        CommonDataKinds.Im.PROTOCOL_JABBER;
            default:
                return -1;
        }
    }
}
