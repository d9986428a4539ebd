/*
 * Hosts the mail compose screen. It takes the account from the intent extra, falls back to the
 * default account, and closes at once when neither exists. Otherwise it attaches a plain or
 * encrypted compose fragment under a fixed tag, but only if none is already present. Later actions
 * look that fragment up again by tag and forward to it, skipping the call when it is absent:
 * toolbar items, back press, cloud-file selection, private-key password results and
 * invalid-address removal. Leaving the screen goes through showDraftDialogOrFinish, and each
 * resume closes the screen when a REST migration is due.
 */
package com.meltarix.portal.k9ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.controller.NotificationHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.fragment.ChooseAddAttachmentActionDialogFragment;
import com.meltarix.portal.k9ui.fragment.ConfirmDeleteMessageDialogFragment;
import com.meltarix.portal.k9ui.fragment.SaveDraftDialogFragment;
import com.meltarix.portal.k9ui.fragment.compose.EncryptedMailComposeFragment;
import com.meltarix.portal.k9ui.fragment.compose.MailComposeFragment;
import com.meltarix.portal.k9ui.restmigration.RestMigrationHelper;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.pgp.PrivateKeyPasswordDelegate;
import com.meltarix.portal.ui.pgp.PrivateKeyPasswordHandler;
import com.meltarix.portal.ui.pgp.RemoveRecipientDialogFragment;
import com.meltarix.portal.ui.smartdrive.SmartDriveDialogFragment;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity implements several dialog and fragment callback interfaces so those components can
 * call back through it. Each callback resolves the compose fragment by tag instead of keeping a
 * reference, so it still works after the fragment manager restores the fragment.
 */
