/*
 * Reads the mail's row once in onCreateView to fill the header and record account, folder, star,
 * unread and PGP state; onActivityCreated then attaches the attachment list and starts loadBody.
 * The body download reports to showBody, which shows the stored HTML directly or, for PGP mails,
 * hands off to a DecryptMailTaskFragment whose callbacks show the result, ask for a password or
 * report errors. Because the pager builds neighbouring pages ahead, marking read and decrypting
 * wait for onPageSelected unless this page is already current. Menu actions are tracked, then
 * passed to service commands or to the activity's user action performer.
 */
package com.meltarix.portal.ui.mailview;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Address;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.MailViewActivity;
import com.meltarix.portal.ui.attachment.AttachmentListFragment;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.dialog.ChooseFolderDialogFragment;
import com.meltarix.portal.ui.pgp.DecryptMailTaskFragment;
import com.meltarix.portal.ui.pgp.EnterPasswordDialogFragment;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * Shows one mail: its header, its body (downloaded when needed, decrypted for PGP mails) and its
 * attachments, and offers reply, forward, move, delete, spam and read state.
 */
public class MailViewFragment extends Fragment implements DecryptMailTaskFragment.OnDecryptionTaskListener,
        ChooseFolderDialogFragment.OnFolderChosenInterface {

    private static final String ARG_MAIL_ID = "mail_id";
    /**
     * Suffixed with the mail id, so each page finds its own decryption task in the fragment
     * manager it shares with other pages.
     */
    private static final String DECRYPT_TAG = "DecryptMailTaskFragment";
    /**
     * Not suffixed, so at most one password dialog exists under this tag, whichever page asked for
     * it.
     */
    private static final String PASSWORD_TAG = "EnterPasswordDialogFragment";
    /** The decryption's result code for a wrong private key password: the user is asked again. */
    private static final int WRONG_PASSWORD = 8;

    /**
     * Injected in onCreate, so it is set before any view or menu uses it.
     */
    @Inject
    Tracker trackerHelper;

    @Inject
    CommandFactory commandFactory;

    private long mailId;
    /**
     * accountId and folderId stay 0 if the mail row can't be read.
     */
    private long accountId;
    private long folderId;
    private boolean encrypted;
    private boolean starred;
    private WebView bodyView;
    private View progressView;
    private ImageView starView;
    /**
     * Kept so that onDestroyView can drop the download callback.
     */
    private Subscription bodySubscription;
    /**
     * Set when the body arrives while another page is shown; onPageSelected then starts the
     * decryption.
     */
    private boolean decryptWhenSelected;
    private boolean markReadWhenSelected;

    public static MailViewFragment newInstance(long mailId) {
        MailViewFragment fragment = new MailViewFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MAIL_ID, mailId);
        fragment.setArguments(args);
        return fragment;
    }

    public long getMailId() {
        return mailId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        mailId = getArguments().getLong(ARG_MAIL_ID);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_view_fragment, container, false);
        bodyView = (WebView) view.findViewById(R.id.mail_view_body);
        progressView = view.findViewById(R.id.mail_view_progress);
        starView = (ImageView) view.findViewById(R.id.mail_view_star);
        // The local flag is flipped and the star redrawn right after the toggle command is sent;
        // the row is not read again.
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackerHelper.callTracker(TrackerSection.MAILVIEW_FAVORITE);
                starred = !starred;
                ServiceCommandFactory.toggleStar(mailId);
                showStar();
            }
        });

        Cursor mail = MailProviderClient.getMailExtended(mailId, new String[] { "account_id", "folder_id", "subject",
                "from_column", "to_column", "cc", "date_date_formatted", "date_time_formatted", "starred", "unread",
                "pgpType", "has_attachments" });
        try {
            // With no row, the header stays blank and showStar is skipped; onActivityCreated still
            // runs the attachment update and the body load with the default ids.
            if (mail == null || !mail.moveToFirst()) {
                return view;
            }
            accountId = mail.getLong(mail.getColumnIndex("account_id"));
            folderId = mail.getLong(mail.getColumnIndex("folder_id"));
            String pgpType = mail.getString(mail.getColumnIndex("pgpType"));
            // Only pgpType values containing pgp/inline or pgp/mime count as encrypted; null or
            // any other value is shown as plain HTML.
            encrypted = pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"));
            starred = mail.getInt(mail.getColumnIndex("starred")) == 1;
            // An empty subject shows the no-subject text, and To and Cc are joined with a comma
            // into one address list.
            String subject = mail.getString(mail.getColumnIndex("subject"));
            ((TextView) view.findViewById(R.id.mail_view_subject))
                    .setText(TextUtils.isEmpty(subject) ? getString(R.string.general_no_subject) : subject);
            ((TextView) view.findViewById(R.id.mail_view_from))
                    .setText(Address.toFriendly(Address.parseUnencoded(mail.getString(mail.getColumnIndex("from_column"))), null));
            ((TextView) view.findViewById(R.id.mail_view_to)).setText(Address.toFriendly(Address.parseUnencoded(
                    mail.getString(mail.getColumnIndex("to_column")) + "," + mail.getString(mail.getColumnIndex("cc"))), null));
            ((TextView) view.findViewById(R.id.mail_view_date)).setText(mail.getString(mail.getColumnIndex("date_date_formatted"))
                    + " " + mail.getString(mail.getColumnIndex("date_time_formatted")));
            // the pager also creates the pages beside the shown one: a mail turns read when its page is shown
            markReadWhenSelected = mail.getInt(mail.getColumnIndex("unread")) == 1;
            // This cast requires MailViewActivity as the host. If this page is already the current
            // one, onPageSelected runs now; otherwise marking read waits for a later
            // onPageSelected call.
            if (((MailViewActivity) getActivity()).getCurrentFragment() == this) {
                onPageSelected();
            }
            // The attachment container is shown only when has_attachments is 1.
            view.findViewById(R.id.mail_view_attachments)
                    .setVisibility(mail.getInt(mail.getColumnIndex("has_attachments")) == 1 ? View.VISIBLE : View.GONE);
        } finally {
            // Closing in finally means the early return also releases the cursor.
            Io.closeQuietly(mail);
        }
        showStar();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child fragment manager still holds the list, found by its tag;
        // otherwise it is added with commitNow so that it exists before update is called.
        AttachmentListFragment attachments = (AttachmentListFragment) getChildFragmentManager()
                .findFragmentByTag(AttachmentListFragment.TAG);
        if (attachments == null) {
            attachments = new AttachmentListFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.mail_view_attachments, attachments, AttachmentListFragment.TAG).commitNow();
        }
        // Runs after onCreateView, so accountId has already been read from the row.
        attachments.update(accountId, mailId);
        loadBody();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing drops the callback so it can't touch the views of a destroyed layout; the
        // callback also checks isAdded.
        if (bodySubscription != null) {
            bodySubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    private void showStar() {
        starView.setImageResource(starred ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
    }

    /**
     * Downloads the body if it is not there yet, then shows it; PGP bodies are decrypted first.
     */
    private void loadBody() {
        // A null observable ends loading here: no progress is shown and the body is not displayed.
        Observable download = commandFactory.createBodyDownloadCommand(mailId);
        if (download == null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // The raw Observable delivers Object, and only Boolean.TRUE counts as loaded, so null or
        // false shows the not-loaded toast.
        bodySubscription = download.subscribe(new Action1<Object>() {
            @Override
            public void call(Object loaded) {
                if (!isAdded()) {
                    return;
                }
                if (Boolean.TRUE.equals(loaded)) {
                    showBody();
                } else {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.mail_view_body_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Errors are only logged and hide the progress view; unlike a false result, they
                // show no toast.
                Timber.e(throwable, "Body of mail %d not loaded", mailId);
                if (isAdded()) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showBody() {
        // The progress view stays visible here; the decryption callbacks hide it.
        if (encrypted) {
            // the decryption reports to the page shown, so it waits until this page is shown
            if (((MailViewActivity) getActivity()).getCurrentFragment() == this) {
                decrypt(((BaseActivity) getActivity()).getPrivateKeyPassword());
            } else {
                decryptWhenSelected = true;
            }
            return;
        }
        progressView.setVisibility(View.GONE);
        // The body column holds a file reference; a null uri or null file data gives an empty page
        // rather than an error.
        Cursor mail = MailProviderClient.getMail(mailId, new String[] { "body" });
        try {
            if (mail != null && mail.moveToFirst()) {
                Uri body = BodyFileHelper.getUriFromString(mail.getString(mail.getColumnIndex("body")));
                String html = body == null ? "" : BodyFileHelper.getDataFromFileUri(MailApplication.app, body);
                bodyView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
            }
        } finally {
            Io.closeQuietly(mail);
        }
    }

    /**
     * Called when this mail's page becomes the one shown.
     */
    public void onPageSelected() {
        // The flag is cleared before the command is sent, so selecting the page again doesn't mark
        // the mail read twice; false in toggleUnread marks it read.
        if (markReadWhenSelected) {
            markReadWhenSelected = false;
            ServiceCommandFactory.toggleUnread(new long[] { mailId }, false);
        }
        // isAdded guards getActivity and the fragment manager, both of which decrypt needs.
        if (decryptWhenSelected && isAdded()) {
            decryptWhenSelected = false;
            decrypt(((BaseActivity) getActivity()).getPrivateKeyPassword());
        }
    }

    /**
     * Starts the decryption with the password; without one the user is asked for it.
     */
    public void decrypt(String privateKeyPassword) {
        DecryptMailTaskFragment task = (DecryptMailTaskFragment) getFragmentManager().findFragmentByTag(DECRYPT_TAG + mailId);
        // An existing task for this mail is pointed back at this fragment and, if a password is
        // given, restarted with it; without a password nothing is started.
        if (task != null) {
            task.setListener(this);
            if (privateKeyPassword != null) {
                task.startDecrypting(mailId, privateKeyPassword);
            }
            return;
        }
        // commit is asynchronous, so the task is attached only after this method returns.
        getFragmentManager().beginTransaction()
                .add(DecryptMailTaskFragment.newInstance(mailId, privateKeyPassword), DECRYPT_TAG + mailId).commit();
    }

    @Override
    public void onMailDecryptionStarted() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMailDecrypted(long decryptedMailId, String decryptedMessageBody, int signatureStatus) {
        // Results for another mail id, or arriving after this fragment is no longer added, are
        // dropped.
        if (decryptedMailId != mailId || !isAdded()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        bodyView.loadDataWithBaseURL(null, decryptedMessageBody, "text/html", "utf-8", null);
    }

    @Override
    public void onAskForPrivateKeyPassword(boolean askForPasswordRetry) {
        if (isAdded()) {
            progressView.setVisibility(View.GONE);
            // The tag check keeps a second callback from stacking another dialog.
            if (getFragmentManager().findFragmentByTag(PASSWORD_TAG) == null) {
                EnterPasswordDialogFragment.newInstance(accountId, askForPasswordRetry, false, false)
                        .show(getFragmentManager(), PASSWORD_TAG);
            }
        }
    }

    @Override
    public void onDecryptionError(int resultCode, String bodyAsText) {
        if (!isAdded()) {
            return;
        }
        // A wrong password asks again with the retry flag set and leaves the current body
        // untouched.
        if (resultCode == WRONG_PASSWORD) {
            onAskForPrivateKeyPassword(true);
            return;
        }
        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.pgp_error_msg_std_fail_decrypting, Toast.LENGTH_LONG).show();
        // Any other failure shows a toast and, when the task passed plain text, shows that text
        // converted to HTML.
        if (bodyAsText != null) {
            bodyView.loadDataWithBaseURL(null, HtmlConverter.textToHtmlFragment(bodyAsText), "text/html", "utf-8", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mail_view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each action is tracked before it runs. Delete, mark unread and spam close the activity
        // at once; move closes it only in onFolderChosen; reply and forward leave it open.
        if (id == R.id.reply) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_REPLY);
            Interactions.startReplyMessage(getActivity(), mailId, false);
        } else if (id == R.id.reply_all) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_REPLY_ALL);
            Interactions.startReplyMessage(getActivity(), mailId, true);
        } else if (id == R.id.forward) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_FORWARD);
            Interactions.startForwardMessage(getActivity(), mailId);
        } else if (id == R.id.delete) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_DELETE);
            ((BaseActivity) getActivity()).getUserActionPerformer().deleteMessageById(getActivity(), mailId);
            getActivity().finish();
        } else if (id == R.id.move) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_MOVE);
            // The dialog lives in the child fragment manager and reports the target back to
            // onFolderChosen; the current folder id is passed along.
            ChooseFolderDialogFragment.newInstance(accountId, folderId)
                    .show(getChildFragmentManager(), ChooseFolderDialogFragment.TAG);
        } else if (id == R.id.toggle_read) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_MARK_AS_UNREAD);
            // true marks the mail unread again.
            ServiceCommandFactory.toggleUnread(new long[] { mailId }, true);
            getActivity().finish();
        } else if (id == R.id.mark_as_spam) {
            trackerHelper.callTracker(TrackerSection.MAILVIEW_MARK_AS_SPAM);
            ((BaseActivity) getActivity()).getUserActionPerformer().toggleSpam(getActivity(), mailId, true);
            getActivity().finish();
        } else {
            // Unknown items go to the default handling, which returns false.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Moves just this mail, wrapped in a one-id array, from its account to the chosen folder, then
     * closes the activity.
     */
    @Override
    public void onFolderChosen(long targetFolderId) {
        ((BaseActivity) getActivity()).getUserActionPerformer()
                .moveSelectedMessages(getActivity(), new long[] { mailId }, accountId, targetFolderId);
        getActivity().finish();
    }
}
