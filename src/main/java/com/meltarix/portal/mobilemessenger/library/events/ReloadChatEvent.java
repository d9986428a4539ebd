/*
 * Carries the id of a chat as a final-field event payload.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class ReloadChatEvent {
    public final String chatId;

    public ReloadChatEvent(String chatId) {
        this.chatId = chatId;
    }
}
