/*
 * Immutable event asking for the settings of the given room Chat to be opened.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.data.Chat;

public class OpenRoomSettingsEvent {
    public final Chat room;

    public OpenRoomSettingsEvent(Chat room) {
        this.room = room;
    }
}
