/*
 * Opens the chat screen by building a ChatActivity intent from a chat name and type plus an
 * optional message and file. These can come from plain values, an incoming intent, or a chat or
 * contact selection event.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.events.ChatSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.events.ContactSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;

public final class ChatOpenUtils {

    private ChatOpenUtils() {
        // utility class, not instantiated
    }

    public static void openChat(Activity activity, String chatName, String chatType, String message, Uri fileMessage,
            String fileMediaType) {
        Intent intent = ChatActivity.createIntent(activity, chatName, chatType, message, fileMessage, fileMediaType);
        activity.startActivity(intent);
    }

    /**
     * An intent counts as valid only if it has extras that include the chat name and type keys;
     * message and file extras are optional.
     */
    public static boolean isValidChatIntent(Intent chatIntent) {
        return chatIntent != null && chatIntent.getExtras() != null && chatIntent.hasExtra(ChatFragment.CHAT_NAME)
                && chatIntent.hasExtra(ChatFragment.CHAT_TYPE);
    }

    /**
     * A null or invalid intent is ignored without any feedback. Missing optional extras reach
     * ChatActivity as null.
     */
    public static void openChat(Activity activity, Intent chatIntent) {
        if (isValidChatIntent(chatIntent)) {
            String chatName = chatIntent.getStringExtra(ChatFragment.CHAT_NAME);
            String chatType = chatIntent.getStringExtra(ChatFragment.CHAT_TYPE);
            String message = chatIntent.getStringExtra(ChatFragment.CHAT_MESSAGE);
            Uri fileMessage = chatIntent.getParcelableExtra(ChatFragment.CHAT_FILE_URI);
            String fileMediaType = chatIntent.getStringExtra(ChatFragment.CHAT_FILE_MEDIA_TYPE);

            ChatOpenUtils.openChat(activity, chatName, chatType, message, fileMessage, fileMediaType);
        }
    }

    public static void openChat(Activity activity, ChatSelectedEvent event) {
        // A null media type stays null; otherwise its string form is passed on.
        openChat(activity, event.chatId, event.type, event.message, event.fileMessage,
                event.fileMediaType != null ? event.fileMediaType.getString() : null);
    }

    public static void openChat(Activity activity, ContactSelectedEvent event) {
        // The contact's user id serves as the chat name, together with the user chat type.
        openChat(activity, event.userId, Chat.TYPE_USER, event.message, event.fileMessage,
                event.fileMediaType != null ? event.fileMediaType.getString() : null);
    }

}
