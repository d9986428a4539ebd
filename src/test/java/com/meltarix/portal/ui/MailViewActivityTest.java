/*
 * Drives the mail view end to end against a real server mailbox: each test creates users, sends
 * mail through ServerMailbox, logs in with MailJobs, taps a subject in the host's list and then
 * works with the activity that tap started. The first test checks that the body reaches the
 * WebView and that read state on the server follows the pager, polling the server's inbox through
 * the unread helper. The other two share openMailWithTheKeyOf, which prepares a PGP-enabled
 * account holding a mail with an armored public key. One then confirms the import dialog directly,
 * the other after the activity is recreated.
 */
package com.meltarix.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.R;
import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ServerMailbox;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MailViewActivityTest {

    @Test
    public void aMailOpensWithItsBodyAndTurnsReadOnTheServerWhenItsPageIsShown() throws Exception {
        // The recipient's address; the unread assertions below expect its inbox to hold just the
        // three subjects sent next.
        String email = MailJobs.newUser();
        ServerMailbox sender = new ServerMailbox(MailJobs.newUser());
        // Lunch is sent second, so it sits between Breakfast and Dinner in the list and the pager
        // has a page on each side of it; each mail also carries two small attachments.
        for (String subject : new String[]{"Breakfast", "Lunch", "Dinner"}) {
            sender.send(email, subject, "Text of " + subject, "menu.txt", "soup", "wine.txt", "red");
        }
        HostActivity host = MailJobs.logIn(email);
        View screen = host.getWindow().getDecorView();
        MailJobs.waitFor(screen, "Lunch");
        MailJobs.tap(screen, "Lunch");
        // MailJobs.next yields the activity the tap started, which is the mail view.
        Activity view = MailJobs.next(host);
        WebView body = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        // The body loads asynchronously, so the test polls until the WebView has been given data
        // before reading it.
        MailJobs.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        // The data passed to loadDataWithBaseURL must contain Lunch's text, which shows the tapped
        // mail rather than a neighbour is displayed.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Text of Lunch"));
        // the pager made the pages of the mails beside it, which stay unread until shown
        MailJobs.waitFor(() -> unread(email).size() == 2);
        // Comparing as sets ignores the order the server lists mails in; Lunch is absent because
        // it was opened.
        assertEquals(Set.of("Breakfast", "Dinner"), new HashSet<>(unread(email)));

        ViewPager pager = (ViewPager) view.findViewById(R.id.mail_view_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1); // where a swipe ends
        // Showing the next page turns one neighbour read, leaving one unread mail; which neighbour
        // depends on the pager's order, so only the count is checked.
        MailJobs.waitFor(() -> unread(email).size() == 1);
    }

    @Test
    public void aPublicKeyAttachedToAMailIsOfferedAndImported() throws Exception {
        // The friend's address becomes the key's user id and is later used to look the imported
        // key up.
        String friend = MailJobs.newUser();
        HostActivity host = openMailWithTheKeyOf(friend);
        // The key manager is taken from the host's account before the mail view opens, and the
        // same instance is asked after the import.
        KeyManager keys = KeyManager.fromAccountId(host.getAccountId());
        Activity view = MailJobs.next(host);
        View screen = view.getWindow().getDecorView();
        // The attachment row appears only once the mail has loaded.
        MailJobs.waitFor(screen, "friend.asc");

        // The first tap selects the attachment and the second, on the selected one, opens it,
        // which for this key file shows the import offer.
        MailJobs.tap(screen, "friend.asc");
        MailJobs.tap(screen, "friend.asc");
        // The dialog appears asynchronously, so the test waits until the latest dialog exists and
        // contains the confirm label before tapping it.
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && MailJobs.find(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), view.getString(R.string.pgp_import_key_confirm)) != null);
        MailJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view.getString(R.string.pgp_import_key_confirm));

        // A non-null key for the friend's address means the import reached the account's key
        // store.
        assertNotNull(keys.getValidPublicKeyForEncryption(view, friend));
    }

    @Test
    public void aPublicKeyOfferedForImportIsStillImportedAfterTheMailViewIsRotated() throws Exception {
        String friend = MailJobs.newUser();
        HostActivity host = openMailWithTheKeyOf(friend);
        KeyManager keys = KeyManager.fromAccountId(host.getAccountId());
        // Building the activity from the intent the host started, instead of MailJobs.next, gives
        // a controller whose recreate() simulates the rotation.
        ActivityController<MailViewActivity> view = Robolectric.buildActivity(MailViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        MailJobs.waitFor(view.get().getWindow().getDecorView(), "friend.asc");
        MailJobs.tap(view.get().getWindow().getDecorView(), "friend.asc");
        MailJobs.tap(view.get().getWindow().getDecorView(), "friend.asc");
        // Here only visibility is awaited; the dialog's content is checked after the rotation.
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // rotating recreates the mail view; the offer stays open and its import still works
        Activity rotated = view.recreate().get();
        // Settling lets the recreated activity and its restored dialog run their pending work
        // before the wait.
        MailJobs.settle();
        // The dialog must be showing again and mention the friend's address, proving the offer was
        // rebuilt for the same key.
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && MailJobs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), friend) != null);
        MailJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rotated.getString(R.string.pgp_import_key_confirm));

        // The lookup uses the recreated activity as context, since recreate destroyed the first
        // one.
        assertNotNull(keys.getValidPublicKeyForEncryption(rotated, friend));
    }

    /** Logs a PGP user in and taps the mail in which the friend sends their public key as "friend.asc". */
    private static HostActivity openMailWithTheKeyOf(String friend) throws Exception {
        String me = MailJobs.newUser();
        // The key is generated with the friend's address in its user id, reduced to the public
        // ring and armored; armored output is ASCII, so US-ASCII decoding keeps it intact as the
        // attachment text.
        byte[] key = PgpTestKeys.armored(PgpTestKeys.publicRing(PgpTestKeys.generate("Friend <" + friend + ">", "friend-pass")));
        new ServerMailbox(friend).send(me, "My key", "Here it is.", "friend.asc", new String(key, StandardCharsets.US_ASCII));
        // The key store is set up before login; the user's own key ring is imported after, once
        // the account id exists.
        PgpTestKeys.appWithKeyStore();
        HostActivity host = MailJobs.logIn(me);
        KeyManager.fromAccountId(host.getAccountId()).importMyOwnKeyRing(host, PgpTestKeys.generate("Me <" + me + ">", "my-pass"));
        // PGP is switched on for the account before the mail is opened, which both key tests rely
        // on.
        MailProviderClient.setAccountPGPEnabled(host.getAccountId(), true);
        // The caller picks up the mail view this tap starts, so the helper returns as soon as the
        // tap is made.
        MailJobs.waitFor(host.getWindow().getDecorView(), "My key");
        MailJobs.tap(host.getWindow().getDecorView(), "My key");
        return host;
    }

    /** The subjects of the unread mails in the server's inbox. */
    private static List<String> unread(String email) {
        // Each call reads the server inbox anew, so it can be used inside a polling wait.
        try {
            List<String> unread = new ArrayList<>();
            for (JsonNode mail : new ServerMailbox(email).mails("INBOX")) {
                // Jackson's path returns a missing node rather than null, and asBoolean on it
                // gives false, so a mail without a read attribute counts as unread.
                if (!mail.path("attribute").path("read").asBoolean()) {
                    unread.add(mail.path("mailHeader").path("subject").asText());
                }
            }
            return unread;
        } catch (IOException e) {
            // Rethrown unchecked so the helper can be called from the lambdas passed to waitFor.
            throw new UncheckedIOException(e);
        }
    }
}
