/*
 * Checks how the app handles a push for a new mail. The inbox list refreshes, and a local
 * notification appears under the id the app derives from the account. Dismissing it clears the
 * new-mail count, its first action opens a reply, and its second action moves the mail to the
 * trash on the server. The second test posts a submission whose sender is "<>" and expects the
 * no-sender string as the notification title. newMails reads the new-mail count from the mail
 * provider.
 */
package com.meltarix.portal.k9ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.controller.NotificationHelper;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.mail.MailListFragmentActionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.StandInServer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class GenericGCMIntentServiceTest {

    @Test
    public void pushOfANewMailRefreshesTheInboxAndNotifiesWithReplyDeleteAndDismiss() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        // ServerMailbox.pushed runs the given callable for the account's uuid. Here the callable
        // sends a mail from friend to me with a text body and two attachments; it returns null
        // because the callback has to produce a value.
        ServerMailbox.pushed(host, account.getUuid(), () -> {
            new ServerMailbox(friend).send(me, "Ping", "Text of Ping", "a.txt", "one", "b.txt", "two");
            return null;
        });

        MailJobs.waitFor(() -> {
            // Robolectric's main looper runs posted work only when advanced, so each poll idles it
            // by 16 ms to let the list refresh happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return MailJobs.find(host.findViewById(R.id.mail_list_view), "Ping") != null;
        });
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the same helper the app uses, from the account and 1000. Together with
        // NOTIFICATION_TAG_LOCAL it finds the app's notification.
        int id = NotificationHelper.generateNotificationId(account, 1000);
        MailJobs.waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_TAG_LOCAL, id) != null);
        Notification notification = shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_TAG_LOCAL, id);
        assertEquals("Ping", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The new-mail count goes from 1 to 0 once the delete intent, which the system sends on a
        // swipe, has been handled and settled.
        assertEquals(1, newMails(account));
        notification.deleteIntent.send(); // dismissed
        MailJobs.settle();
        assertEquals(0, newMails(account));

        // (tapping the notification is HostActivityTest's)
        Activity reply = MailJobs.start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(MailComposeActivity.class, reply.getClass());
        assertTrue(((EditText) reply.findViewById(R.id.compose_to)).getText().toString().contains(friend));
        // endsWith lets the subject carry a reply prefix before "Ping".
        assertTrue(((EditText) reply.findViewById(R.id.compose_subject)).getText().toString().endsWith("Ping"));

        // actions[1] deletes: afterwards the server must show the mail in TRASH and none left in
        // INBOX.
        notification.actions[1].actionIntent.send();
        MailJobs.settle();
        MailListFragmentActionsTest.serverShows(me, "TRASH", "Ping", null);
        assertEquals(0, new ServerMailbox(me).mails("INBOX").size());
    }

    @Test
    public void aNewMailWhoseSenderHasNoAddressIsNotifiedWithoutASender() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        // The JSON is built by hand so that the header's from can be "<>", an empty address. It is
        // posted straight to the MailSubmission service as friend.
        ObjectNode mail = StandInServer.JSON.createObjectNode().put("plaintextBody", "Text of Ping");
        mail.putObject("mailHeader").put("subject", "Ping").put("from", "<>").putArray("to").add(me);
        ServerMailbox.pushed(host, account.getUuid(), () -> MailJobs.mailbox(friend, "POST", "MailSubmission", "application/json", mail.toString()));

        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = NotificationHelper.generateNotificationId(account, 1000);
        MailJobs.waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_TAG_LOCAL, id) != null);
        Notification notification = shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_TAG_LOCAL, id);
        assertEquals(host.getString(R.string.general_no_sender), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** The mails the app counts as new for the account (the notification's and the badge's). */
    private static int newMails(Account account) {
        // Try-with-resources closes the cursor. The count is the number of rows the provider
        // returns for the account's synced folder, given the account's last time the user entered
        // it.
        try (Cursor news = MailProviderClient.getNewMailsInSyncedFolder(account.getUuid(), account.getLastTimeUserEnteredAccount())) {
            return news.getCount();
        }
    }
}
