package com.meltarix.portal.mobilemessenger.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.utils.DismissedNotificationsKeeper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

/**
 * BroadcastReceiver implementation which is notified when a notification gets dismissed.
 */
public class DismissedNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Package-private key shared by withMessageId and onReceive. Both must use the same constant.
     */
    static final String ARG_MESSAGE_ID = "message_id";
    private static final String LOGTAG = DismissedNotificationBroadcastReceiver.class.getSimpleName();

    /**
     * No-op constructor.
     */
    public DismissedNotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Looked up on every broadcast, because the system creates a fresh receiver instance for
        // each one and nothing is injected into fields.
        final LibComponent libComponent = MessengerModule.INSTANCE.getLibComponent();
        final DismissedNotificationsKeeper dismissedNotificationsKeeper = libComponent
                .dismissedNotificationsKeeper();

        // This is null when the intent was not built with withMessageId, and the null is passed to
        // the keeper as is.
        final String messageID = intent.getStringExtra(ARG_MESSAGE_ID);
        dismissedNotificationsKeeper.addNotification(messageID);
        LogUtils.d(LOGTAG, "Added notification: " + messageID);
    }

    /**
     * Returns a proper Intent to work with this class.
     * @param context The Context of this operation.
     * @param messageID The ID of the MessageInfo to mark as dismissed.
     * @return The Intent.
     */
    public static Intent withMessageId(final Context context, final String messageID) {
        // An explicit component intent, so only this receiver handles it.
        final Intent intent = new Intent(context, DismissedNotificationBroadcastReceiver.class);
        intent.putExtra(ARG_MESSAGE_ID, messageID);
        return intent;
    }
}
