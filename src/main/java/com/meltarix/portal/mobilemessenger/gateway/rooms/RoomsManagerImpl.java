/*
 * Handles group-chat traffic for the messenger gateway. Incoming raw messages are sorted in
 * offerMessage: text and file messages are stored against their room chat, while room-config and
 * affiliation messages become status messages whose text is composed locally and whose title and
 * participant changes are applied to the stored chat. A concurrent map caches each room's member
 * JIDs; it is filled lazily from the rooms backend, edited in place by member changes and dropped
 * whenever a room's dirty flag is written. Status messages replayed from history only mark the
 * room dirty, and updateRooms or updateRoom later refresh those rooms. Outgoing text is encrypted
 * with a keyblock that is first ensured for every member except the current user.
 */
package com.meltarix.portal.mobilemessenger.gateway.rooms;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.profile.ProfileManager;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPMessageParser;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.EncryptedTextExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.FileExtension;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class RoomsManagerImpl implements RoomsManager {

    /**
     * The logger is named after the interface's simple name, so entries from this class appear
     * under RoomsManager.
     */
    private static final Logger LOG = Logger.getLogger(RoomsManager.class.getSimpleName());


    private final RoomsBackend roomsBackend;
    private final RoomTextsUtils roomTextsUtils;
    private final DatabaseConnection databaseConnection;
    private final KeyblockManager keyblockManager;
    private final ProfileManager profileManager;

    /**
     * Maps a room name to an insertion-ordered set of member JIDs. Entries are created by
     * getRoomMembersOrThrow, edited by updateRoomParticipantsCache and removed by markRoomDirty,
     * which forces a reload from the backend on the next read.
     */
    private final Map<String, Set<String>> roomParticipants;
    /**
     * Gates every info log and every logged exception, so with debug off the swallowed
     * IOExceptions below leave no trace.
     */
    private final boolean debug;

    public RoomsManagerImpl(RoomsBackend roomsBackend,
                            RoomTextsUtils roomTextsUtils,
                            DatabaseConnection databaseConnection,
                            KeyblockManager keyblockManager,
                            ProfileManager profileManager,
                            String userId,
                            boolean debug) {
        this.roomsBackend = roomsBackend;
        this.roomTextsUtils = roomTextsUtils;
        this.databaseConnection = databaseConnection;
        this.keyblockManager = keyblockManager;
        this.profileManager = profileManager;
        this.roomParticipants = new ConcurrentHashMap<String, Set<String>>();
        this.debug = debug;
    }

    /**
     * Returns true only for group messages whose payload is a Smack Message with category FILE,
     * TEXT, ROOM_CONFIG or ROOM_AFFILIATION. Returning false leaves the message to other handlers.
     * A config or affiliation message that does not parse to a RoomStatusMessage is still reported
     * as handled after the warning.
     */
    @Override
    public boolean offerMessage(RawMessage rawMessage) {
        boolean handled = true;

        if (rawMessage.isGroupMessage() && rawMessage.getMessage() instanceof Message) {
            Message message = (Message)rawMessage.getMessage();

            switch (rawMessage.getCategory()) {

                case FILE:
                case TEXT:
                    receivedGroupChatMessage(rawMessage);
                    break;

                case ROOM_CONFIG:
                case ROOM_AFFILIATION:
                    ChatMessage groupMessage = parseMessage(message);
                    if (groupMessage instanceof RoomStatusMessage) {
                        receivedGroupStatusMessage((RoomStatusMessage) groupMessage, rawMessage.isFromHistory());
                    } else {
                        LOG.warning("Unexpected class for " + groupMessage);
                    }
                    break;

                default:
                    handled = false;
                    break;

            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * All group parsing in this class goes through here, with the keyblock manager passed along to
     * the group parser.
     */
    ChatMessage parseMessage(Message message) {
        return XMPPMessageParser.parseGroupMessage(message, keyblockManager);
    }


    private void receivedGroupChatMessage(RawMessage rawMessage) {
        Message message = (Message) rawMessage.getMessage();
        ChatMessage chatMessage = parseMessage(message);

        // Only history replays are de-duplicated, by archive ID. A replayed message whose archive
        // ID is already stored is dropped before any storage or callback.
        if (rawMessage.isFromHistory()) {
            ChatMessage existing = databaseConnection.loadMessageByArchiveId(chatMessage.getArchiveId());
            if (existing != null) {
                if (debug) {
                    LOG.info("Ignoring already existing message from history: "+chatMessage.getArchiveId());
                }
                return;
            }
        }

        logDebug("Received group message: " + chatMessage);
        if (storeGroupMessageIntoDb(chatMessage)) {
            // The stored message is attached to the raw message only when storage succeeds.
            // History messages are stored but never pushed to the backend listener.
            rawMessage.setChatMessageStoredByPlugin(chatMessage);

            if (!rawMessage.isFromHistory()) {
                roomsBackend.receivedGroupChatMessage(chatMessage);
            }
        }
    }


    /**
     * Looks up the room chat by the message's parsed group JID and copies its ID onto the message.
     * Ordinary messages are marked DELIVERED, while ROOM_STATUS messages keep their state. Returns
     * whatever the database store reports.
     */
    private boolean storeGroupMessageIntoDb(ChatMessage groupMessage) {
        Chat chat = loadRoom(groupMessage.getParsedGroupJid());
        groupMessage.setChatId(chat.getId());
        if (! ChatMessage.Type.ROOM_STATUS.equals(groupMessage.getType()))
            groupMessage.setState(ChatMessage.State.DELIVERED);
        return databaseConnection.storeMessage(groupMessage);
    }


    private Chat loadRoom(String parsedGroupJid) {
        Chat room = databaseConnection.loadChat(parsedGroupJid, ChatMessage.ChatType.GROUP.getString(), true);
        logDebug("Loaded room for JID <"+parsedGroupJid+">: " + room);
        return room;
    }


    private void receivedGroupStatusMessage(RoomStatusMessage message, boolean fromHistory) {
        logDebug("received status message: " + message + ", from history: " + fromHistory);

        // A room name takes precedence over affiliation changes. When both are absent, the message
        // is stored with its text unchanged.
        if (message.getRoomName() != null) {
            message.setMessage(roomTextsUtils.composeStatusMessageFor(message.getRoomName()));
        } else if (!message.getAffiliationChanges().isEmpty()) {
            // Missing member profiles are fetched before the status text is composed from the same
            // JIDs.
            ensureMemberProfilesDownloaded(message.getAffiliationChanges().keySet());
            message.setMessage(roomTextsUtils.composeStatusMessageFor(message.getAffiliationChanges()));
            checkRequestPublicKey(message.getAffiliationChanges());
        }

        boolean stored = storeGroupMessageIntoDb(message);

        // Live messages are applied to the chat at once. A stored history message instead flags
        // the room dirty and clears its member cache, so a later refresh reloads the room from the
        // backend rather than replaying old changes.
        if (! fromHistory) {
            applyStatusMessageChanges(message);
        } else if (stored) {
            markRoomDirty(message, true);
        }
    }


    /**
     * Only JIDs with no stored profile are downloaded. An IOException for one member is logged
     * only in debug mode, and the loop continues with the rest.
     */
    private void ensureMemberProfilesDownloaded(Iterable<String> memberJids) {
        for (String memberJid : memberJids) {
            if (databaseConnection.loadProfileByJid(memberJid) == null) {
                try {
                    profileManager.downloadProfile(memberJid);
                } catch (IOException e) {
                    if (debug)
                        LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
                }
            }
        }
    }


    private void checkRequestPublicKey(Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges) {
        for (Map.Entry<String, RoomStatusMessage.AffiliationChange> entry : affiliationChanges.entrySet()) {
            // Only newly added members trigger a key lookup or request; removals are ignored here.
            if (entry.getValue() == RoomStatusMessage.AffiliationChange.MEMBER_ADDED) {
                keyblockManager.getOrRequestCurrentPublicKey(entry.getKey(), false);
            }
        }
    }


    private void applyStatusMessageChanges(RoomStatusMessage message) {
        Chat room = loadAndInitRoom(message.getParsedGroupJid());

        if (message.getRoomName() != null) {
            room.setTitle(message.getRoomName());
        } else if (!message.getAffiliationChanges().isEmpty()) {
            updateRoomParticipantsCache(room.getName(), message.getAffiliationChanges());
            // The count comes from the cache after the changes are applied. For example, cached
            // {a, b, c} plus d as MEMBER_ADDED gives 4.
            room.setNumOfParticipants(getRoomMembers(room.getName()).size());

            // If the current user appears as MEMBER_LEFT, the title is left as it was. Otherwise
            // it is re-read or recomposed, since the member list may have changed.
            if (isUserRemoved(message.getAffiliationChanges()) == false) {
                room.setTitle(getOrComposeRoomName(room.getName()));
            }
        }

        databaseConnection.updateChat(room);
    }


    /**
     * The checks and their backend queries run one thread at a time under the instance lock. The
     * chat row is written after the lock is released, and only when something was filled in.
     */
    private Chat loadAndInitRoom(String parsedGroupJid) {
        Chat room = loadRoom(parsedGroupJid);

        boolean updateRequired = false;
        synchronized (this) {
            if (!isRoomTitleInitialized(room)) {
                logDebug("no room title for room " + parsedGroupJid + ", querying it now");

                room.setTitle(getOrComposeRoomName(room.getName()));

                logDebug("retrieved room title, it is <" + room.getTitle() + ">");
                updateRequired = true;
            }

            if (!isRoomParticipantsInfoAvailable(room)) {
                logDebug("no participants info for room " + parsedGroupJid + ", querying it now");

                room.setNumOfParticipants(getRoomMembers(room.getName()).size());

                logDebug("retrieved room participants, total <" + room.getNumOfParticipants() + ">");
                updateRequired = true;
            }
        }

        if (updateRequired) {
            databaseConnection.updateChat(room);
        }
        return room;
    }


    private boolean isRoomTitleInitialized(Chat room) {
        String title = room.getTitle();
        // A title counts as unset when it is null, empty or equal to Chat.UNKNOWN_USER.
        return title != null && !"".equals(title) && !Chat.UNKNOWN_USER.equals(title);
    }


    private boolean isRoomParticipantsInfoAvailable(Chat room) {
        // A stored count of zero or less is treated as unknown, so such a room triggers a member
        // fetch every time it is loaded.
        return room.getNumOfParticipants() > 0;
    }


    private void markRoomDirty(ChatMessage message, boolean dirty) {
        markRoomDirty(loadRoom(message.getParsedGroupJid()), dirty);
    }


    /**
     * Both marking and clearing drop the cached participants, so the next member read goes to the
     * backend. The whole chat row is then persisted, including any count or title already set on
     * it.
     */
    private void markRoomDirty(Chat room, boolean dirty) {
        roomParticipants.remove(room.getName());
        room.setDirty(dirty);
        databaseConnection.updateChat(room);
    }


    /**
     * Applies changes to the cached set in place; change values other than MEMBER_ADDED and
     * MEMBER_LEFT are ignored.
     */
    private void updateRoomParticipantsCache(String roomId, Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges) {
        Set<String> participants = roomParticipants.get(roomId);
        if (participants == null) {
            // nothing cached yet: load the full member list instead of applying the changes
            getRoomMembers(roomId);
        } else {
            for (String participant : affiliationChanges.keySet()) {
                if (affiliationChanges.get(participant) == RoomStatusMessage.AffiliationChange.MEMBER_ADDED) {
                    participants.add(participant);
                } else if (affiliationChanges.get(participant) == RoomStatusMessage.AffiliationChange.MEMBER_LEFT) {
                    participants.remove(participant);
                }
            }
        }
    }


    /**
     * If the name lookup throws, falls back to composing a name from the members. That member list
     * is empty if the member fetch fails too.
     */
    private String getOrComposeRoomName(String roomId) {
        try {
            return getOrComposeRoomNameOrThrow(roomId);
        } catch (IOException e) {
            if (debug)
                LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
            return roomTextsUtils.composeRoomName(getRoomMembers(roomId));
        }
    }


    private String getOrComposeRoomNameOrThrow(String roomId) throws IOException {
        String roomName = getRoomName(roomId);
        // A null or empty stored name is replaced by one composed from the current members.
        if (roomName == null || roomName.equals("")) {
            roomName = roomTextsUtils.composeRoomName(getRoomMembers(roomId));
        }
        return roomName;
    }


    /**
     * True only when the current user's entry is MEMBER_LEFT. An absent entry yields null and
     * therefore false.
     */
    private boolean isUserRemoved(Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges) {
        return affiliationChanges.get(roomsBackend.getUserId()) == RoomStatusMessage.AffiliationChange.MEMBER_LEFT;
    }


    @Override
    public String createRoom(@Nonnull String roomId, @Nullable String roomName) throws IOException {
        return roomsBackend.createRoom(roomId, roomName);
    }


    @Override
    @Nullable
    public String getRoomName(@Nonnull String roomId) throws IOException {
        return roomsBackend.getRoomName(roomId);
    }


    @Override
    public void changeRoomName(@Nonnull String roomId, @Nullable String roomName) throws IOException {
        roomsBackend.changeRoomName(roomId, roomName);
    }


    /**
     * The backend call comes first, so if it throws the cache is untouched. When nothing is cached
     * yet, the update loads the full member list instead of applying these additions.
     */
    @Override
    public void addMembersToRoom(@Nonnull String roomId, @Nonnull List<String> members) throws IOException {
        roomsBackend.addMembersToRoom(roomId, members);

        Map<String, RoomStatusMessage.AffiliationChange> update = new HashMap<String, RoomStatusMessage.AffiliationChange>();
        for (String member : members) {
            update.put(member, RoomStatusMessage.AffiliationChange.MEMBER_ADDED);
        }

        updateRoomParticipantsCache(roomId, update);
    }


    /**
     * Swallows the IOException and returns an immutable empty list, so callers cannot tell a
     * failed fetch from an empty room.
     */
    @Override
    public List<String> getRoomMembers(@Nonnull String roomId) {
        try {
            return getRoomMembersOrThrow(roomId);
        } catch (IOException e) {
            if (debug)
                LOG.log(Level.SEVERE, "Could not get room members", e);
        }
        return Collections.emptyList();
    }


    private List<String> getRoomMembersOrThrow(@Nonnull String roomId) throws IOException {
        List<String> roomMembers;
        // On a miss, fetches from the backend, downloads missing profiles and caches an ordered
        // copy; the list returned is the backend's own list. On a hit, the result is a new
        // ArrayList, so callers can edit it without touching the cache.
        if (! roomParticipants.containsKey(roomId)) {
            roomMembers = roomsBackend.getRoomMembers(roomId);
            ensureMemberProfilesDownloaded(roomMembers);
            roomParticipants.put(roomId, new LinkedHashSet(roomMembers));
        } else {
            roomMembers = new ArrayList<String>(roomParticipants.get(roomId));
        }
        return roomMembers;
    }


    /**
     * Mirrors addMembersToRoom, recording each member as MEMBER_LEFT after the backend removal
     * succeeds.
     */
    @Override
    public void removeRoomMembers(@Nonnull String roomId, @Nonnull List<String> members) throws IOException {
        roomsBackend.removeRoomMembers(roomId, members);

        Map<String, RoomStatusMessage.AffiliationChange> update = new HashMap<String, RoomStatusMessage.AffiliationChange>();
        for (String member : members) {
            update.put(member, RoomStatusMessage.AffiliationChange.MEMBER_LEFT);
        }

        updateRoomParticipantsCache(roomId, update);
    }


    /**
     * Delegates to the backend only; the member cache and stored chat are left as they are.
     */
    @Override
    public void leaveRoom(@Nonnull String roomId)  throws IOException{
        roomsBackend.leaveRoom(roomId);
    }


    /**
     * Each dirty chat is refreshed in turn. Failures are caught per room inside forceUpdateRoom,
     * so one room does not stop the loop.
     */
    @Override
    public void updateRooms() {
        logDebug("Ready to update dirty rooms");

        List<Chat> dirtyRooms = databaseConnection.loadDirtyChats();

        for (Chat room : dirtyRooms) {
            logDebug("Room " + room.getName() + " is dirty, updating");
            forceUpdateRoom(room);
        }
    }


    /**
     * Uses the throwing variants so that any IOException leaves the room flagged dirty for a later
     * attempt. Only after the count, key requests and title all succeed is the room cleared and
     * saved.
     */
    private void forceUpdateRoom(Chat room) {
        try {
            List<String> roomMembers = getRoomMembersOrThrow(room.getName());
            room.setNumOfParticipants(roomMembers.size());

            for (String roomMember : roomMembers) {
                keyblockManager.getOrRequestCurrentPublicKey(roomMember, false);
            }

            room.setTitle(getOrComposeRoomNameOrThrow(room.getName()));

            markRoomDirty(room, false);
        } catch (IOException e) {
            if (debug)
                LOG.log(Level.SEVERE, "Failed to update room " + room, e);
        }
    }


    @Override
    public void updateRoom(@Nonnull String roomId) {

        // Loaded by room ID alone. The room is refreshed only when its dirty flag is Boolean true;
        // a null flag counts as clean.
        Chat room = databaseConnection.loadChat(roomId);

        if (room != null && room.getDirty() != null && room.getDirty()) {
            forceUpdateRoom(room);
        }
    }

    /**
     * The message ID is required because it becomes the stanza ID. The keyblock is ensured for the
     * other members before encryption, and its GeneralSecurityException arrives wrapped as an
     * IOException.
     */
    @Override
    public void sendMessage(@Nonnull String roomId, @Nonnull ChatMessage message) throws IOException, GeneralSecurityException {
        if (message.getMessageId() == null)
            throw new IllegalArgumentException("ChatMessage without messageId is not allowed");

        final Message messageStanza = new Message();

        final Keyblock keyblock = ensureKeyblockSent(roomId);
        addEncryptedMessage(message, messageStanza, keyblock);
        messageStanza.setStanzaId(message.getMessageId());

        // The plain body is a fixed string; the real text travels only in the encrypted extension.
        messageStanza.setBody("DUMMY_MESSAGE_BODY");
        DeliveryReceiptRequest.addTo(messageStanza);

        roomsBackend.sendMessage(roomId, messageStanza);
    }


    private Keyblock ensureKeyblockSent(String roomId) throws IOException {
        List<String> participants = getRoomMembersWithoutMe(roomId);
        return ensureKeyblockSentToGroup(roomId, participants);
    }


    private void addEncryptedMessage(@Nonnull ChatMessage message, Message messageStanza, Keyblock keyblock) {
        // The extension carries the Base64 keyblock ID next to the ciphertext, so a receiver can
        // find the matching keyblock.
        EncryptionResult encrypted = keyblockManager.encryptString(keyblock, message.getMessage());
        String keyblockId = StringUtils.toBase64(keyblock.getKeyblockId());
        messageStanza.addExtension(new EncryptedTextExtension(keyblockId, encrypted));
    }


    private List<String> getRoomMembersWithoutMe(@Nonnull String roomId) throws IOException {
        List<String> cachedRoomMembers = getRoomMembersOrThrow(roomId);
        // Removes the current user's JID. On a cache hit this edits a copy; on a miss it edits the
        // list the backend returned.
        cachedRoomMembers.remove(roomsBackend.getUserId());
        return cachedRoomMembers;
    }


    /**
     * Rethrows GeneralSecurityException as an IOException with the original as its cause, so
     * callers handle a single exception type.
     */
    private Keyblock ensureKeyblockSentToGroup(String roomId, List<String> participantJids) throws IOException {
        try {
            return keyblockManager.ensureKeyblockSentToGroup(roomId, participantJids);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * The stanza ID is optional. The keyblock is taken and verified from the files themselves, and
     * only the media type string is encrypted here; the file list goes into the extension as
     * given.
     */
    @Override
    public void sendFileMessage(@Nonnull String roomId,
                                ChatMessage.FileMediaType mediaType,
                                @Nonnull List<XFile> files,
                                @Nullable String stanzaId) throws IOException {

        final Message messageStanza = new Message();
        if (stanzaId != null) {
            messageStanza.setStanzaId(stanzaId);
        }

        messageStanza.setBody("FILE_MESSAGE_BODY");
        DeliveryReceiptRequest.addTo(messageStanza);

        Keyblock keyblock = keyblockManager.getVerifiedKeyblockFromFiles(files);
        EncryptionResult encryptedMetaType = keyblockManager.encryptString(keyblock, mediaType.getString());
        String keyblockId = StringUtils.toBase64(keyblock.getKeyblockId());

        messageStanza.addExtension(new FileExtension(files, encryptedMetaType, keyblockId));

        roomsBackend.sendMessage(roomId, messageStanza);
    }


    /**
     * Logs at info level only in debug mode.
     */
    private void logDebug(String message) {
        if (debug)
            LOG.info(message);
    }
}
