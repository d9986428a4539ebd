/*
 * Sends the text of a notification's inline reply to a user or group chat. Each onStartCommand
 * reads the chat name, chat type and reply text, and for a usable reply creates a
 * VoiceReplyServerListener with its own ServiceBinder; the listener sends once logged in.
 * pendingReplies counts unsent replies, the last send stops the service, and onDestroy unbinds
 * every binder created.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * Does the magic of sending a response to a received notification which comes from the
 * {@link android.app.Notification}'s voice reply support.
 */
public class SendVoiceReplyService extends Service {
    private static final String LOG_TAG = "SendVoiceReplyService";
    protected ServiceBinder serviceBinder;
    protected String chatName;
    protected ChatMessage.ChatType chatType;
    protected String voiceInput;
    private final List<ServiceBinder> serviceBinders = new ArrayList<>();
    private int pendingReplies;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        chatName = intent.getStringExtra("ROW_CHAT_NAME");
        chatType = ChatMessage.ChatType.fromString(intent.getStringExtra("CHAT_TYPE"));

        final Bundle remoteInput = getResultsFromIntent(intent);
        // No reply bundle or no chat name stops the service; so does empty reply text below, where
        // a null text becomes the empty string.
        if (remoteInput == null || TextUtils.isEmpty(chatName)) {
            stopSelf();
        } else {
            final CharSequence bundleVoiceInput = remoteInput.getCharSequence("extra_voice_reply");
            voiceInput = (bundleVoiceInput != null) ? bundleVoiceInput.toString() : "";

            if (TextUtils.isEmpty(voiceInput)) {
                stopSelf();
            } else {
                // Listener fields copy chatName, chatType and voiceInput when it is built, so a
                // later start overwriting those fields leaves this reply unchanged.
                final VoiceReplyServerListener listener = new VoiceReplyServerListener();
                serviceBinder = createNewServiceBinder(listener);
                // The binder needs the listener first, so replyBinder stays null until this
                // assignment.
                listener.replyBinder = serviceBinder;
                serviceBinders.add(serviceBinder);
                pendingReplies++;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Package-visible, as is getResultsFromIntent, so a same-package subclass can supply its own
     * binder or reply bundle.
     */
    ServiceBinder createNewServiceBinder(ServerCommunication.ServerListener listener) {
        return new ServiceBinder(this, listener);
    }

    Bundle getResultsFromIntent(Intent intent) {
        return RemoteInput.getResultsFromIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Empty when the service stopped before creating a binder.
        for (ServiceBinder binder : serviceBinders) {
            binder.unbind(this);
        }
        super.onDestroy();
    }

    protected class VoiceReplyServerListener extends ServerCommunication.SimpleServerListener {
        private final String replyChatName = chatName;
        private final ChatMessage.ChatType replyChatType = chatType;
        private final String replyVoiceInput = voiceInput;
        private ServiceBinder replyBinder;

        @Override
        public void loggedIn() {

            if (replyChatType == ChatMessage.ChatType.USER) {
                replyBinder.sendMessage(replyChatName, replyVoiceInput);
            } else if (replyChatType == ChatMessage.ChatType.GROUP) {
                replyBinder.sendMessageToGroup(replyChatName, replyVoiceInput);
            } else {
                // Any other type throws from the callback and leaves pendingReplies unchanged.
                throw new IllegalStateException("Unknown chat type: " + replyChatType.toString());
            }

            // Stops once every pending message is handed to its binder. onDestroy then unbinds.
            if (--pendingReplies == 0) {
                // Example: two starts give pendingReplies 2; the first login sends and leaves 1,
                // the second leaves 0 and stops.
                SendVoiceReplyService.this.stopSelf();
            }
        }
    }

}
