/*
 * Declares the group-room operations offered on top of the message-processing plugin contract.
 * These cover creating and naming rooms, changing membership, leaving, sending text and file
 * messages, and refreshing room state. Rooms are addressed by a room JID string, and a null name
 * is allowed when creating or renaming.
 */
package com.meltarix.portal.mobilemessenger.gateway.rooms;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.protocol.MessageProcessorPlugin;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RoomsManager extends MessageProcessorPlugin {

    String createRoom(@Nonnull String roomJid, @Nullable String roomName) throws IOException;

    void changeRoomName(@Nonnull String roomJid, @Nullable String roomName) throws IOException;

    @Nullable
    String getRoomName(@Nonnull String roomJid) throws IOException;

    void addMembersToRoom(@Nonnull String roomJid, @Nonnull List<String> usersToAdd) throws IOException;

    void removeRoomMembers(@Nonnull String roomJid, @Nonnull List<String> itemsToRemove) throws IOException;

    /**
     * Unlike the other room queries, this one declares no checked exception, so an implementation
     * cannot throw IOException from it and must handle I/O failures itself.
     */
    List<String> getRoomMembers(@Nonnull String roomJid);

    void leaveRoom(@Nonnull String roomJid) throws IOException;

    /**
     * GeneralSecurityException is declared alongside IOException, so sending can also fail for
     * cryptographic reasons.
     */
    void sendMessage(@Nonnull String roomJid, @Nonnull ChatMessage chatMessage) throws IOException, GeneralSecurityException;

    void sendFileMessage(@Nonnull String roomJid, ChatMessage.FileMediaType fileMediaType, @Nonnull List<XFile> xFiles, @Nullable String stanzaId) throws IOException;

    void updateRooms();

    void updateRoom(@Nonnull String roomJid);

}