public class MailComposeActivity extends BaseActivity
        implements ConfirmDeleteMessageDialogFragment.OnDeleteDialogListener,
        MailComposeFragment.MessageComposeFragmentInterface,
        PrivateKeyPasswordHandler,
        RemoveRecipientDialogFragment.NoticeDialogListener,
        SmartDriveDialogFragment.FileSelectActivityInterface {

    /**
     * EXTRA_ACCOUNT carries the string passed to Preferences.getAccount. EXTRA_IS_ENCRYPTED_MAIL
     * is read only when the compose fragment is first created, so it has no effect on a restored
     * screen.
     */
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_MAILID = "mail_id";
    public static final String EXTRA_IS_ENCRYPTED_MAIL = "is_encrypted";

    public static final String ACTION_DRAFT = "draft";
    public static final String ACTION_FEEDBACK = "feedback";
    public static final String ACTION_SHARE_PUBLICKEY = "share_publickey";

    public static final String ACTION_REPLY = "reply";
    public static final String ACTION_REPLY_ALL = "reply_all";
    public static final String ACTION_FORWARD = "forward";

    /**
     * Returned by getScreenname.
     */
    public static final String ANALYTICS_SCREEN_NAME_MAIL_COMPOSE = "mail_compose";

    /**
     * Set by the injection call at the start of onCreate, which must happen before the
     * notification tracking and trackAction use it.
     */
    @Inject
    Tracker trackerHelper;

    /**
     * Null until onCreate resolves it; setAccount can replace it later.
     */
    private Account account;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection comes first because trackerHelper is used further down in this method.
        ComponentProvider.getApplicationComponent().inject(this);

        setContentView(R.layout.toolbar_withfragmentcontainer);

        Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_ACCOUNT)) {
            // The lookup can yield null, for example for an unknown account id, which is why the
            // default-account fallback follows.
            this.account = Preferences.getPreferences(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT));
        }

        if (this.account == null) {
            this.account = Preferences.getPreferences(this).getDefaultAccount();
        }

        // With no account at all, the activity finishes without adding a fragment or setting the
        // password delegate, so later lookups by tag return null.
        if (this.account == null) {
            finish();
        } else {
            // accountId is an inherited field. The private-key password callbacks below pass it to
            // getPrivateKeyPasswordDelegate.
            this.accountId = account.getId();
            setPrivateKeyPasswordDelegate(new PrivateKeyPasswordDelegate(this, this.accountId));

            // After a recreation such as a rotation, the fragment manager restores the fragment
            // under its tag. Creating one only when the lookup fails avoids stacking a second
            // compose fragment on top.
            MailComposeFragment composeFragment = getMessageComposeFragment();
            if (composeFragment == null) {
                if (intent.getBooleanExtra(EXTRA_IS_ENCRYPTED_MAIL, false)) {
                    composeFragment = (EncryptedMailComposeFragment)
                            EncryptedMailComposeFragment.instantiate(this, EncryptedMailComposeFragment.class.getName());
                } else {
                    composeFragment = (MailComposeFragment)
                            MailComposeFragment.instantiate(this, MailComposeFragment.class.getName());
                }

                // The tag must match the one used in getMessageComposeFragment, or every lookup
                // returns null.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, composeFragment, "MailComposeFragment")
                        .commit();
            }

            // Opened from a notification: dismiss that notification
            boolean fromNotification = intent.getBooleanExtra("FROM_NOTIFICATION", false);
            if(fromNotification) {
                // The request code defaults to 0 when the extra is missing. Notifications with
                // that id are cancelled under both the "watch" and "local" tags.
                int id = intent.getIntExtra("PENDING_INTENT_REQUEST_CODE", 0);
                NotificationHelper.cancelNotification(this, this.account, id, "watch");
                NotificationHelper.cancelNotification(this, this.account, id, "local");
                trackerHelper.callTracker(TrackerSection.NOTIFICATION_CLICKED_ANSWER);
            }

            // Runs on every onCreate that found an account, including recreations.
            trackAction();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Done in onPostCreate so the toolbar already exists. The close icon replaces the up
        // arrow, and its home item leads to showDraftDialogOrFinish.
        setTitle(R.string.compose_title);
        getToolbar().setNavigationIcon(R.drawable.ic_action_close);
    }

    /**
     * Returns null when no fragment carries the tag, for instance when onCreate finished early for
     * lack of an account.
     */
    public MailComposeFragment getMessageComposeFragment() {
        return (MailComposeFragment) getSupportFragmentManager().findFragmentByTag("MailComposeFragment");
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public void setAccount(final Account account) {
        this.account = account;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new helper is built on each resume. When it reports a due migration, the compose
        // screen closes.
        RestMigrationHelper restMigrationHelper = new RestMigrationHelper(this);
        if (restMigrationHelper.checkForMigration()) {
            finish();
            return;
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home and back share the draft-dialog path. Save draft saves and finishes without asking.
        // Discard may first ask for confirmation.
        boolean rv = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDraftDialogOrFinish();
                break;
            case R.id.add_attachment_action:
                handleAddAttachmentAction();
                break;
            case R.id.save_draft:
                // finish still runs when saveDraft skipped the save because no added fragment was
                // found.
                saveDraft();
                finish();
                break;
            case R.id.discard:
                onDiscardMessage();
                break;
            default:
                rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    private void handleAddAttachmentAction() {
        // The finishing check keeps a dialog from being shown on an activity that is closing. The
        // encryption flag is false when no fragment is found.
        if (!isFinishing()) {
            ChooseAddAttachmentActionDialogFragment dialog =
                    ChooseAddAttachmentActionDialogFragment.newInstance(getMessageComposeFragment() != null
                            && getMessageComposeFragment().isEncrypted());
            dialog.setAccount(account);
            dialog.show(getSupportFragmentManager(), ChooseAddAttachmentActionDialogFragment.TAG);
        }
    }

    @Override
    public void onBackPressed() {
        showDraftDialogOrFinish();
    }

    /**
     * Called from the toolbar home item and from the back press. Either a dialog handles the exit
     * or the activity finishes right away.
     */
    public void showDraftDialogOrFinish() {

        // Close the soft keyboard when we're done composing
        View view = getCurrentFocus();
        // getCurrentFocus is null when no view holds focus; then there is no keyboard window token
        // to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        MailComposeFragment composeFragment = getMessageComposeFragment();
        // The dialog appears only for a fragment that supports drafts and has changes. In every
        // other case, including a missing fragment, the activity finishes directly.
        if (composeFragment != null && composeFragment.supportsDrafts() && composeFragment.isModified()) {
            // The dialog decides whether the modified content is kept as a draft
            composeFragment.setShouldSaveDraftOnPause(false);

            // The dialog is told whether the message already exists as a draft.
            SaveDraftDialogFragment dialog = SaveDraftDialogFragment.newInstance(composeFragment.isExistingDraft());
            dialog.show(getSupportFragmentManager(), "draft_dialog");
        } else {
            finish();
        }
    }

    private void onDiscardMessage() {
        // The confirmation flag defaults to true when the key is absent. The dialog is shown only
        // when both this flag and MailApplication.confirmDelete() are true; otherwise the draft is
        // deleted at once.
        SharedPreferences prefs = getSharedPreferences("1und1MailerPreferences",
                Context.MODE_PRIVATE);
        boolean confirmDiscardDraft = prefs.getBoolean(
                "show_delete_draft_confirmation", true);

        if (confirmDiscardDraft && MailApplication.confirmDelete()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            ConfirmDeleteMessageDialogFragment deleteMessageDialogFragment = new ConfirmDeleteMessageDialogFragment();
            deleteMessageDialogFragment.setType(0);
            // The back-stack entry lets a back press dismiss the confirmation dialog before it
            // reaches this activity.
            fragmentTransaction.addToBackStack(null);
            deleteMessageDialogFragment.show(fragmentTransaction,
                    "dialog_delete");
        } else {
            directlyDeleteSelectedMails();
        }
    }

    /**
     * Reached directly from onDiscardMessage or through the delete dialog's listener. The toast is
     * shown and the activity finishes even when no fragment is found.
     */
    @Override
    public void directlyDeleteSelectedMails() {
        Toast.makeText(this, getString(R.string.message_deleted_toast), Toast.LENGTH_LONG).show();
        MailComposeFragment composeFragment = getMessageComposeFragment();
        if (composeFragment != null) {
            composeFragment.deleteDraft();
        }
        finish();
    }

    public void saveDraft() {
        MailComposeFragment composeFragment = getMessageComposeFragment();
        // A fragment found by tag may not yet be attached; the isAdded check skips the save in
        // that case.
        if (composeFragment != null && composeFragment.isAdded()) {
            composeFragment.saveDraft();
        }
    }

    /**
     * Only the draft's local attachment files are removed here, not the draft itself.
     */
    public void dismissDraft() {
        MailComposeFragment composeFragment = getMessageComposeFragment();
        if (composeFragment != null && composeFragment.isAdded()) {
            composeFragment.deleteDraftsLocalAttachmentFiles();
        }
    }

    public void trackAction() {
        trackerHelper.callTracker(TrackerSection.COMPOSE);

    }

    @Override
    public void containerSelected(final String containerUri, final String fileBaseName, final String tempUri) {
    }

    @Override
    public void fileSelected(final String key, final String fileName, final long fileSize) {
        MailComposeFragment messageFragment = getMessageComposeFragment();
        if (messageFragment != null) {
            // The fragment takes the arguments in the order file name, key, size, unlike this
            // callback's order of key, file name, size.
            messageFragment.addSmartDriveAttachment(fileName, key, fileSize);
        }
    }

    @Override
    public void onPrivateKeyPasswordEntered(final String password,
                                            final boolean shouldSavePassword,
                                            final boolean requestFeedback) {
        // The delegate handles the password first. After that, an encrypted compose fragment
        // receives it too. The cast relies on isEncrypted being true only for
        // EncryptedMailComposeFragment.
        PrivateKeyPasswordDelegate delegate = getPrivateKeyPasswordDelegate(accountId);
        delegate.onPrivateKeyPasswordEntered(password, shouldSavePassword, requestFeedback);

        MailComposeFragment fragment = getMessageComposeFragment();
        if (fragment != null && fragment.isEncrypted()) {
            ((EncryptedMailComposeFragment) fragment).onPasswordProvided(password);
        }

    }

    @Override
    public void onNoPrivateKeyPasswordEntered(final boolean requestFeedback) {
        // Without a password, the fragment is still told to update its send button and drop the
        // quote, so composing can go on.
        PrivateKeyPasswordDelegate delegate = getPrivateKeyPasswordDelegate(accountId);
        delegate.onNoPrivateKeyPasswordEntered(requestFeedback);

        MailComposeFragment fragment = getMessageComposeFragment();
        if (fragment != null) {
            fragment.updateSendButton(true);
            fragment.removeQuote();
        }

    }

    @Override
    public String getScreenname() {
        return ANALYTICS_SCREEN_NAME_MAIL_COMPOSE;
    }

    @Override
    public Intent getActivityIntent() {
        return getIntent();
    }

    @Override
    public Account getActivityAccount() {
        return account;
    }

    @Override
    public void onRemoveInvalidAddresses() {
        MailComposeFragment fragment = getMessageComposeFragment();
        if (fragment != null) {
            fragment.removeInValidAddresses();
        }
        EventBus.getDefault().post(new EncryptedMailComposeFragment.PublicDirectoryEvent(
                EncryptedMailComposeFragment.PublicDirectoryEvent.Type.VALIDATION_FINISHED));
    }
}
