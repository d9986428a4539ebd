package com.meltarix.portal.mobilemessenger.library.events;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * A contact was picked; text, file Uri and media type are handed over to the chat with it.
 */
public class ContactSelectedEvent {
    public final String userId;
    public final String message;
    public final Uri fileMessage;
    public final ChatMessage.FileMediaType fileMediaType;

    public ContactSelectedEvent(String userId, String message, Uri fileMessage, ChatMessage.FileMediaType fileMediaType) {
        this.userId = userId;
        this.message = message;
        this.fileMessage = fileMessage;
        this.fileMediaType = fileMediaType;
    }
}
