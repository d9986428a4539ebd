package com.meltarix.portal.mobilemessenger.gateway.rooms;

import java.util.List;
import java.util.Map;

/**
 * Texts shown for group chats: the name made of the members and the status messages of changes.
 */
public interface RoomTextsUtils {

    String composeRoomName(List<String> participants);

    String composeStatusMessageFor(Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges);

    String composeStatusMessageFor(String newRoomName);
}
