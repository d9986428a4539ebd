/*
 * Drives the compose screen from creation to send or draft. onCreateView binds the fields, picks
 * the sender identity and fills fields, quote and attachments either from the intent or from saved
 * state. A text watcher and every attachment or quote change set modified, which decides whether
 * onPause stores a draft. Sending and saving both go through storeMail, which writes the mail row
 * and attachment rows into the chosen folder; sendMail then deletes any continued draft, marks the
 * original mail and opens the sent screen. Subclasses change the flow through isEncrypted,
 * supportsDrafts, onSend and injectMembers.
 */
package com.meltarix.portal.k9ui.fragment.compose;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.helper.AttachmentHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.k9ui.activity.MessageSentActivity;
import com.meltarix.portal.k9ui.utils.SmartDriveRetrieverDelegate;
import com.meltarix.portal.model.ComposeAttachment;
import com.meltarix.portal.model.Identity;
import com.meltarix.portal.model.SmartDriveComposeAttachment;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.smartdrive.SmartDriveDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import timber.log.Timber;

/**
 * Writes a mail of the activity's account: a new one, a reply (to all), a forward, feedback or the
 * continuation of a draft (intent action and extra "mail_id"). Sending puts the mail into the
 * outbox and starts sending; leaving saves it as draft unless the user decided otherwise.
 */
public class MailComposeFragment extends Fragment {

    /**
     * The activity hosting the compose screen.
     */
    public interface MessageComposeFragmentInterface {
        Intent getActivityIntent();

        Account getActivityAccount();

        void setAccount(Account account);
    }

    /**
     * Folder type values passed to MailProviderClient.getFolder to find this account's drafts and
     * outbox folders.
     */
    protected static final int FOLDER_TYPE_DRAFTS = 1;
    protected static final int FOLDER_TYPE_OUTBOX = 4;
    private static final int REQUEST_PICK_ATTACHMENT = 1;
    /**
     * Keys under which attachments, draft id, quote and modified flag are kept across recreation.
     */
    private static final String STATE_ATTACHMENTS = "attachments";
    private static final String STATE_DRAFT_ID = "draft_id";
    private static final String STATE_QUOTE = "quote";
    private static final String STATE_MODIFIED = "modified";

    @Inject
    CommandFactory commandFactory;

    @Inject
    Tracker trackerHelper;

    protected Account account;
    protected Identity identity;
    protected EditText toField;
    protected EditText ccField;
    protected EditText bccField;
    protected EditText subjectField;
    protected EditText bodyField;
    private LinearLayout attachmentsView;
    private View quoteContainer;
    private TextView quoteView;
    private MenuItem sendItem;

