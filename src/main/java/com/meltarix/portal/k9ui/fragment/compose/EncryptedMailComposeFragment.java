/*
 * Extends the plain compose screen with a send loop driven by flags. onSend disables send, sets
 * sendPending and, while recipients lack a usable key, shows a dialog whose answer comes back as a
 * PublicDirectoryEvent on the EventBus and calls onSend again. importOffered lets the key import
 * dialog appear only once per fragment, so the next round goes straight to the removal dialog.
 * decryptPending and sendPending tell onPasswordProvided which pending task an entered password is
 * for. The subscription exists only between onStart and onStop, so answers posted while stopped
 * are not received.
 */
package com.meltarix.portal.k9ui.fragment.compose;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.melletix.k9.R;
import com.melletix.k9.activity.InsertableHtmlContent;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.internet.MimeMessage;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.openpgp.PGPKeyInfoWrapper;
import com.meltarix.portal.helper.MessageHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.fragment.HeadlessPublicDirectoryUpdaterFragment;
import com.meltarix.portal.model.EmailAddress;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.pgp.DecryptMailTaskFragment;
import com.meltarix.portal.ui.pgp.EncryptMailTaskFragment;
import com.meltarix.portal.ui.pgp.EnterPasswordDialogFragment;
import com.meltarix.portal.ui.pgp.RemoveRecipientDialogFragment;
import com.meltarix.portal.ui.pgp.publicdirectory.PublicKeysImportDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * Writes a PGP encrypted mail. The recipients' keys are looked up in the public directory; on send, the keys
 * found there for recipients without one are offered for import, and recipients still without a key for removal;
 * then the whole message is built as MIME, encrypted for the recipients and the sender, and the
 * encrypted text goes into the outbox. No plain text draft is kept. The encrypted mail replied to or forwarded is
 * decrypted (asking for the passphrase) and its plain text quoted.
 */
