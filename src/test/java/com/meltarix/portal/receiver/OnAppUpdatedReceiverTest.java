/*
 * Robolectric test of what the app does on ACTION_MY_PACKAGE_REPLACED. It first logs in, opens a
 * mail so its body is stored under files/bodies, and waits for the push subscription. Then it
 * deletes the subscription and creates a folder on the server, without the app taking part. After
 * the broadcast it expects push to be subscribed again, the new folder to appear in the local
 * folder list, and the bodies directory to be gone.
 */
package com.meltarix.portal.receiver;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.k9ui.restmail.RESTPushRegistrar;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class OnAppUpdatedReceiverTest {

    @Test
    public void updateRestartsPushListsTheFoldersAgainAndDropsStoredBodies() throws Exception {
        String me = MailJobs.newUser();
        MailJobs.deliver(me, "Hello");
        HostActivity host = MailJobs.logIn(me);
        MailJobs.waitFor(host.getWindow().getDecorView(), "Hello");
        MailJobs.tap(host.getWindow().getDecorView(), "Hello");
        MailJobs.next(host); // the opened mail's body is stored
        File bodies = new File(host.getFilesDir(), "bodies");
        // Waiting until the directory exists makes the final assertFalse show that the update
        // removed it.
        MailJobs.waitFor(bodies::isDirectory);
        Account account = Preferences.getPreferences(host).getAccounts()[0];
        String device = RESTPushRegistrar.getCloudMessagingURN(host);
        MailJobs.waitFor(() -> ServerMailbox.pushSubscribed(device, account.getUuid(), new ArrayList<>()));
        // Meanwhile the subscription ran out on the server and a folder was made elsewhere.
        MailJobs.mailbox(me, "DELETE", "Push/Subscription?pushReceiverURN=" + URLEncoder.encode(device, "UTF-8"), null, null);
        // The form fields name the folder Travel with the user-defined type; the app can only
        // learn of it by listing folders again.
        MailJobs.mailbox(me, "POST", "Folder", MailJobs.FORM, "folder.attribute.folderName=Travel&folder.attribute.folderType=USER_DEFINED");

        // The system tells the app that it was updated.
        host.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(host.getPackageName()));

        // The same check as before the broadcast, which now can pass only because the app
        // subscribed again, since the subscription was deleted.
        MailJobs.waitFor(() -> ServerMailbox.pushSubscribed(device, account.getUuid(), new ArrayList<>()));
        MailJobs.waitFor(() -> {
            // try-with-resources closes the folder cursor on every poll, whether a match returns
            // early or not.
            try (Cursor folders = MailProviderClient.getAllFolders(account.getId())) {
                while (folders.moveToNext()) {
                    if ("Travel".equals(folders.getString(folders.getColumnIndex("name")))) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertFalse(bodies.exists());
    }
}
