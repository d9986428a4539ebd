/*
 * Sends buddy-list and contact-import requests over an XMPP connection and waits synchronously for
 * the server's BuddyResult reply. Each request path builds an IQ, sends it through a packet
 * collector and blocks up to the connection's reply timeout. Smack's timeout, server-error and
 * disconnect exceptions are turned into IOException, so callers handle a single exception type.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda;

import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet.AddContacts;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet.BuddyResult;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet.GetBuddies;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.provider.BuddyProvider;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;

public class AgendaManager extends Manager {

    /**
     * When true, logDebug writes progress messages at INFO level; otherwise it does nothing.
     */
    private final boolean debug;
    private static final Logger LOG = Logger.getLogger(AgendaManager.class.getSimpleName());

    static {
        // Runs once when the class loads, so a reply IQ in the buddies namespace is parsed into a
        // BuddyResult before any request from this manager is answered.
        ProviderManager.addIQProvider(BuddyResult.ELEMENT, BuddyResult.NAMESPACE, new BuddyProvider());
    }

    public AgendaManager(XMPPConnection connection, boolean debug) {
        super(connection);
        this.debug = debug;
    }

    /**
     * Asks only for the version by passing true to requestBuddies, and returns null when no result
     * object comes back.
     */
    @Nullable
    public String requestVersion() throws IOException {
        BuddyResult buddyResult = requestBuddies(true);
        return buddyResult != null ? buddyResult.getVersion() : null;
    }

    public BuddyResult requestBuddies() throws IOException {
        return requestBuddies(false);
    }

    protected BuddyResult requestBuddies(boolean onlyVersion) throws IOException {
        IQ getBuddies = new GetBuddies(onlyVersion);

        try {
            logDebug("starting requestBuddies()");

            // Creating the collector before sending ensures that a reply arriving immediately is
            // not missed.
            PacketCollector packetCollector = this.connection().createPacketCollectorAndSend(getBuddies);
            // Blocks for up to the reply timeout in milliseconds; the reply must be the
            // BuddyResult built by the provider registered above for this assignment to hold.
            BuddyResult result = packetCollector.nextResultOrThrow(this.connection().getPacketReplyTimeout());

            logDebug("requestBuddies() finished successfully");

            return result;
        } catch (SmackException.NoResponseException noResponse) {
            throw new IOException("No response received");
        } catch (XMPPException.XMPPErrorException xmppError) {
            throw new IOException("Error from Server", xmppError);
        } catch (SmackException.NotConnectedException notConnected) {
            throw new IOException("Not connected");
        }
    }

    private void logDebug(String msg) {
        if (debug) {
            LOG.log(Level.INFO, msg);
        }
    }

    /**
     * Uses the same send, wait and exception mapping as requestBuddies, but sends an AddContacts
     * IQ and expects the server to answer with a BuddyResult.
     */
    public BuddyResult addContacts(@Nonnull List<Contact> contacts) throws IOException {
        IQ addBody = new AddContacts(contacts);
        try {
            logDebug("starting addContacts()");

            PacketCollector packetCollector = this.connection().createPacketCollectorAndSend(addBody);
            BuddyResult result = packetCollector.nextResultOrThrow(this.connection().getPacketReplyTimeout());

            logDebug("addContacts() finished successfully");

            return result;
        } catch (SmackException.NoResponseException noResponse) {
            throw new IOException("No response received");
        } catch (XMPPException.XMPPErrorException xmppError) {
            throw new IOException("Error from Server", xmppError);
        } catch (SmackException.NotConnectedException notConnected) {
            throw new IOException("Not connected");
        }
    }


}
