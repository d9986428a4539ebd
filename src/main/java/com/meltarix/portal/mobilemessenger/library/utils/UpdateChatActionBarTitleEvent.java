/*
 * Title event that also carries a chat name: receivers of the base type still read the title,
 * while chat-aware receivers can read the name too.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

public class UpdateChatActionBarTitleEvent extends UpdateActionBarTitleEvent {

    private final String chatName;

    public UpdateChatActionBarTitleEvent(String title, String chatName) {
        super(title);
        this.chatName = chatName;
    }

    public String getChatName() {
        return chatName;
    }
}
