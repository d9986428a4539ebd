/*
 * Tests NotificationHelper against Robolectric's shadow NotificationManager. setUp signs in and
 * stores one text message, m1 from bob, and each test then calls updateNotification for bob and
 * inspects what was posted. One test shows the message text is posted, then withdrawn as soon as
 * bob's chat becomes active, and not posted again on a later update. The other shows that a
 * message whose id is recorded as dismissed produces no notification at all.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.TestHost;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private static final String BOB = "bob@localhost";

    private LibComponent component;
    private NotificationHelper notificationHelper;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        component = TestHost.startMessenger();
        TestHost.signIn(component);
        notificationHelper = component.getNotificationHelper();
        // The shadow records posted notifications by tag and id, so getNotification(BOB,
        // NOTIFICATION_ID) finds the one posted with bob's jid as its tag.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        final ChatMessage message = new ChatMessage();
        message.setMessageId("m1");
        message.setFrom(BOB);
        message.setMessage("Hi Alice");
        message.setType(ChatMessage.Type.TEXT);
        message.setChatType(ChatMessage.ChatType.USER);
        message.setTime(1000L);
        message.setServerTime(1000L);
        message.setProperTime(1000L);
        component.getDatabaseConnection().storeMessage(BOB, message);
    }

    @Test
    public void anUnreadMessageIsNotifiedUntilItsChatIsOpened() {
        notificationHelper.updateNotification(BOB);
        final Notification notification = notifications.getNotification(BOB, NotificationHelper.NOTIFICATION_ID);
        assertEquals("Hi Alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Marking the chat active removes the existing notification at once, before any further
        // update, and the following update posts nothing for it.
        notificationHelper.setActiveChatName(BOB);
        assertEquals(0, notifications.size());
        notificationHelper.updateNotification(BOB);
        assertEquals(0, notifications.size());
    }

    @Test
    public void aDismissedNotificationStaysAwayUntilANewerMessage() {
        // The id passed is m1, the id of the only stored message, so updateNotification finds
        // nothing newer to show.
        component.dismissedNotificationsKeeper().addNotification("m1");
        notificationHelper.updateNotification(BOB);
        assertEquals(0, notifications.size());
    }
}
