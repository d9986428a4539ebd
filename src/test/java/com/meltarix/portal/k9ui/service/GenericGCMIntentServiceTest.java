package com.meltarix.portal.k9ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.k9ui.restmail.RESTPushRegistrar;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class GenericGCMIntentServiceTest {

    @Test
    public void pushOfANewMailRefreshesTheInboxAndNotifies() throws Exception {
        String me = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(me);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        String device = RESTPushRegistrar.getCloudMessagingURN(host);
        List<JsonNode> pushes = new ArrayList<>();
        MailJobs.waitFor(() -> ServerMailbox.pushSubscribed(device, account.getUuid(), pushes));

        MailJobs.deliver(me, "Ping");
        MailJobs.waitFor(() -> ServerMailbox.pushSubscribed(device, account.getUuid(), pushes) && !pushes.isEmpty());
        // Cloud messaging hands the push to the app's receiver.
        JsonNode push = pushes.get(0);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", push.path("type").asText())
                .putExtra("clientId", push.path("clientId").asText()).putExtra("folderId", push.path("folderId").asText());
        new GcmBroadcastReceiver().onReceive(host, message);
        MailJobs.settle();

        MailJobs.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return MailJobs.find(host.findViewById(R.id.mail_list_view), "Ping") != null;
        });
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        MailJobs.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(notification.contentIntent);
        assertEquals("Ping", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
