/*
 * Receives XMPP messages by two Smack routes, raw stanza listening and per-chat message listening,
 * and funnels both into one handler. Each message is wrapped as a live, non-history RawMessage and
 * offered to the state machine's plugins. A message that no plugin claims is only logged. A
 * plugin's RuntimeException is logged and reported to analytics instead of propagating back into
 * Smack.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class XMPPChatListener implements StanzaListener, ChatManagerListener, ChatMessageListener {
    private static Logger LOG = Logger.getLogger("XMPPListener");
    private final XMPPStateMachine stateMachine;
    private final boolean debug;

    public XMPPChatListener(XMPPStateMachine stateMachine) {
        this.stateMachine = stateMachine;
        // The debug flag is read once here, so later changes on the state machine are not seen by
        // this listener.
        this.debug = stateMachine.isDebug();
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Registers this listener on every new chat, whether created locally or remotely, so that
        // chat's messages reach processMessage.
        chat.addMessageListener(this);
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        // Non-Message stanzas, such as presence, are ignored.
        if (packet instanceof Message) {
            handleMessage((Message) packet);
        }
    }

    @Override
    public void processMessage(final Chat chat, Message message) {
        handleMessage(message);
    }

    private void handleMessage(Message message) {
        final RawMessage rawMessage = XMPPMessageParser.createRawMessage(message, false);
        if (debug) {
            LOG.info("Received " + rawMessage + ": " + message);
        }

        try {
            boolean consumed = stateMachine.offerMessageToPlugins(rawMessage);
            if (!consumed) {
                LOG.warning("No consumer for " + rawMessage);
            }
        } catch (RuntimeException ex) {
            // Protect the state machine from plugin errors
            LOG.log(Level.SEVERE, "Could not process message " + rawMessage, ex);
            AnalyticsTrackerInstance.trackException(ex);
        }
    }

}
