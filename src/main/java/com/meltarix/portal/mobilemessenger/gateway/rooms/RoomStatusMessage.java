/*
 * A chat message describing a group-room event. It copies an existing ChatMessage's fields but
 * forces type ROOM_STATUS and chat type GROUP. It adds the room name and a map from user JID to
 * how that user's affiliation changed. The map is copied on construction and handed out only as a
 * read-only view, so later edits to the caller's map never reach this message and callers cannot
 * alter it.
 */
package com.meltarix.portal.mobilemessenger.gateway.rooms;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RoomStatusMessage extends ChatMessage {

    private final String roomName;
    private final Map<String, AffiliationChange> affiliationChanges;

    public RoomStatusMessage(ChatMessage chatMessage, String roomName, Map<String, AffiliationChange> affiliationChanges) {
        super(chatMessage.getId(), chatMessage.getTime(), chatMessage.getServerTime(), chatMessage.getProperTime(),
                chatMessage.getFrom(), chatMessage.getMessage(), chatMessage.getState(), Type.ROOM_STATUS,
                chatMessage.getFailureReason(), chatMessage.getArchiveId(), chatMessage.getChatId(),chatMessage.getMessageId(),
                chatMessage.getEncryptedDataId(), chatMessage.getFileMediaType(), chatMessage.getFileMediaTypeEncryptedDataId());
        // copy important fields to local object
        setParsedGroupJid(chatMessage.getParsedGroupJid());
        // The recipient fields are not among the super constructor's arguments, so they are copied
        // by setter afterwards.
        setTo(chatMessage.getTo());
        setToResource(chatMessage.getToResource());
        setChatType(ChatType.GROUP);

        this.roomName = roomName;
        this.affiliationChanges = new HashMap<>(affiliationChanges);
    }

    public String getRoomName() {
        return roomName;
    }

    public Map<String, AffiliationChange> getAffiliationChanges() {
        return Collections.unmodifiableMap(affiliationChanges);
    }

    public boolean isUserKicked(String userJid) {
        // Returns false for a user missing from the map, since get yields null, and also for
        // OWNER_CHANGED or MEMBER_ADDED.
        return affiliationChanges.get(userJid) == AffiliationChange.MEMBER_LEFT;
    }

    @Override
    public String toString() {
        return super.toString() + ", roomName: " + roomName + ", affiliationChanges: " + affiliationChanges;
    }

    public enum AffiliationChange {
        OWNER_CHANGED,
        MEMBER_ADDED,
        MEMBER_LEFT
    }

}