public class EncryptedMailComposeFragment extends MailComposeFragment
        implements EncryptMailTaskFragment.OnEncryptionTaskListener, DecryptMailTaskFragment.OnDecryptionTaskListener {

    /**
     * The answer of the dialogs that check the recipients' public keys.
     */
    public static class PublicDirectoryEvent {

        /**
         * CANCEL and unknown types end the pending send; the other two types run onSend again.
         */
        public enum Type {
            CANCEL, IMPORT_ACCEPTED, VALIDATION_FINISHED
        }

        private final Type type;

        public PublicDirectoryEvent(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }

    private static final int ERROR_WRONG_PASSWORD = 8;
    private static final String PGP_TYPE = "pgp/mime";

    @Inject
    Tracker trackerHelper;

    /**
     * True from the start of a send round until encryption succeeds, fails or the user cancels;
     * PublicDirectoryEvents arriving while it is false are ignored.
     */
    private boolean sendPending;
    /**
     * Set when the import dialog is shown and never reset, so every later round skips the
     * directory and offers removal instead.
     */
    private boolean importOffered;
    /**
     * True while the quoted mail still has to be decrypted, including while its password is being
     * asked for.
     */
    private boolean decryptPending;
    private HeadlessPublicDirectoryUpdaterFragment publicDirectory;

    @Override
    protected void injectMembers() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on first creation and only when there is a quote; after recreation quotedHtml
        // comes from the saved state and is not decrypted again.
        if (savedInstanceState == null && quotedHtml != null) {
            // the quoted mail's encrypted body is downloaded, then decrypted
            Observable download = commandFactory.createBodyDownloadCommand(referencedMailId);
            download.subscribe(new Action1<Object>() {
                @Override
                public void call(Object loaded) {
                    // Decrypts only when the download reports Boolean true and the fragment is
                    // still attached, because decrypt needs its fragment manager.
                    if (Boolean.TRUE.equals(loaded) && isAdded()) {
                        decrypt(((BaseActivity) getActivity()).getPrivateKeyPassword());
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Timber.e(throwable, "Body of mail %d not loaded", referencedMailId);
                }
            });
        }
    }

    /**
     * Decrypts the quoted mail with the password; without one the user is asked for it.
     */
    private void decrypt(String password) {
        decryptPending = true;
        // A task fragment left from an earlier attempt, for example after a wrong password, is
        // reused instead of adding a second one under the same tag.
        DecryptMailTaskFragment task = (DecryptMailTaskFragment) getFragmentManager().findFragmentByTag(DecryptMailTaskFragment.TAG);
        if (task == null) {
            getFragmentManager().beginTransaction()
                    .add(DecryptMailTaskFragment.newInstance(referencedMailId, password), DecryptMailTaskFragment.TAG).commit();
        } else {
            task.startDecrypting(referencedMailId, password);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Lookups start each time the screen starts, so the directory can already be working on
        // the keys before send is pressed.
        lookUpInPublicDirectory(recipientsWithoutKey());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * storeMail reads true here to store no attachment rows and to leave the attachment flag
     * unset.
     */
    @Override
    public boolean isEncrypted() {
        return true;
    }

    /**
     * false hides the save-draft menu item and keeps onPause from storing a draft, so no
     * unencrypted copy is written.
     */
    @Override
    public boolean supportsDrafts() {
        return false;
    }

    /**
     * Example: with recipients a and b, where only b lacks a key, the first call looks b up and,
     * if the directory has a key for it, shows the import dialog; accepting imports it and calls
     * onSend again, which now finds nobody without a key and encrypts. If no key was found, or on
     * a round after the import was offered, the removal dialog is shown instead.
     */
    @Override
    protected void onSend() {
        if (!checkRecipients()) {
            return;
        }
        updateSendButton(false);
        sendPending = true;
        List<String> withoutKey = recipientsWithoutKey();
        if (withoutKey.isEmpty()) {
            encryptAndSend(((BaseActivity) getActivity()).getPrivateKeyPassword());
            return;
        }
        // Once the import was offered the directory is not asked again, so found is empty and the
        // removal dialog follows.
        List<PGPKeyInfoWrapper> found = importOffered ? Collections.<PGPKeyInfoWrapper>emptyList()
                : publicDirectory().getPublicKeys(lookUpInPublicDirectory(withoutKey));
        if (found.isEmpty()) {
            RemoveRecipientDialogFragment.newInstance(withoutKey)
                    .show(getFragmentManager(), RemoveRecipientDialogFragment.TAG);
        } else {
            importOffered = true;
            PublicKeysImportDialogFragment.newInstance(account.getId(), found)
                    .show(getFragmentManager(), PublicKeysImportDialogFragment.TAG);
        }
    }

    /**
     * Starts the public directory look-ups of the addresses (each is looked up once) and answers them.
     */
    private Set<EmailAddress> lookUpInPublicDirectory(List<String> addresses) {
        Set<EmailAddress> emailAddresses = new HashSet<>();
        for (String address : addresses) {
            if (EmailAddress.isValid(address)) {
                emailAddresses.add(new EmailAddress(address));
            }
        }
        publicDirectory().checkAndDownloadPublicKeys(emailAddresses, account.getId());
        return emailAddresses;
    }

    /**
     * Reuses the fragment by tag so a recreated screen does not add a second one; a committed
     * transaction runs later, so findFragmentByTag can miss a just-added fragment, and caching the
     * instance in the field keeps later calls from adding another.
     */
    private HeadlessPublicDirectoryUpdaterFragment publicDirectory() {
        if (publicDirectory == null) {
            publicDirectory = (HeadlessPublicDirectoryUpdaterFragment) getFragmentManager()
                    .findFragmentByTag(HeadlessPublicDirectoryUpdaterFragment.TAG);
        }
        if (publicDirectory == null) {
            publicDirectory = HeadlessPublicDirectoryUpdaterFragment.newInstance();
            getFragmentManager().beginTransaction().add(publicDirectory, HeadlessPublicDirectoryUpdaterFragment.TAG).commit();
        }
        return publicDirectory;
    }

    private List<String> recipientsWithoutKey() {
        // Checks the account's key store for each parsed address of To, Cc and Bcc; an address in
        // two fields appears twice in the result.
        KeyManager keyManager = KeyManager.fromAccountId(account.getId());
        List<String> withoutKey = new ArrayList<>();
        for (EditText field : new EditText[] { toField, ccField, bccField }) {
            for (Address address : Address.parseUnencoded(field.getText().toString())) {
                try {
                    if (keyManager.getValidPublicKeyForEncryption(getActivity(), address.getAddress()) == null) {
                        withoutKey.add(address.getAddress());
                    }
                } catch (Exception e) {
                    Timber.w(e, "No usable public key for %s", address.getAddress());
                    withoutKey.add(address.getAddress());
                }
            }
        }
        return withoutKey;
    }

    /**
     * Removes the recipients that have no public key.
     */
    @Override
    public void removeInValidAddresses() {
        // Writes back only the parsed addresses that are not in the without-key list, so text that
        // does not parse as an address disappears too.
        List<String> withoutKey = recipientsWithoutKey();
        for (EditText field : new EditText[] { toField, ccField, bccField }) {
            List<Address> kept = new ArrayList<>();
            for (Address address : Address.parseUnencoded(field.getText().toString())) {
                if (!withoutKey.contains(address.getAddress())) {
                    kept.add(address);
                }
            }
            field.setText(Address.toString(kept.toArray(new Address[kept.size()])));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PublicDirectoryEvent event) {
        // Answers from dialogs of a send that has already ended are ignored.
        if (!sendPending) {
            return;
        }
        switch (event.getType()) {
            case IMPORT_ACCEPTED:
                // Keys are imported before onSend works out again which recipients lack one.
                publicDirectory().importPublicKeys();
                onSend();
                break;
            case VALIDATION_FINISHED:
                onSend();
                break;
            case CANCEL:
            default:
                sendPending = false;
                updateSendButton(true);
                break;
        }
    }

    /**
     * Builds the plain MIME message with subject, body, attachments and quote, writes it to a file
     * and hands that path to the encryption task dialog together with the addresses of all three
     * fields and the sender's address.
     */
    private void encryptAndSend(String password) {
        try {
            InsertableHtmlContent quote = null;
            if (!TextUtils.isEmpty(quotedHtml)) {
                quote = new InsertableHtmlContent();
                quote.insertContent(quotedHtml);
            }
            MimeMessage message = MessageHelper.buildPGPMessage(identity, attachments, subjectField.getText().toString(),
                    bodyField.getText().toString(), null, quote);
            String path = MessageHelper.saveToFile(message, getActivity(), account.getId());
            EncryptMailTaskFragment.newInstance(password, account.getId(), addresses(toField), addresses(ccField),
                    addresses(bccField), identity.getEmail(), path)
                    .show(getActivity().getSupportFragmentManager(), EncryptMailTaskFragment.TAG);
        } catch (Exception e) {
            Timber.e(e, "Building the message to encrypt failed");
            // Goes through the same path as encryption errors, which re-enables send and shows the
            // general encryption error because the code differs from the wrong-password value.
            onEncryptionError(2);
        }
    }

    /**
     * The password asked for is there: the quoted mail is decrypted, the mail is encrypted now.
     */
    public void onPasswordProvided(String password) {
        // Both checks run, so one entered password serves a pending decryption and a pending send
        // alike.
        if (decryptPending) {
            decrypt(password);
        }
        if (sendPending) {
            encryptAndSend(password);
        }
    }

    @Override
    public void onMailDecryptionStarted() {
    }

    @Override
    public void onMailDecrypted(long mailId, String decryptedMessageBody, int signatureStatus) {
        decryptPending = false;
        // The quote built by MailComposeFragment is a header paragraph followed by a blockquote;
        // everything from the first blockquote on is replaced, so
        // '<p>header</p><blockquote>cipher</blockquote>' keeps '<p>header</p>' and gets a new
        // blockquote with the decrypted text.
        if (quotedHtml != null) {
            // quoted as its plain text, as a reply to a text mail quotes it
            quotedHtml = quotedHtml.substring(0, quotedHtml.indexOf("<blockquote>")) + "<blockquote>"
                    + HtmlConverter.textToHtmlFragment(Html.fromHtml(decryptedMessageBody).toString()) + "</blockquote>";
            showQuote();
        }
    }

    @Override
    public void onDecryptionError(int resultCode, String bodyAsText) {
        if (!isAdded()) {
            return;
        }
        // decryptPending stays set, so the password entered in this dialog goes back to decrypt
        // through onPasswordProvided.
        if (resultCode == ERROR_WRONG_PASSWORD) {
            EnterPasswordDialogFragment.newInstance(account.getId(), true, false, false)
                    .show(getActivity().getSupportFragmentManager(), "EnterPasswordDialogFragment");
            return;
        }
        // Any other error drops the quote so the undecrypted text is not sent along.
        decryptPending = false;
        removeQuote();
        Toast.makeText(getActivity(), R.string.pgp_error_msg_std_fail_decrypting, Toast.LENGTH_LONG).show();
    }

    /**
     * Asked by the decryption of the quoted mail and by the encryption.
     */
    @Override
    public void onAskForPrivateKeyPassword(boolean requestFeedback) {
        EnterPasswordDialogFragment.newInstance(account.getId(), false, false, requestFeedback)
                .show(getActivity().getSupportFragmentManager(), "EnterPasswordDialogFragment");
    }

    @Override
    public void onMailEncrypted(Uri newTempUri) {
        // sendMail stores the encrypted file with the pgp type, starts sending and finishes the
        // activity.
        sendPending = false;
        sendMail(newTempUri, PGP_TYPE);
    }

    @Override
    public void onEncryptionError(int errorCode) {
        sendPending = false;
        updateSendButton(true);
        Toast.makeText(getActivity(), errorCode == ERROR_WRONG_PASSWORD ? R.string.pgp_error_wrong_password
                : R.string.pgp_encrypt_error, Toast.LENGTH_LONG).show();
    }
}
