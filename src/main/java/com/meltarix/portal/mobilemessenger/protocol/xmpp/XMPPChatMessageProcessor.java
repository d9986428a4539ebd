/*
 * Handles one-to-one chat traffic for the XMPP state machine: archive acknowledgements, delivery
 * receipts, and text, file and SMS invitation messages, whether live or replayed from history.
 * Each handled message is reconciled with the database. Acknowledgements add server time and
 * archive ID, receipts raise the stored state, and new messages are stored with a derived state. A
 * receipt that arrives before its message is parked as pending info, which processChatMessage
 * later consumes and deletes.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.protocol.MessageCategory;
import com.meltarix.portal.mobilemessenger.protocol.MessageProcessorPlugin;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;

import java.util.List;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.util.XmppStringUtils;

public class XMPPChatMessageProcessor extends XMPPGenericBackend implements MessageProcessorPlugin {

    protected static final Logger LOG = Logger.getLogger("ChatMessageProcessor");

    private final XMPPStateMachine stateMachine;
    private final DatabaseConnection databaseConnection;

    public XMPPChatMessageProcessor(XMPPStateMachine stateMachine, DatabaseConnection databaseConnection) {
        super(stateMachine);
        this.stateMachine = stateMachine;
        this.databaseConnection = databaseConnection;
    }

    /**
     * Returns whether this plugin handled the message. ARCHIVED_ACK is taken even for group
     * messages, while receipts and chat messages are taken only from non-group ones; anything else
     * returns false.
     */
    @Override
    public boolean offerMessage(RawMessage rawMessage) {
        boolean consumed = false;
        final MessageCategory category = rawMessage.getCategory();
        if (category == MessageCategory.ARCHIVED_ACK) {
            processArchivedAck(rawMessage);
            consumed = true;
        } else if (!rawMessage.isGroupMessage()) {
            if (category == MessageCategory.RECEIPT_DELIVERED) {
                processReceiptDelivered(rawMessage);
                consumed = true;
            } else if (category.isOneOf(MessageCategory.FILE, MessageCategory.TEXT, MessageCategory.SMS_INVITATION)) {
                processChatMessage(rawMessage);
                consumed = true;
            }
        }

        return consumed;
    }

    private void processArchivedAck(RawMessage rawMessage) {
        // Acknowledgements replayed from history are only logged and change nothing.
        if (rawMessage.isFromHistory()) {
            LOG.warning("Got ACK in history: " + rawMessage);
        } else {
            ChatMessage updatedData = parseChatMessage(rawMessage);
            // Finds the stored copy by sender and message ID rather than by archive ID, because
            // the stored copy may not have an archive ID yet and this step assigns it.
            ChatMessage chatMessage = databaseConnection.loadMessageByMessageId(updatedData.getFrom(),
                    updatedData.getMessageId());
            if (chatMessage != null) {
                if (updatedData.getServerTime() != null) {
                    chatMessage.setServerTime(updatedData.getServerTime());
                }
                String newArchiveId = updatedData.getArchiveId();
                if (newArchiveId != null) {
                    // An archive ID is written when none is stored or when it matches; a different
                    // one throws, e.g. stored a1 and incoming a2.
                    if (chatMessage.getArchiveId() != null && !chatMessage.getArchiveId().equals(newArchiveId)) {
                        throw new IllegalStateException("Won't update existing archive ID " + chatMessage.getArchiveId()
                        + " with " + newArchiveId);
                    }
                    chatMessage.setArchiveId(newArchiveId);
                }
                // A matched ACK sets the stored state to SENT unless it is already DELIVERY_ACKNOWLEDGED.
                if (chatMessage.getState() != ChatMessage.State.DELIVERY_ACKNOWLEDGED) {
                    chatMessage.setState(ChatMessage.State.SENT);
                }
                databaseConnection.updateMessage(chatMessage);
            } else {
                LOG.warning("Cannot update date for " + updatedData.getId() + " with " + rawMessage);
            }
        }
    }

    private ChatMessage parseChatMessage(RawMessage rawMessage) {
        // Fetches the KeyblockManager plugin on each parse and passes it to the parser with the
        // stanza, which must be a Smack Message or the cast throws.
        final KeyblockManager keyblockManager = stateMachine.getPlugin(KeyblockManager.class);
        return XMPPMessageParser.parse((Message) rawMessage.getMessage(), keyblockManager);
    }

    private void processChatMessage(RawMessage rawMessage) {
        final ChatMessage chatMessage = parseChatMessage(rawMessage);
        // Only USER chats are processed; other chat types are logged and neither stored nor
        // forwarded.
        if (chatMessage.getChatType() != ChatMessage.ChatType.USER) {
            LOG.warning("Unexpected chat type " + chatMessage.getChatType() + " for " + rawMessage);
        } else {
            if (rawMessage.isFromHistory()) {
                // History replays are deduplicated by archive ID, so a message already stored is
                // skipped before any file or state changes.
                ChatMessage existing = databaseConnection.loadMessageByArchiveId(chatMessage.getArchiveId());
                if (existing != null) {
                    if (debug) {
                        LOG.info("Ignoring already existing message from history: " + chatMessage.getArchiveId());
                    }
                    return;
                }
            }

            switch (rawMessage.getCategory()) {
            case FILE:
                // Live file messages get a fresh ID for each file from the state machine, while
                // files replayed from history keep their parsed IDs.
                if (!rawMessage.isFromHistory()) {
                    List<XFile> files = chatMessage.getFiles();
                    for (XFile file : files) {
                        file.setFileId(stateMachine.generateUniqueID());
                    }
                    chatMessage.setFiles(files);
                }
                break;
            case TEXT:
            case SMS_INVITATION:
                // Do nothing
                break;
            // offerMessage passes only FILE, TEXT and SMS_INVITATION here, so another category
            // means the two lists no longer agree.
            default:
                throw new IllegalStateException(rawMessage.toString());
            }

            ChatMessage.State state = null;
            // A receipt that arrived before this message left a pending record; its state takes
            // precedence, and the record is deleted so it is applied only once.
            if (rawMessage.isFromHistory() && (chatMessage.getChatType() == ChatMessage.ChatType.USER)) {
                PendingMessageInfo info = databaseConnection.loadPendingMessageInfo(chatMessage.getMessageId());
                if (info != null) {
                    state = info.getState();
                    databaseConnection.deletePendingMessageInfo(info.getId());
                }
            }
            String myJid = getUserIdOrThrowRuntimeException();
            // Without a pending state, a message addressed to this user becomes DELIVERED and any
            // other becomes SENT.
            if (state == null) {
                if (myJid.equals(chatMessage.getTo())) {
                    state = ChatMessage.State.DELIVERED;
                } else {
                    state = ChatMessage.State.SENT;
                }
            }
            chatMessage.setState(state);

            String chatName = chatMessage.getChatName(myJid);
            boolean stored = databaseConnection.storeMessage(chatName, chatMessage);
            if (stored) {
                rawMessage.setChatMessageStoredByPlugin(chatMessage);
            }

            // History messages are stored silently; only live ones notify the state machine.
            if (!rawMessage.isFromHistory()) {
                stateMachine.receivedChatMessage(chatMessage);
            }
        }
    }

    private void processReceiptDelivered(RawMessage rawMessage) {
        Message message = (Message) rawMessage.getMessage();
        DeliveryReceipt receipt = DeliveryReceipt.from(message);
        String peer = XmppStringUtils.parseBareJid(message.getFrom());
        String me = XmppStringUtils.parseBareJid(message.getTo());
        if (rawMessage.isFromHistory()) {
            String myJid = getUserId();
            // A history receipt whose sender is this user is logged and ignored; a null user ID
            // skips this check.
            if ((myJid != null) && myJid.equals(peer)) {
                LOG.warning("Receipt should not be available for messages sent by me: " + rawMessage);
                return;
            }
        }
        String messageId = receipt.getId();
        // Looks up the receipted message by the recipient's bare JID and the receipt's message ID,
        // then raises it to DELIVERY_ACKNOWLEDGED.
        ChatMessage chatMessage = databaseConnection.loadMessageByMessageId(me, messageId);
        checkSetState(rawMessage, chatMessage, messageId, ChatMessage.State.DELIVERY_ACKNOWLEDGED);
    }

    /**
     * Applies a new state to a stored message without ever downgrading from DELIVERY_ACKNOWLEDGED.
     * When the message is not stored yet, only DELIVERY_ACKNOWLEDGED is remembered, as pending
     * info keyed by messageIdOrNull, which must then be non-null.
     */
    private void checkSetState(RawMessage rawMessage, ChatMessage chatMessageDb, String messageIdOrNull,
                               ChatMessage.State state) {
        if (chatMessageDb != null) {
            final ChatMessage.State stateDb = chatMessageDb.getState();
            if (state != stateDb) {
                // Example: stored SENT with new DELIVERY_ACKNOWLEDGED updates, while stored
                // DELIVERY_ACKNOWLEDGED with new SENT is skipped.
                if ((state == ChatMessage.State.DELIVERY_ACKNOWLEDGED) || (stateDb != ChatMessage.State.DELIVERY_ACKNOWLEDGED)) {
                    if (debug) {
                        LOG.info("Changing state from " + stateDb + " to " + state + " for: " + rawMessage);
                    }
                    chatMessageDb.setState(state);
                    databaseConnection.updateMessage(chatMessageDb);
                }
            } else {
                if (debug) {
                    LOG.info("Message is already in " + state + " state: " + rawMessage);
                }
            }
        } else {
            if (debug) {
                LOG.info("Got an " + state + " state from history, but we don't have the message in the DB yet");
            }
            if (state == ChatMessage.State.DELIVERY_ACKNOWLEDGED) {
                if (messageIdOrNull == null) {
                    throw new IllegalArgumentException("May not be null for DELIVERED state");
                }
                PendingMessageInfo pendingMessageInfo = databaseConnection.loadPendingMessageInfo(messageIdOrNull);
                // Reuses the existing pending record for this ID when there is one, otherwise
                // creates one, then saves it with the new state.
                if (pendingMessageInfo == null) {
                    pendingMessageInfo = new PendingMessageInfo();
                    pendingMessageInfo.setMessageId(messageIdOrNull);
                }
                pendingMessageInfo.setState(state);
                databaseConnection.insertOrReplacePendingMessageInfo(pendingMessageInfo);
            }
        }
    }

}
