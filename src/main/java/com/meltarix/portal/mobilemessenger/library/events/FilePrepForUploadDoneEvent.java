/*
 * Carries the ChatMessage whose upload preparation finished, held in one final field.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public class FilePrepForUploadDoneEvent {
    public final ChatMessage chatMessage;

    public FilePrepForUploadDoneEvent(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }
}
