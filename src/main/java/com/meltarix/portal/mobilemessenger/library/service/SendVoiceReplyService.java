package com.meltarix.portal.mobilemessenger.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // These extra keys must match those put in the intent that starts this service.
        chatName = intent.getStringExtra("ROW_CHAT_NAME");
        chatType = ChatMessage.ChatType.fromString(intent.getStringExtra("CHAT_TYPE"));

        final Bundle remoteInput = getResultsFromIntent(intent);
        // With no remote input or no chat name, the service stops without connecting.
        if (remoteInput == null || TextUtils.isEmpty(chatName)) {
            stopSelf();
        } else {
            final CharSequence bundleVoiceInput = remoteInput.getCharSequence("extra_voice_reply");
            // A missing reply becomes an empty string, which stops the service below.
            voiceInput = (bundleVoiceInput != null) ? bundleVoiceInput.toString() : "";

            if (TextUtils.isEmpty(voiceInput)) {
                stopSelf();
            } else {
                // Sending is deferred until login completes in VoiceReplyServerListener.
                serviceBinder = createNewServiceBinder(new VoiceReplyServerListener());
            }
        }

        // Not redelivered, so a reply is lost if the process is killed before login.
        return START_NOT_STICKY;
    }

    /**
     * Package-private and overridable, so a subclass in this package can replace binder creation.
     */
    ServiceBinder createNewServiceBinder(ServerCommunication.ServerListener listener) {
        return new ServiceBinder(this, listener);
    }

    /**
     * Package-private and overridable, so a subclass in this package can replace how the reply
     * bundle is read.
     */
    Bundle getResultsFromIntent(Intent intent) {
        return RemoteInput.getResultsFromIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Null when the service stopped before creating a binder.
        if (serviceBinder != null) {
            serviceBinder.unbind(this);
        }
        super.onDestroy();
    }

    protected class VoiceReplyServerListener extends ServerCommunication.SimpleServerListener {

        @Override
        public void loggedIn() {

            if (chatType == ChatMessage.ChatType.USER) {
                serviceBinder.sendMessage(chatName, voiceInput);
            } else if (chatType == ChatMessage.ChatType.GROUP) {
                serviceBinder.sendMessageToGroup(chatName, voiceInput);
            } else {
                // Only USER and GROUP are sent. Any other type throws here, before stopSelf is
                // reached.
                throw new IllegalStateException("Unknown chat type: " + chatType.toString());
            }

            // Stops right after handing the message to the binder. onDestroy then unbinds.
            SendVoiceReplyService.this.stopSelf();
        }
    }

}
