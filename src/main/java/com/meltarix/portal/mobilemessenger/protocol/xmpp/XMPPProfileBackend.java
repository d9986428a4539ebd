/*
 * Reads and updates user profiles over XMPP with blocking IQ round trips. Each method builds a
 * query IQ, sends it through sendIqWithPacketCollector and waits on the collector for the matching
 * result, then returns the profile or version list it carries. Peer JIDs are reduced to their
 * localpart before sending. No response and XMPP error replies are turned into IOException, so
 * callers only need to handle one checked exception.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.gateway.profile.ProfileBackend;
import com.meltarix.portal.mobilemessenger.protocol.JuidWithVersionTO;
import com.meltarix.portal.mobilemessenger.protocol.ProfileTO;
import com.meltarix.portal.mobilemessenger.protocol.ProfileUpdateTO;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileQueryIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileUpdateQueryIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileVersionQueryIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileVersionQueryResultIQ;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class XMPPProfileBackend extends XMPPGenericBackend implements ProfileBackend {

    public XMPPProfileBackend(Protocol protocol) {
        super(protocol);
    }

    @Override
    public ProfileTO getProfile(JuidWithVersionTO jid) throws IOException {
        // The server is asked by localpart. The version the caller already holds travels with the
        // query.
        ProfileQueryIQ iq = new ProfileQueryIQ(StringUtils.parseXmppLocalpart(jid.getJuid()));
        iq.setVersion(jid.getVersion());
        PacketCollector packetCollector = sendIqWithPacketCollector(iq);
        try {
            // Blocks until the result arrives, and throws when the server replies with an error or
            // does not answer in time. Both cases are rethrown below as IOException.
            ProfileQueryResultIQ resultIQ = (ProfileQueryResultIQ) packetCollector.nextResultOrThrow();
            return resultIQ.getProfile();
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
            throw new IOException("Could not get IQ result", e);
        }
    }

    @Override
    public List<JuidWithVersionTO> getProfileVersions(List<JuidWithVersionTO> jids) throws IOException {
        // Builds a new list rather than changing the caller's objects. Each entry keeps its
        // version but swaps the full JID for the localpart, and the order is kept.
        ArrayList<JuidWithVersionTO> jidLocalpartList = new ArrayList<>(jids.size());
        for (JuidWithVersionTO jid : jids) {
            JuidWithVersionTO jidLocalpart = new JuidWithVersionTO(StringUtils.parseXmppLocalpart(jid.getJuid()));
            jidLocalpart.setVersion(jid.getVersion());
            jidLocalpartList.add(jidLocalpart);
        }
        ProfileVersionQueryIQ iq = new ProfileVersionQueryIQ(jidLocalpartList);
        PacketCollector packetCollector = sendIqWithPacketCollector(iq);
        try {
            ProfileVersionQueryResultIQ resultIQ = (ProfileVersionQueryResultIQ) packetCollector.nextResultOrThrow();
            // The server returns its own list, so entries come back with localparts, not the full
            // JIDs the caller passed in.
            return resultIQ.getJuidWithVersionList();
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
            throw new IOException("Could not get IQ result", e);
        }
    }

    @Override
    public ProfileTO updateProfile(ProfileUpdateTO profileUpdateTO) throws IOException {
        // The update is sent as is, and the reply is expected as a profile query result, which is
        // then returned.
        ProfileUpdateQueryIQ updateQueryIQ = new ProfileUpdateQueryIQ(profileUpdateTO);
        PacketCollector packetCollector = sendIqWithPacketCollector(updateQueryIQ);
        try {
            ProfileQueryResultIQ resultIQ = (ProfileQueryResultIQ) packetCollector.nextResultOrThrow();
            return resultIQ.getProfile();
        } catch (XMPPException.XMPPErrorException|SmackException.NoResponseException e) {
            throw new IOException("Could not get profile update IQ result", e);
        }
    }
}