    protected ArrayList<ComposeAttachment> attachments = new ArrayList<>();
    /**
     * Row id of the draft this mail continues or was last saved as; -1 means none, which is what
     * isExistingDraft tests.
     */
    protected long draftId = -1;
    /**
     * The HTML of the mail replied to or forwarded, sent below the user's text.
     */
    protected String quotedHtml;
    /**
     * Id of the mail replied to, forwarded or continued, from the intent extra; -1 for a new mail.
     */
    protected long referencedMailId = -1;
    private String action;
    /**
     * Set by any text change, attachment change or quote removal, and cleared only when a draft is
     * saved or deleted.
     */
    private boolean modified;
    /**
     * Turned off once the mail is sent or the draft deleted, so leaving the screen does not store
     * a new draft.
     */
    private boolean shouldSaveDraftOnPause = true;
    /**
     * Remembered so the send item gets the right state when the menu is created after
     * updateSendButton ran.
     */
    private boolean sendEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before anything uses commandFactory or trackerHelper; subclasses override
        // injectMembers to inject their own type.
        injectMembers();
        setHasOptionsMenu(true);
    }

    protected void injectMembers() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_compose_fragment, container, false);
        toField = (EditText) view.findViewById(R.id.compose_to);
        ccField = (EditText) view.findViewById(R.id.compose_cc);
        bccField = (EditText) view.findViewById(R.id.compose_bcc);
        subjectField = (EditText) view.findViewById(R.id.compose_subject);
        bodyField = (EditText) view.findViewById(R.id.compose_body);
        attachmentsView = (LinearLayout) view.findViewById(R.id.compose_attachments);
        quoteContainer = view.findViewById(R.id.compose_quote_container);
        quoteView = (TextView) view.findViewById(R.id.compose_quote);
        view.findViewById(R.id.compose_remove_quote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeQuote();
            }
        });

        // The activity must implement MessageComposeFragmentInterface, otherwise this cast throws
        // ClassCastException.
        MessageComposeFragmentInterface host = (MessageComposeFragmentInterface) getActivity();
        account = host.getActivityAccount();
        identity = loadIdentity(account);
        ((TextView) view.findViewById(R.id.compose_from)).setText(identity.getEmail());

        Intent intent = host.getActivityIntent();
        action = intent.getAction();
        referencedMailId = intent.getLongExtra(MailComposeActivity.EXTRA_MAILID, -1);
        // Only first creation reads the intent; after recreation the bundle holds attachments,
        // draft id, quote and modified flag, so the intent is not applied again over the user's
        // edits.
        if (savedInstanceState == null) {
            fillFromIntent(intent);
        } else {
            List<ComposeAttachment> saved = savedInstanceState.getParcelableArrayList(STATE_ATTACHMENTS);
            if (saved != null) {
                attachments.addAll(saved);
            }
            draftId = savedInstanceState.getLong(STATE_DRAFT_ID, -1);
            quotedHtml = savedInstanceState.getString(STATE_QUOTE);
            modified = savedInstanceState.getBoolean(STATE_MODIFIED);
        }
        showQuote();
        showAttachments();

        // Added after the fields are filled, so filling them from the intent does not count as a
        // change.
        TextWatcher modificationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                modified = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        for (EditText field : new EditText[] { toField, ccField, bccField, subjectField, bodyField }) {
            field.addTextChangedListener(modificationWatcher);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_ATTACHMENTS, attachments);
        outState.putLong(STATE_DRAFT_ID, draftId);
        outState.putString(STATE_QUOTE, quotedHtml);
        outState.putBoolean(STATE_MODIFIED, modified);
    }

    @Override
    public void onPause() {
        super.onPause();
        // No draft is stored while the activity is finishing, only when it pauses for other
        // reasons such as another app coming to the front.
        if (shouldSaveDraftOnPause && supportsDrafts() && isModified() && !getActivity().isFinishing()) {
            saveDraft();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mail_compose, menu);
        sendItem = menu.findItem(R.id.send);
        // Uses the remembered state because updateSendButton may have run before the menu existed.
        sendItem.setEnabled(sendEnabled);
        menu.findItem(R.id.save_draft).setVisible(supportsDrafts());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            onSend();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the first row unless a later row is the default sender, which is taken and ends the
     * loop. Example: rows A, B (default), C give B; rows A, C give A. With no cursor or no rows an
     * identity is made from the account's email and name.
     */
    private Identity loadIdentity(Account account) {
        Cursor cursor = MailProviderClient.getAllIdentitiesForAccount(account.getId(), null);
        try {
            Identity first = null;
            while (cursor != null && cursor.moveToNext()) {
                Identity candidate = new Identity(cursor);
                if (first == null || candidate.isDefaultSender()) {
                    first = candidate;
                }
                if (candidate.isDefaultSender()) {
                    break;
                }
            }
            if (first != null) {
                return first;
            }
        } finally {
            // The cursor is closed also when an identity is returned from inside the try.
            Io.closeQuietly(cursor);
        }
        Identity identity = new Identity();
        identity.setEmail(account.getEmail());
        identity.setName(account.getName());
        return identity;
    }

    private void fillFromIntent(Intent intent) {
        // Feedback mails get only the fixed address and subject, with no signature or quote.
        if (MailComposeActivity.ACTION_FEEDBACK.equals(action)) {
            toField.setText(getString(R.string.feedback_address));
            subjectField.setText(getString(R.string.feedback_subject));
            return;
        }
        // Sharing the public key attaches it and then falls through to the normal handling of the
        // mail id.
        if (MailComposeActivity.ACTION_SHARE_PUBLICKEY.equals(action)) {
            try {
                Uri publicKey = KeyManager.fromAccountId(account.getId()).getOwnPublicKeyFileUri(getActivity());
                if (publicKey != null) {
                    attachments.add(AttachmentHelper.createGenericAttachmentFromUri(getActivity(), publicKey));
                }
            } catch (IOException e) {
                Timber.w(e, "Own public key not readable");
            }
        }
        if (referencedMailId == -1) {
            bodyField.setText(signatureText());
            return;
        }
        Cursor mail = MailProviderClient.getMail(referencedMailId, new String[] { "subject", "from_column",
                "reply_to_column", "to_column", "cc", "bcc", "body", "textbody", "date", "signature", "quotedBody" });
        try {
            if (mail == null || !mail.moveToFirst()) {
                return;
            }
            String subject = nonNull(mail.getString(mail.getColumnIndex("subject")));
            String from = mail.getString(mail.getColumnIndex("from_column"));
            // A continued draft keeps its id so sending or saving replaces it; with a stored quote
            // its body file refills the body field, otherwise the downloaded server body becomes
            // the quote.
            if (MailComposeActivity.ACTION_DRAFT.equals(action)) {
                draftId = referencedMailId;
                toField.setText(mail.getString(mail.getColumnIndex("to_column")));
                ccField.setText(mail.getString(mail.getColumnIndex("cc")));
                bccField.setText(mail.getString(mail.getColumnIndex("bcc")));
                subjectField.setText(subject);
                quotedHtml = mail.getString(mail.getColumnIndex("quotedBody"));
                if (quotedHtml != null) {
                    bodyField.setText(readBody(mail.getString(mail.getColumnIndex("body"))));
                } else {
                    loadServerDraft();
                }
                // Drafts take only attachments with a uri; a forward takes every attachment
                // ComposeAttachment accepts.
                loadAttachments(referencedMailId, true);
                return;
            }
            boolean forward = MailComposeActivity.ACTION_FORWARD.equals(action);
            if (forward) {
                subjectField.setText(prefixed(subject, "Fwd: "));
                loadAttachments(referencedMailId, false);
            } else {
                subjectField.setText(prefixed(subject, "Re: "));
                String replyTo = mail.getString(mail.getColumnIndex("reply_to_column"));
                // The reply goes to Reply-To when it is set, otherwise to the sender.
                toField.setText(TextUtils.isEmpty(replyTo) ? from : replyTo);
                if (MailComposeActivity.ACTION_REPLY_ALL.equals(action)) {
                    // Reply all joins the original To and Cc with a comma and puts them, minus the
                    // sender's own address, into Cc.
                    ccField.setText(withoutOwnAddress(mail.getString(mail.getColumnIndex("to_column")) + ","
                            + nonNull(mail.getString(mail.getColumnIndex("cc")))));
                }
            }
            String quoted = readBody(mail.getString(mail.getColumnIndex("body")));
            // Mails without an HTML body file are quoted from their text body converted to HTML.
            if (TextUtils.isEmpty(quoted)) {
                quoted = HtmlConverter.textToHtmlFragment(nonNull(mail.getString(mail.getColumnIndex("textbody"))));
            }
            String date = ConversionHelper.getInstance().getDateFormat().format(new Date(mail.getLong(mail.getColumnIndex("date"))));
            // A header paragraph with date and sender, then the original inside a blockquote;
            // EncryptedMailComposeFragment relies on that blockquote to swap in the decrypted
            // text.
            quotedHtml = "<p>" + HtmlConverter.textToHtmlFragment(getString(R.string.compose_quote_header, date, nonNull(from)))
                    + "</p><blockquote>" + quoted + "</blockquote>";
            bodyField.setText(signatureText());
        } finally {
            Io.closeQuietly(mail);
        }
    }

    /**
     * A draft from the server has no quote of its own: its body, the user's text and the quote in one HTML, is
     * downloaded as the mail view does and kept whole as the quote.
     */
    private void loadServerDraft() {
        Observable download = commandFactory.createBodyDownloadCommand(referencedMailId);
        if (download != null) {
            // The callback runs later and may find the fragment detached, hence the isAdded check
            // before the quote view is touched.
            download.subscribe(loaded -> {
                Cursor mail = MailProviderClient.getMail(referencedMailId, new String[] { "body" });
                try {
                    if (isAdded() && mail != null && mail.moveToFirst()) {
                        quotedHtml = readBody(mail.getString(mail.getColumnIndex("body")));
                        showQuote();
                    }
                } finally {
                    Io.closeQuietly(mail);
                }
            }, error -> Timber.e((Throwable) error, "Body of draft %d not loaded", referencedMailId));
        }
    }

    private String readBody(String bodyUri) {
        Uri uri = BodyFileHelper.getUriFromString(bodyUri);
        // A null uri and a file without data both give an empty string.
        return uri == null ? "" : nonNull(BodyFileHelper.getDataFromFileUri(com.melletix.k9.MailApplication.app, uri));
    }

    private void loadAttachments(long mailId, boolean localOnly) {
        Cursor cursor = MailProviderClient.getAllAttachments(mailId);
        try {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    ComposeAttachment attachment = ComposeAttachment.getAttachment(cursor);
                    // With localOnly, attachments without a uri are skipped; rows that
                    // ComposeAttachment rejects with IllegalArgumentException are logged and
                    // skipped, so one bad row does not stop the rest.
                    if (attachment != null && (!localOnly || attachment.getUri() != null)) {
                        attachments.add(attachment);
                    }
                } catch (IllegalArgumentException e) {
                    Timber.w(e, "Attachment of mail %d can not be added", mailId);
                }
            }
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    private String withoutOwnAddress(String addresses) {
        List<Address> kept = new ArrayList<>();
        for (Address address : Address.parseUnencoded(addresses)) {
            if (!address.getAddress().equalsIgnoreCase(identity.getEmail())) {
                kept.add(address);
            }
        }
        return Address.toString(kept.toArray(new Address[kept.size()]));
    }

    private static String prefixed(String subject, String prefix) {
        // Compares the start ignoring case, so 'RE: Offer' stays as it is while 'Offer' becomes
        // 'Re: Offer'.
        return subject.regionMatches(true, 0, prefix, 0, prefix.length()) ? subject : prefix + subject;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private String signatureText() {
        String signature = account.getSignature();
        // Two line breaks and the '-- ' delimiter line come before the signature; without a
        // signature the body starts empty.
        return TextUtils.isEmpty(signature) ? "" : "\n\n-- \n" + signature;
    }

    protected void showQuote() {
        // The views exist only after onCreateView; earlier calls just leave quotedHtml set for
        // later display.
        if (quoteContainer == null) {
            return;
        }
        quoteContainer.setVisibility(TextUtils.isEmpty(quotedHtml) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(quotedHtml)) {
            quoteView.setText(android.text.Html.fromHtml(quotedHtml));
        }
    }

    private void showAttachments() {
        if (attachmentsView == null) {
            return;
        }
        // Rebuilds all rows each time; each remove button removes its own attachment object, marks
        // the mail changed and redraws.
        attachmentsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final ComposeAttachment attachment : attachments) {
            View row = inflater.inflate(R.layout.mail_compose_attachment, attachmentsView, false);
            ((TextView) row.findViewById(R.id.compose_attachment_name)).setText(attachment.getName());
            row.findViewById(R.id.compose_attachment_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(attachment);
                    modified = true;
                    showAttachments();
                }
            });
            attachmentsView.addView(row);
        }
    }

    public boolean isEncrypted() {
        return false;
    }

    public boolean supportsDrafts() {
        return true;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isExistingDraft() {
        return draftId != -1;
    }

    public void setShouldSaveDraftOnPause(boolean shouldSaveDraftOnPause) {
        this.shouldSaveDraftOnPause = shouldSaveDraftOnPause;
    }

    public void updateSendButton(boolean enabled) {
        sendEnabled = enabled;
        if (sendItem != null) {
            sendItem.setEnabled(enabled);
        }
    }

    public void removeQuote() {
        quotedHtml = null;
        // Counts as a change, so the next draft is stored without the quote.
        modified = true;
        showQuote();
    }

    /**
     * Drops the addresses that are not valid mail addresses from the recipient fields.
     */
    public void removeInValidAddresses() {
        for (EditText field : new EditText[] { toField, ccField, bccField }) {
            field.setText(Address.toString(Address.parseUnencoded(field.getText().toString())));
        }
    }

    public void pickAttachment() {
        pick("*/*");
    }

    public void pickPhotoAttachment() {
        trackerHelper.callTracker(TrackerSection.ATTACHMENT_ADDED_FOTO);
        pick("image/*");
    }

    private void pick(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        // The chooser's result comes back in onActivityResult under REQUEST_PICK_ATTACHMENT.
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_ATTACHMENT);
    }

    public void pickAttachmentFromSmartDrive() {
        SmartDriveDialogFragment.newSelectInstance(new SmartDriveRetrieverDelegate(account.getUuid()))
                .show(getFragmentManager(), SmartDriveDialogFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data go to the superclass.
        if (requestCode == REQUEST_PICK_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            trackerHelper.callTracker(TrackerSection.ATTACHMENT_ADDED_FILE);
            attachments.add(AttachmentHelper.createGenericAttachmentFromUri(getActivity(), data.getData()));
            modified = true;
            showAttachments();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addSmartDriveAttachment(String name, String resourceKey, long size) {
        trackerHelper.callTracker(TrackerSection.ATTACHMENT_ADDED_CLOUD);
        SmartDriveComposeAttachment attachment = new SmartDriveComposeAttachment();
        attachment.setName(name);
        attachment.setSize(size);
        attachment.setUri(Uri.parse("smartdrive://" + resourceKey));
        attachment.setSmartDriveUri(attachment.getUri());
        attachments.add(attachment);
        modified = true;
        showAttachments();
    }

    protected String addresses(EditText field) {
        return Address.toString(Address.parseUnencoded(field.getText().toString()));
    }

    /**
     * Whether every recipient is a valid address and there is at least one.
     */
    protected boolean checkRecipients() {
        int count = 0;
        for (EditText field : new EditText[] { toField, ccField, bccField }) {
            String text = field.getText().toString().trim();
            Address[] parsed = Address.parseUnencoded(text);
            count += parsed.length;
            // separators inside a quoted name ("Doe, Jane" <jane@example.org>) do not count
            if (!text.isEmpty() && parsed.length != text.split("[,;](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)").length) {
                field.setError(getString(R.string.compose_invalid_address));
                return false;
            }
        }
        // With all three fields empty the error goes on To.
        if (count == 0) {
            toField.setError(getString(R.string.compose_no_recipient));
            return false;
        }
        return true;
    }

    protected void onSend() {
        if (!checkRecipients()) {
            return;
        }
        // The typed text is converted to HTML and the quote appended after two line breaks; the
        // result is written to a file whose uri sendMail stores.
        String html = HtmlConverter.textToHtmlFragment(bodyField.getText().toString());
        if (!TextUtils.isEmpty(quotedHtml)) {
            html += "<br><br>" + quotedHtml;
        }
        sendMail(MailProviderClient.saveFile(getActivity(), html, account.getId()), null);
    }

    /**
     * Puts the mail with the given body file into the outbox, starts sending and shows the sent
     * screen.
     */
    protected void sendMail(Uri bodyFile, String pgpType) {
        // Without an outbox nothing is stored and the screen stays open with a toast.
        long outboxId = getFolderId(FOLDER_TYPE_OUTBOX);
        if (outboxId == -1) {
            Toast.makeText(getActivity(), R.string.compose_no_outbox, Toast.LENGTH_LONG).show();
            return;
        }
        long mailId = storeMail(bodyFile, outboxId, null, null, pgpType);
        if (mailId == -1) {
            return;
        }
        // The continued draft is deleted only after the mail was stored, so a failed store keeps
        // the draft.
        if (isExistingDraft()) {
            ServiceCommandFactory.deleteMessageById(draftId);
            draftId = -1;
        }
        if (referencedMailId != -1) {
            if (MailComposeActivity.ACTION_FORWARD.equals(action)) {
                ServiceCommandFactory.markMailAsForwarded(referencedMailId);
            } else if (MailComposeActivity.ACTION_REPLY.equals(action) || MailComposeActivity.ACTION_REPLY_ALL.equals(action)) {
                ServiceCommandFactory.markMailAsAnswered(referencedMailId);
            }
        }
        ServiceCommandFactory.sendPendingMessages(account.getId());
        // Set before finishing so onPause cannot store the sent mail again as a draft.
        shouldSaveDraftOnPause = false;
        Intent sent = new Intent(getActivity(), MessageSentActivity.class);
        sent.putExtra(MessageSentActivity.EXTRA_ACCOUNT, account.getUuid());
        startActivity(sent);
        getActivity().finish();
    }

    /**
     * Stores the mail in the folder with its attachments; returns its row id or -1.
     */
    private long storeMail(Uri bodyFile, long folderId, String signature, String quote, String pgpType) {
        long now = System.currentTimeMillis();
        ConversionHelper conversionHelper = ConversionHelper.getInstance();
        String from = new Address(identity.getEmail(), identity.getName()).toString();
        String body = bodyField.getText().toString();
        // The preview is at most the first 100 characters of the typed text, so a 250 character
        // body gives characters 0 to 99; the attachment flag is set only for unencrypted mails
        // with at least one attachment.
        Uri mailUri = MailProviderClient.addMailToDraftsOrOutbox(bodyFile, folderId, account.getId(),
                subjectField.getText().toString(), identity.getName(), from, addresses(toField), addresses(ccField),
                addresses(bccField), now, conversionHelper.getDateFormat().format(new Date(now)),
                conversionHelper.getTimeFormat().format(new Date(now)), signature, quote,
                body.length() > 100 ? body.substring(0, 100) : body, !isEncrypted() && !attachments.isEmpty(), false, false,
                LocalStore.SyncState.UNSYNCED.ordinal(), false, pgpType);
        if (mailUri == null) {
            return -1;
        }
        // The new row id is the last path segment of the returned uri; a non-numeric segment would
        // throw NumberFormatException.
        long mailId = Long.parseLong(mailUri.getLastPathSegment());
        long attachmentId = 0;
        // an encrypted mail carries its attachments inside the encrypted body
        for (ComposeAttachment attachment : isEncrypted() ? new ArrayList<ComposeAttachment>() : attachments) {
            Uri local = attachment.getLocalUri();
            MailProviderClient.addAttachment(attachment.getUri().toString(), null, mailId, attachment.getName(),
                    attachment.getContentType(), attachment.getSize(), attachmentId++, null, null, 0, false,
                    local == null ? null : local.toString());
        }
        return mailId;
    }

    protected long getFolderId(int folderType) {
        Cursor folder = MailProviderClient.getFolder(account.getId(), folderType);
        try {
            // The first matching folder's _id, or -1 when there is no cursor or no row.
            return folder != null && folder.moveToFirst() ? folder.getLong(folder.getColumnIndex("_id")) : -1;
        } finally {
            Io.closeQuietly(folder);
        }
    }

    /**
     * Stores the mail as draft (replacing the draft it continues) and has it uploaded.
     */
    public void saveDraft() {
        long draftsId = getFolderId(FOLDER_TYPE_DRAFTS);
        if (draftsId == -1) {
            Timber.w("No drafts folder for account %s", account.getUuid());
            return;
        }
        // The old draft is deleted only after the new one is stored, so a failed store leaves it
        // in place; on success draftId points at the new row.
        long oldDraft = draftId;
        Uri bodyFile = MailProviderClient.saveFile(getActivity(), bodyField.getText().toString(), account.getId());
        // The body is stored as typed text and the quote separately, with an empty signature, so
        // continuing the draft can refill the body field and the quote.
        long newDraft = storeMail(bodyFile, draftsId, "", nonNull(quotedHtml), null);
        if (newDraft == -1) {
            Timber.w("Draft of account %s not stored", account.getUuid());
            return;
        }
        draftId = newDraft;
        if (oldDraft != -1) {
            ServiceCommandFactory.deleteMessageById(oldDraft);
        }
        modified = false;
        Toast.makeText(getActivity(), R.string.message_saved_toast, Toast.LENGTH_SHORT).show();
        AbstractMessagingController.getInstance(account).saveDraft(account, draftId);
        ServiceCommandFactory.refresh(draftsId);
    }

    public void deleteDraft() {
        if (isExistingDraft()) {
            ServiceCommandFactory.deleteMessageById(draftId);
            draftId = -1;
        }
        // Local copies are deleted even when no draft row exists.
        deleteDraftsLocalAttachmentFiles();
        shouldSaveDraftOnPause = false;
        modified = false;
    }

    /**
     * Deletes the attachment copies kept in the app's own storage for this mail.
     */
    public void deleteDraftsLocalAttachmentFiles() {
        String ownFiles = getActivity().getFilesDir().getAbsolutePath();
        for (ComposeAttachment attachment : attachments) {
            Uri local = attachment.getLocalUri();
            // Only file uris under the app's files directory are deleted, so files picked from
            // elsewhere stay untouched; a failed delete is only logged.
            if (local != null && "file".equals(local.getScheme()) && local.getPath() != null
                    && local.getPath().startsWith(ownFiles) && !new File(local.getPath()).delete()) {
                Timber.w("Could not delete %s", local);
            }
        }
    }
}
