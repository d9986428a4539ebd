/*
 * Turns incoming Smack Message stanzas into the app's own model. probeCategory sorts a stanza into
 * a MessageCategory from its type and extensions, and createRawMessage wraps it with that
 * category. parse builds a ChatMessage with sender, recipient, times and archive id, and uses the
 * KeyblockManager to decrypt text and file metadata. parseGroupMessage adds room affiliation and
 * config changes on top of parse. The shared JidFromParser is thread-local and is read right after
 * each parse. Decryption failures surface as RuntimeException.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomStatusMessage;
import com.meltarix.portal.mobilemessenger.protocol.MessageCategory;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ResultExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.EncryptedTextExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.KeyblockExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.FileExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.SmsInvitationExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.rooms.RoomAffiliationsExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.rooms.RoomConfigChangeExtension;
import com.meltarix.portal.mobilemessenger.util.JidFromParser;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.util.XmppStringUtils;

public final class XMPPMessageParser {

    private XMPPMessageParser() {
    }

    /**
     * Checks run in a fixed order, and the first match wins. For example, a chat message carrying
     * both a file and an encrypted-text extension is FILE, and a groupchat affiliation change is
     * never seen as TEXT. Types such as headline or error always end as UNKNOWN.
     */
    public static MessageCategory probeCategory(Message message) {
        Message.Type type = message.getType();
        if (type == Message.Type.groupchat) {
            if (message.hasExtension(RoomAffiliationsExtension.ELEMENT, RoomAffiliationsExtension.NAMESPACE)) {
                return MessageCategory.ROOM_AFFILIATION;
            } else if (message.hasExtension(RoomConfigChangeExtension.ELEMENT, RoomConfigChangeExtension.NAMESPACE)) {
                return MessageCategory.ROOM_CONFIG;
            }
        }
        if (type == Message.Type.chat || type == Message.Type.groupchat) {
            if (message.hasExtension(FileExtension.ELEMENT_NAME, FileExtension.NAME_SPACE)) {
                return MessageCategory.FILE;
            }
            if (message.hasExtension(SmsInvitationExtension.ELEMENT_NAME, SmsInvitationExtension.NAME_SPACE)) {
                return MessageCategory.SMS_INVITATION;
            }
            if (message.hasExtension(KeyblockExtension.ELEMENT_NAME, KeyblockExtension.NAME_SPACE)) {
                return MessageCategory.KEYBLOCK;
            }
            if (message.hasExtension(EncryptedTextExtension.ELEMENT_NAME, EncryptedTextExtension.NAME_SPACE)) {
                return MessageCategory.TEXT;
            }
            if (message.hasExtension(ArchivedExtension.ELEMENT_NAME, ArchivedExtension.NAME_SPACE)) {
                return MessageCategory.ARCHIVED_ACK;
            }
        }
        if (type == Message.Type.normal) {
            // For normal messages a history result outranks a delivery receipt when both are
            // present.
            if (message.hasExtension(ResultExtension.ELEMENT_NAME, ResultExtension.NAME_SPACE)) {
                return MessageCategory.HISTORY_RESULT;
            }
            if (message.hasExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE)) {
                return MessageCategory.RECEIPT_DELIVERED;
            }
        }
        return MessageCategory.UNKNOWN;
    }

    public static RawMessage createRawMessage(Message message, boolean fromHistory) {
        MessageCategory category = probeCategory(message);
        // The group flag comes only from the stanza type, not from the category found above.
        boolean isGroup = message.getType() == Message.Type.groupchat;
        return new RawMessage(message, message.getStanzaId(), category, isGroup, fromHistory);
    }

    public static ChatMessage parse(Message message, KeyblockManager keyblockManager) {
        return parse(message, keyblockManager, null);
    }

    public static ChatMessage parse(Message message, KeyblockManager keyblockManager, String myJid) {
        ChatMessage chatMessage = new ChatMessage();
        // A missing stanza id becomes "" so later code never sees a null id.
        chatMessage.setMessageId(message.getStanzaId() == null ? "" : message.getStanzaId());
        // Local receive time. The server time is only set further down, when a delay stamp exists.
        chatMessage.setTime(System.currentTimeMillis());
        JidFromParser fromParser = JidFromParser.getThreadLocalInstance();
        fromParser.parseFrom(message, myJid);
        chatMessage.setFrom(fromParser.getFromPeer());
        chatMessage.setParsedGroupJid(fromParser.getFromGroup());
        String to = message.getTo();
        // Splits the recipient into bare JID and resource: "bob@host/phone" gives "bob@host" and
        // "phone". Both stay null when the stanza has no recipient.
        chatMessage.setTo(to != null ? XmppStringUtils.parseBareJid(to) : null);
        chatMessage.setToResource(to != null ? XmppStringUtils.parseResource(to) : null);
        boolean isGroupMessage = Message.Type.groupchat.equals(message.getType());
        chatMessage.setChatType(isGroupMessage ? ChatMessage.ChatType.GROUP : ChatMessage.ChatType.USER);

        // May set the type to TEXT. A file extension handled below overwrites it with FILE, so a
        // message with both ends as FILE.
        setMessageTextProperties(chatMessage, message, keyblockManager);

        ArchivedExtension archivedExtension = ArchivedExtension.from(message);
        if (archivedExtension != null) {
            chatMessage.setArchiveId(archivedExtension.getId());
        }
        DelayInformation delayInformation = (DelayInformation) message
                .getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (delayInformation != null) {
            Date messageTimestamp = delayInformation.getStamp();
            if (messageTimestamp != null) {
                chatMessage.setServerTime(messageTimestamp.getTime());
            }
        }

        FileExtension fileExtension = (FileExtension) message
                .getExtension(FileExtension.ELEMENT_NAME, FileExtension.NAME_SPACE);
        if (fileExtension != null) {
            EncryptionResult encryptedMetaType = fileExtension.getEncryptedMetaType();
            // The file's keyblock reference arrives Base64-encoded, like the text keyblock, and is
            // decoded to the raw id the manager expects.
            byte[] keyblockId = StringUtils.decodeBase64(fileExtension.getKeyBlock());
            List<XFile> files = fileExtension.getFiles();
            try {
                // The media type is decrypted into chatMessage first, then each file's type.
                // Either failure aborts the whole parse with a RuntimeException naming the stanza
                // id.
                keyblockManager.decryptFileMediaType(chatMessage, keyblockId, encryptedMetaType);
                keyblockManager.decryptFileType(files);
            } catch (IOException | GeneralSecurityException e) {
                throw new RuntimeException("Could not decrypt file in msg " + message.getStanzaId(), e);
            }
            chatMessage.setFiles(files);
            chatMessage.setType(ChatMessage.Type.FILE);
        }

        return chatMessage;
    }

    private static void setMessageTextProperties(ChatMessage chatMessage, Message message, KeyblockManager keyblockManager) {
        // A one-element array acts as a second return value. parseMessageText fills slot 0 when
        // decryption produced stored EncryptedData.
        EncryptedData[] outEncryptedData = new EncryptedData[1];
        String text = parseMessageText(message, keyblockManager, outEncryptedData);
        // When encrypted data was produced, only its id is kept and the visible text is masked
        // with "*****". The decrypted text returned by the call is not stored in that case.
        // Without any text the type is left untouched.
        if (outEncryptedData[0] != null) {
            chatMessage.setEncryptedDataId(outEncryptedData[0].getId());
            chatMessage.setMessage("*****");
            chatMessage.setType(ChatMessage.Type.TEXT);
        } else if (text != null) {
            chatMessage.setMessage(text);
            chatMessage.setType(ChatMessage.Type.TEXT);
        }
    }

    private static String parseMessageText(Message message, KeyblockManager keyblockManager, EncryptedData[] outEncryptedData) {
        String text = null;
        EncryptedTextExtension encryptedTextExtension = (EncryptedTextExtension) message
                .getExtension(EncryptedTextExtension.ELEMENT_NAME, EncryptedTextExtension.NAME_SPACE);
        // An encrypted-text extension takes precedence. The SMS body is read only when that
        // extension is absent, and other plain bodies yield null.
        if (encryptedTextExtension == null) {
            // SMS invitations carry their text as plain body
            SmsInvitationExtension smsInvitationExtension = (SmsInvitationExtension) message
                    .getExtension(SmsInvitationExtension.ELEMENT_NAME, SmsInvitationExtension.NAME_SPACE);
            if (smsInvitationExtension != null) {
                text = message.getBody();
            }
        } else {
            EncryptionResult encryptedText = encryptedTextExtension.getEncryptedText();
            String keyblockBase64 = encryptedTextExtension.getKeyblock();
            byte[] keyblockId = StringUtils.decodeBase64(keyblockBase64);
            try {
                text = keyblockManager.decryptString(keyblockId, encryptedText, outEncryptedData);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new RuntimeException("Could not decrypt message " + message.getStanzaId(), e);
            }
        }
        return text;
    }

    public static ChatMessage parseGroupMessage(Message message, KeyblockManager keyblockManager) {
        return parseGroupMessage(message, keyblockManager, null);
    }

    public static ChatMessage parseGroupMessage(Message message, KeyblockManager keyblockManager, String myJid) {
        // The ChatType is forced to GROUP even if the stanza type was not groupchat.
        ChatMessage chatMessage = parse(message, keyblockManager, myJid);
        chatMessage.setChatType(ChatMessage.ChatType.GROUP);
        RoomAffiliationsExtension affiliations = (RoomAffiliationsExtension) message.getExtension(RoomAffiliationsExtension.ELEMENT, RoomAffiliationsExtension.NAMESPACE);
        // Affiliation changes take precedence over a room config change. The plain ChatMessage is
        // replaced by a RoomStatusMessage built from it, so callers must use the returned object.
        if (affiliations != null) {
            Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges = affiliationChanges(affiliations);
            chatMessage = new RoomStatusMessage(chatMessage, null, affiliationChanges);
        } else {
            RoomConfigChangeExtension roomConfigChange = (RoomConfigChangeExtension) message.getExtension(RoomConfigChangeExtension.ELEMENT, RoomConfigChangeExtension.NAMESPACE);
            if (roomConfigChange != null) {
                // A config change carries only the new room name, with an empty affiliation map.
                chatMessage = new RoomStatusMessage(chatMessage, roomConfigChange.roomName, Collections.<String, RoomStatusMessage.AffiliationChange> emptyMap());
            }
        }
        return chatMessage;
    }

    private static Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges(RoomAffiliationsExtension affiliations){
        Map<String, RoomStatusMessage.AffiliationChange> result = new HashMap<>();
        // Owner, member and none affiliations map to owner-changed, member-added and member-left.
        // Any other affiliation adds no entry. If a JID appears twice, the later entry replaces
        // the earlier one.
        for (MUCItem affiliate: affiliations.getAffiliates()) {
            switch (affiliate.getAffiliation()) {
                case owner:
                    result.put(affiliate.getJid(), RoomStatusMessage.AffiliationChange.OWNER_CHANGED);
                    break;
                case member:
                    result.put(affiliate.getJid(), RoomStatusMessage.AffiliationChange.MEMBER_ADDED);
                    break;
                case none:
                    result.put(affiliate.getJid(), RoomStatusMessage.AffiliationChange.MEMBER_LEFT);
                    break;
            }
        }
        return result;
    }
}
