/*
 * Helpers build the situations these tests need. encryptedMailArrives encrypts a two-paragraph
 * text to a key ring with the SpongyCastle OpenPGP classes and submits it through the sender's
 * mailbox, and loggedInWithPgp logs in, imports the user's key ring and enables PGP for the
 * account. reply selects a mail with a long press and takes the reply action, while
 * enterPassphrase answers the dialog that passphraseDialog finds by its tag. The tests cover
 * importing a recipient's key from the public directory and a full encrypted reply round trip.
 * They also cover the paragraph spacing of a PGP/inline quote and a tampered mail that must fail
 * to decrypt.
 */
package com.meltarix.portal.k9ui.fragment.compose;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melletix.k9.R;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Date;
import java.util.Iterator;

import standin.StandInServer;

/** Encrypted mail as a person writes it: the reply to an encrypted mail, its recipients' keys and the passphrase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class EncryptedMailComposeFragmentTest {

    @Test
    public void theRecipientsKeyIsFoundInThePublicDirectoryAndImportedWhenTheOfferIsAccepted() throws Exception {
        String me = MailJobs.newUser();
        String friend = MailJobs.newUser();
        PGPSecretKeyRing mine = PgpTestKeys.generate("Me <" + me + ">", "my-pass");
        PGPSecretKeyRing friends = PgpTestKeys.generate("Friend <" + friend + ">", "friend-pass");
        // The friend's public key is put into the global directory under the friend's address, so
        // the lookup made when sending can find it.
        PgpTestKeys.call("PUT", StandInServer.baseUrl() + "/pgpdirectory/directories/global/publickeys?email=" + friend, null,
                PgpTestKeys.armored(PgpTestKeys.publicRing(friends)), null);
        // The friend sends to me, encrypted to my key, so the reply is addressed to the friend,
        // whose key is not stored locally.
        encryptedMailArrives(friend, me, "Secret plan", mine, "pgp/mime", false);
        HostActivity host = loggedInWithPgp(me, mine);

        Activity compose = reply(host, "Secret plan");
        shadowOf(compose).clickMenuItem(R.id.send);
        // Sending leads to a dialog that names the friend; it is polled for the friend's address
        // before its confirm button is tapped.
        MailJobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && MailJobs.find(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), friend) != null);
        MailJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), compose.getString(R.string.pgp_import_key_confirm));

        // A non-null key shows that the imported key can now be used to encrypt to the friend.
        assertNotNull(KeyManager.fromAccountId(host.getAccountId()).getValidPublicKeyForEncryption(compose, friend));
    }

    @Test
    public void anEncryptedReplyQuotesThePlainTextReachesTheRecipientAndOpensWithTheRightPassphraseOnly() throws Exception {
        String me = MailJobs.newUser();
        PGPSecretKeyRing mine = PgpTestKeys.generate("Me <" + me + ">", "my-pass");
        // The mail is sent to the user's own address, so the reply comes back to the same mailbox
        // and can be read both on the server and in the list.
        encryptedMailArrives(me, me, "Plans", mine, "pgp/mime", false);
        HostActivity host = loggedInWithPgp(me, mine);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // the device's free space

        Activity compose = reply(host, "Plans");
        // The quote appears only after the passphrase is entered, because the quoted mail must be
        // decrypted first.
        enterPassphrase(compose, "my-pass");
        TextView quote = (TextView) compose.findViewById(R.id.compose_quote);
        MailJobs.waitFor(() -> quote.getText().toString().contains("Text of Plans"));
        ((EditText) compose.findViewById(R.id.compose_body)).setText("See you at noon");
        shadowOf(compose).clickMenuItem(R.id.send);
        MailJobs.waitFor(() -> shadowOf(compose).peekNextStartedActivity() != null);
        Activity sent = MailJobs.next(compose);
        MailJobs.waitFor(sent.getWindow().getDecorView(), sent.getString(R.string.message_been_sent));
        String body = MailJobs.mailbox(me, "GET", "Folder/1/Mail", null, null);
        // The listing must show the reply's subject and pgp/mime, but never the typed text in the
        // clear, which shows that the reply went out encrypted.
        assertTrue(body.contains("Re: Plans") && body.contains("pgp/mime") && !body.contains("See you at noon"));
        // mailBodyURI is relative and begins with "../../"; cutting that off gives the path that
        // mailbox expects. Each <br> is turned back into a line break so that the armored text
        // keeps its lines.
        String reply = MailJobs.mailbox(me, "GET", StandInServer.JSON.readTree(body).path("mail").get(0).path("mailBodyURI")
                .asText().substring("../../".length()), null, null).replace("<br>", "\n"); // served as HTML
        // The reply is decrypted with the account's key ring and "my-pass", and the plaintext is
        // parsed as a MIME message so that its parts can be searched.
        MimeMessage decrypted = new MimeMessage(new CryptoManager().decrypt(host, new ByteArrayInputStream(reply.getBytes(
                StandardCharsets.UTF_8)), KeyManager.fromAccountId(host.getAccountId()), "my-pass".toCharArray(), me, () -> false)
                .getResult());
        // Both alternatives must quote the original: the HTML part after its blockquote tag, and
        // the plain text part after its "wrote:" line.
        assertQuoted(MimeUtility.getTextFromPart(MimeUtility.findFirstPartByMimeType(decrypted, "text/html")), "<blockquote>");
        assertQuoted(MimeUtility.getTextFromPart(MimeUtility.findFirstPartByMimeType(decrypted, "text/plain")), "wrote:");

        MailJobs.pullToRefresh(host);
        MailJobs.waitFor(() -> shown(host, "Re: Plans"));
        MailJobs.tap(list(host), "Re: Plans");
        Activity view = MailJobs.next(host);
        // A wrong passphrase comes first; the dialog must stay open and show its invalid-password
        // view before the right passphrase is entered.
        enterPassphrase(view, "wrong");
        MailJobs.waitFor(() -> passphraseDialog(view) != null && passphraseDialog(view).findViewById(R.id.txt_password_invalid).isShown());
        enterPassphrase(view, "my-pass");
        WebView text = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        // The WebView's latest loadDataWithBaseURL is polled until it holds the reply's own text;
        // after that the quoted original must be present as well.
        MailJobs.waitFor(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null
                && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("See you at noon"));
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Text of Plans"));
    }

    @Test
    public void aPgpInlineMailsParagraphsStayApartInTheReplysQuote() throws Exception {
        String me = MailJobs.newUser();
        PGPSecretKeyRing mine = PgpTestKeys.generate("Me <" + me + ">", "my-pass");
        // A pgp/inline mail has no MIME header, so the decrypted text is the body itself; its
        // blank line must come through as "\n\n" in the quote.
        encryptedMailArrives(me, me, "Notes", mine, "pgp/inline", false);
        Activity compose = reply(loggedInWithPgp(me, mine), "Notes");
        enterPassphrase(compose, "my-pass");
        TextView quote = (TextView) compose.findViewById(R.id.compose_quote);
        MailJobs.waitFor(() -> quote.getText().toString().contains("Text of Notes"));
        assertTrue(quote.getText().toString(), quote.getText().toString().contains("Text of Notes\n\nEnd of Notes"));
    }

    @Test
    public void aMailAlteredOnTheWayFailsToDecryptAndItsTextIsNotShown() throws Exception {
        String me = MailJobs.newUser();
        PGPSecretKeyRing mine = PgpTestKeys.generate("Me <" + me + ">", "my-pass");
        // With altered true, the last byte of the encrypted data is flipped before the mail is
        // submitted.
        encryptedMailArrives(me, me, "Altered", mine, "pgp/mime", true);
        HostActivity host = loggedInWithPgp(me, mine);
        MailJobs.waitFor(() -> shown(host, "Altered"));
        MailJobs.tap(list(host), "Altered");
        Activity view = MailJobs.next(host);
        enterPassphrase(view, "my-pass");
        // The failure is reported as a toast, which is polled until its text matches the standard
        // decryption error.
        MailJobs.waitFor(() -> view.getString(R.string.pgp_error_msg_std_fail_decrypting).equals(ShadowToast.getTextOfLatestToast()));
        WebView text = MailJobs.find(view.getWindow().getDecorView(), WebView.class);
        // The test passes if nothing was loaded, or if what was loaded lacks the mail's text.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL() == null
                || !shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Text of Altered"));
    }

    /** The reply's text comes before the quote's start, the quoted mail's text after it. */
    private static void assertQuoted(String part, String quoteStart) {
        // The part "See you at noon<blockquote>Text of Plans" passes. If quoteStart is absent,
        // quote is -1, the second condition fails, and the assertion reports the whole part.
        int quote = part.indexOf(quoteStart);
        assertTrue(part, part.indexOf("See you at noon") >= 0 && quote > part.indexOf("See you at noon")
                && part.indexOf("Text of Plans") > quote);
    }

    /**
     * What the sender's mail client submits: a PGP/MIME or PGP/inline mail of two paragraphs, encrypted to the recipient's key;
     * altered on the way, its integrity check fails.
     */
    private static void encryptedMailArrives(String from, String to, String subject, PGPSecretKeyRing recipient, String pgpType,
            boolean altered) throws Exception {
        // For pgp/mime, a Content-Type header and a blank line make the text a MIME part; for
        // pgp/inline, it is the bare text. For the subject "Notes" the text is "Text of
        // Notes\r\n\r\nEnd of Notes\r\n".
        byte[] mime = ((pgpType.equals("pgp/mime") ? "Content-Type: text/plain; charset=UTF-8\r\n\r\n" : "") + "Text of " + subject
                + "\r\n\r\nEnd of " + subject + "\r\n").getBytes(StandardCharsets.UTF_8);
        Iterator<PGPPublicKey> keys = recipient.getPublicKeys();
        // The first key of a ring is its master key. It is skipped, and the following key encrypts
        // the session key; a ring with only one key makes the second next() throw.
        keys.next();
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(keys.next()));
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        // The 4096-byte buffer makes the generator write partial-length packets.
        // try-with-resources closes literal before encrypted, which finishes both packets before
        // binary is read.
        try (OutputStream encrypted = generator.open(binary, new byte[4096]);
             OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "", mime.length, new Date())) {
            literal.write(mime);
        }
        byte[] data = binary.toByteArray();
        // XOR with 0 leaves the data as it is; XOR with 1 flips the lowest bit of the last byte.
        data[data.length - 1] ^= altered ? 1 : 0; // the last byte of the integrity packet's hash
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // Closing the armor stream writes its checksum and footer before armored is read.
        try (ArmoredOutputStream armor = new ArmoredOutputStream(armored)) {
            armor.write(data);
        }
        // Armored output is ASCII text; it is sent as plaintextBody, and the type, subject, sender
        // and recipient go in their own JSON fields.
        ObjectNode mail = StandInServer.JSON.createObjectNode().put("plaintextBody", armored.toString("US-ASCII"));
        mail.putObject("pgpType").put("value", pgpType);
        mail.putObject("mailHeader").put("subject", subject).put("from", from).putArray("to").add(to);
        MailJobs.mailbox(from, "POST", "MailSubmission", "application/json", mail.toString());
    }

    /** Logs in; the account then has PGP set up with the key ring, and the mail list is shown. */
    private static HostActivity loggedInWithPgp(String email, PGPSecretKeyRing ring) throws Exception {
        PgpTestKeys.appWithKeyStore();
        HostActivity host = MailJobs.logIn(email);
        // The key ring is imported into the logged-in account's key manager before PGP is switched
        // on for that account.
        KeyManager.fromAccountId(host.getAccountId()).importMyOwnKeyRing(host, ring);
        MailProviderClient.setAccountPGPEnabled(host.getAccountId(), true);
        return host;
    }

    /** Selects the mail in the list with a long press and takes "reply" from the selection's actions. */
    private static Activity reply(HostActivity host, String subject) {
        MailJobs.waitFor(() -> shown(host, subject));
        ListView list = list(host);
        View row = MailJobs.find(list, subject);
        // find may return a view nested inside the row. Climbing parents until the list's direct
        // child gives the row view that getPositionForView needs.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        // The list's long-click listener is called directly with the row's position and id, which
        // starts the selection whose actions hold reply.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        MailJobs.settle();
        ((ActionMenuView) host.findViewById(R.id.amvMenu)).getMenu().performIdentifierAction(R.id.reply, 0);
        MailJobs.settle();
        return MailJobs.next(host);
    }

    /** Types the passphrase into the passphrase dialog the activity shows and taps OK. */
    private static void enterPassphrase(Activity activity, String passphrase) {
        // The dialog appears only once the screen asks for a passphrase, so it is waited for
        // before the text is typed.
        MailJobs.waitFor(() -> passphraseDialog(activity) != null);
        Dialog dialog = passphraseDialog(activity);
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(passphrase);
        MailJobs.tap(dialog.getWindow().getDecorView(), activity.getString(R.string.ok));
    }

    private static Dialog passphraseDialog(Activity activity) {
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("EnterPasswordDialogFragment");
        // The result is null when the fragment is missing, has no dialog yet, or its dialog is not
        // showing, so a dismissed dialog counts the same as an absent one.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    private static boolean shown(HostActivity host, String text) {
        // Each poll advances the main looper by 16 ms, about one frame at 60 frames per second,
        // before the list is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return MailJobs.find(list(host), text) != null;
    }

    private static ListView list(HostActivity host) {
        return (ListView) host.findViewById(R.id.mail_list_view);
    }
}
