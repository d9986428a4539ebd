/*
 * Value object with final fields that carries a chosen chat's id and type, a text message, and a
 * file Uri together with its ChatMessage media type, and can be passed as a Serializable event.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.io.Serializable;

public class ChatSelectedEvent implements Serializable {
    public final String chatId;
    public final String type;
    public final String message;
    public final Uri fileMessage;
    public final ChatMessage.FileMediaType fileMediaType;

    public ChatSelectedEvent(String chatId, String type, String message, Uri fileMessage, ChatMessage.FileMediaType fileMediaType) {
        this.chatId = chatId;
        this.type = type;
        this.message = message;
        this.fileMessage = fileMessage;
        this.fileMediaType = fileMediaType;
    }
}
