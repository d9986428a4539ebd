/*
 * Builds and refreshes per-chat message notifications. Each is posted with the chat name as tag
 * and the shared NOTIFICATION_ID, so every chat has its own notification and a new one replaces
 * the chat's old one. updateNotification loads a chat's unread messages and picks the newest one.
 * It skips the chat on screen and any chat whose newest message id DismissedNotificationsKeeper
 * holds; the delete intent hands that id to DismissedNotificationBroadcastReceiver.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.receiver.DismissedNotificationBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;

import java.util.List;

/**
 * Shows one notification per chat with unread messages, tagged with the chat name. The chat the
 * user has open gets none. A notification the user dismissed is not shown again until a newer
 * message arrives. Sound and vibration follow the user's preferences for 1:1 and group chats;
 * with the pin lock on, message texts are not shown.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    /**
     * Shared by all notifications; the chat-name tag tells them apart, so cancel and notify both
     * need tag and id.
     */
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "messenger_messages";
    /**
     * SharedPreferences key of the chosen notification sound, stored as a URI string.
     */
    private static final String KEY_SELECTED_RINGTONE = "STORE_SELECTED_RINGTONE";

    private final NotificationManagerCompat notificationManager;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    private final SharedPreferences preferences;
    private final Context context;
    private final DismissedNotificationsKeeper dismissedNotificationsKeeper;
    private final DynamicDataProvider dynamicDataProvider;
    private final MessengerSettings messengerSettings;
    private final PinLockManager pinLockManager;

    /**
     * volatile, so a write from one thread is seen by updateNotification running on another.
     */
    private volatile String activeChatName;

    public NotificationHelper(NotificationManagerCompat notificationManager,
                              DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                              SharedPreferences preferences,
                              Context context,
                              DismissedNotificationsKeeper dismissedNotificationsKeeper,
                              DynamicDataProvider dynamicDataProvider,
                              MessengerSettings messengerSettings,
                              PinLockManager pinLockManager) {
        this.notificationManager = notificationManager;
        this.databaseConnection = databaseConnection;
        this.preferences = preferences;
        this.context = context;
        this.dismissedNotificationsKeeper = dismissedNotificationsKeeper;
        this.dynamicDataProvider = dynamicDataProvider;
        this.messengerSettings = messengerSettings;
        this.pinLockManager = pinLockManager;
    }

    /**
     * The chat now on screen, or null when none is; its notification is removed.
     */
    public void setActiveChatName(String chatName) {
        // Set before the cancel, so a later updateNotification already sees the chat as open and
        // posts nothing.
        activeChatName = chatName;
        if (chatName != null) {
            dismissShownNotification(chatName);
        }
    }

    public void dismissShownNotification(String chatName) {
        notificationManager.cancel(chatName, NOTIFICATION_ID);
    }

    /**
     * Shows, updates or removes the notification of this chat from its unread messages.
     */
    public void updateNotification(String chatName) {
        final String myJid = messengerSettings.getUserId();
        // Nothing is shown without a chat name, without the user's own id, or for the chat now
        // open.
        if (chatName == null || myJid == null || chatName.equals(activeChatName)) {
            return;
        }
        final List<ChatMessage> unreadMessages = databaseConnection.loadUnreadMessagesForChat(chatName, myJid);
        // When all messages are read, a shown notification is removed instead of updated.
        if (unreadMessages.isEmpty()) {
            dismissShownNotification(chatName);
            return;
        }
        // The newest message is chosen by getProperTime, and one without a time never replaces one
        // with a time. For times [null, 100, 250], 100 replaces the untimed seed and 250 beats
        // 100. When no message has a time, the first stays.
        ChatMessage newest = unreadMessages.get(0);
        for (ChatMessage message : unreadMessages) {
            if (message.getProperTime() != null && (newest.getProperTime() == null || message.getProperTime() > newest.getProperTime())) {
                newest = message;
            }
        }
        // The dismissal key is the message id, or the local database id as a string when there is
        // none. The same key goes into the delete intent, so a dismissed notification stays away
        // until a different message becomes the newest.
        final String primaryMessageId = newest.getMessageId() != null ? newest.getMessageId() : String.valueOf(newest.getId());
        if (dismissedNotificationsKeeper.containsNotification(primaryMessageId)) {
            LogUtils.d(TAG, "Notification for " + primaryMessageId + " was dismissed");
            return;
        }

        final Chat chat = databaseConnection.loadChat(chatName);
        // A chat missing from the database counts as 1:1.
        final boolean isGroup = chat != null && chat.isGroupChat();
        final int count = unreadMessages.size();
        final String title = dynamicDataProvider.getChatTitle(chatName);
        final String text;
        // A count text is used when the pin lock is on, the newest message has no text, or it is a
        // file. count is passed both as the plural selector and as the format argument.
        if (pinLockManager.isPinLockEnabled() || TextUtils.isEmpty(newest.getMessage())
                || newest.getType() == ChatMessage.Type.FILE) {
            text = context.getResources().getQuantityString(R.plurals.notification_new_messages, count, count);
        } else if (isGroup) {
            // Group texts start with the sender's display name, so the reader sees who wrote.
            text = dynamicDataProvider.getUserName(newest.getFrom()) + ": " + newest.getMessage();
        } else {
            text = newest.getMessage();
        }

        final Intent chatIntent = ChatActivity.createIntent(context, chatName, isGroup ? Chat.TYPE_GROUP : Chat.TYPE_USER, null, null, null);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chat name's hash is the request code of both intents, giving each chat its own
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras, so the delete intent carries
        // the latest message id.
        final int requestCode = chatName.hashCode();
        final PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, chatIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent deleteIntent = PendingIntent.getBroadcast(context, requestCode,
                DismissedNotificationBroadcastReceiver.withMessageId(context, primaryMessageId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        createChannel();
        // The time shown falls back to now when the newest message has none; auto-cancel removes
        // the notification on tap.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(count)
                .setWhen(newest.getProperTime() != null ? newest.getProperTime() : System.currentTimeMillis())
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);

        // The keys come from string resources, one pair for groups and one for 1:1 chats; both
        // default to on when never set.
        final String ringtoneKey = context.getString(isGroup ? R.string.preference_enable_ringtone_group : R.string.preference_enable_ringtone_message);
        final String vibrateKey = context.getString(isGroup ? R.string.preference_enable_vibrate_group : R.string.preference_enable_vibrate_message);
        if (preferences.getBoolean(ringtoneKey, true)) {
            // With nothing stored, the system's default notification sound is used.
            final String ringtone = preferences.getString(KEY_SELECTED_RINGTONE,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            // An empty value means the user chose no sound.
            if (!TextUtils.isEmpty(ringtone)) {
                builder.setSound(Uri.parse(ringtone));
            }
        }
        if (preferences.getBoolean(vibrateKey, true)) {
            // Only the vibration default is set, so it does not replace the sound chosen above.
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // The same tag and id replace the chat's earlier notification in place.
        notificationManager.notify(chatName, NOTIFICATION_ID, builder.build());
    }

    private void createChannel() {
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on the first call only; later calls find it and skip.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }
}
