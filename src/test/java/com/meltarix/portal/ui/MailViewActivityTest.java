package com.meltarix.portal.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.melletix.k9.R;
import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailViewActivityTest {

    @Test
    public void aMailOpensWithItsBodyAndTurnsReadOnTheServer() throws Exception {
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Lunch");
        HostActivity host = MailJobs.logIn(email);
        View screen = host.getWindow().getDecorView();
        MailJobs.waitFor(screen, "Lunch");
        MailJobs.tap(screen, "Lunch");
        Activity view = MailJobs.next(host);
        WebView body = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        MailJobs.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Text of Lunch"));
        MailJobs.waitFor(() -> read(email));
    }

    @Test
    public void aPublicKeyAttachedToAMailIsOfferedAndImported() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        byte[] key = PgpTestKeys.armored(PgpTestKeys.publicRing(PgpTestKeys.generate("Friend <" + friend + ">", "friend-pass")));
        new ServerMailbox(friend).send(me, "My key", "Here it is.", "friend.asc", new String(key, StandardCharsets.US_ASCII));
        PgpTestKeys.appWithKeyStore();
        HostActivity host = MailJobs.logIn(me);
        KeyManager keys = KeyManager.fromAccountId(host.getAccountId());
        keys.importMyOwnKeyRing(host, PgpTestKeys.generate("Me <" + me + ">", "my-pass"));
        MailProviderClient.setAccountPGPEnabled(host.getAccountId(), true);
        MailJobs.waitFor(host.getWindow().getDecorView(), "My key");
        MailJobs.tap(host.getWindow().getDecorView(), "My key");
        Activity view = MailJobs.next(host);
        View screen = view.getWindow().getDecorView();
        MailJobs.waitFor(screen, "friend.asc");

        MailJobs.tap(screen, "friend.asc");
        MailJobs.tap(screen, "friend.asc");
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && MailJobs.find(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), view.getString(R.string.pgp_import_key_confirm)) != null);
        MailJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view.getString(R.string.pgp_import_key_confirm));

        assertNotNull(keys.getValidPublicKeyForEncryption(view, friend));
    }

    private static boolean read(String email) {
        try {
            return StandInServer.JSON.readTree(MailJobs.mailbox(email, "GET", "Folder/1/Mail", null, null)).path("mail").path(0)
                    .path("attribute").path("read").asBoolean();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
