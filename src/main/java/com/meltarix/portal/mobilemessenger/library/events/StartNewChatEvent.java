/*
 * Carries an int chat type code as a final-field event payload.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class StartNewChatEvent {
    public final int chatType;

    public StartNewChatEvent(int chatType) {
        this.chatType = chatType;
    }
}
