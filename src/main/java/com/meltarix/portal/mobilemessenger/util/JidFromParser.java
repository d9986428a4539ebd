/*
 * Splits the from address of a message into the sending peer and, for group chats, the group. Both
 * are stored in mutable fields that getFromPeer and getFromGroup read after a call to parseFrom or
 * getChatName. Each call overwrites those fields, so instances are handed out one per thread
 * through getThreadLocalInstance.
 */
package com.meltarix.portal.mobilemessenger.util;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;

/**
 * Parses information in the "from" field of XMPP messages.
 *
 */
public class JidFromParser {

    public static final String DOMAIN = "@localhost";

    private String fromPeer;
    private String fromGroup;

    private static ThreadLocal<JidFromParser> THREAD_LOCAL = new ThreadLocal<JidFromParser>() {
        @Override
        protected JidFromParser initialValue() {
            return new JidFromParser();
        }
    };

    public static JidFromParser getThreadLocalInstance() {
        return THREAD_LOCAL.get();
    }

    public void parseFrom(Message message, String myJid) {
        String fromRaw = message.getFrom();
        if (fromRaw == null) {
            throw new IllegalStateException("Message without 'from': " + message.getStanzaId());
        }

        String fromResource = XmppStringUtils.parseResource(fromRaw);
        String fromBare = XmppStringUtils.parseBareJid(fromRaw);
        if (Message.Type.groupchat.equals(message.getType())) {
            // group chat
            if ((myJid != null && myJid.equals(fromBare))
                    || (myJid == null && fromBare.endsWith(DOMAIN) && !fromResource.endsWith(DOMAIN))) {
                // our message in a group
                fromPeer = fromBare;
                // Our own group message is recognised in one of two ways. Either myJid equals the
                // bare from, or, when myJid is null, the bare from ends in DOMAIN while the
                // resource does not. The group is then taken from the to address.
                fromGroup = XmppStringUtils.parseBareJid(message.getTo());
            } else {
                // message from a peer in a group
                fromGroup = fromBare;
                // In a peer's group message the sender's identity sits in the resource part of
                // from, and the bare part names the group. When there is no resource, the bare JID
                // also stands in as the peer.
                if (!fromResource.isEmpty()) {
                    fromPeer = fromResource;
                } else {
                    fromPeer = fromBare;
                }
            }
        } else {
            // single chat
            fromPeer = fromBare;
            fromGroup = null;
        }
    }

    public String getChatName(Message message, String myJid) {
        parseFrom(message, myJid);
        // Resolution order: the group for group messages; otherwise the peer when it is not myJid;
        // otherwise the bare to address when that is not myJid either. A message from myJid to
        // myJid yields null.
        if (fromGroup != null) {
            // group message from a peer
            return fromGroup;
        } else if (!myJid.equals(fromPeer)) {
            // single chat from a peer
            return fromPeer;
        } else {
            // maybe our own message
            String toBare = XmppStringUtils.parseBareJid(message.getTo());
            if (!myJid.equals(toBare)) {
                return toBare;
            } else {
                return null;
            }
        }
    }

    public String getFromPeer() {
        return fromPeer;
    }

    public String getFromGroup() {
        return fromGroup;
    }
}
