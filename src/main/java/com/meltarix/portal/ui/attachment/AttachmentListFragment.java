/*
 * Shows the attachments of one mail in a list and carries out the user's attachment actions. A
 * CursorLoader queries the attachment rows for the current mailId and passes each cursor to an
 * adapter. The adapter is built once an account and the list view both exist, using the account's
 * uid and brand and whether the mail is PGP-encrypted. Callers switch mails through update, which
 * clears the selection and re-queries when needed. While resumed, the fragment takes attachment
 * events from the default EventBus, drops those for other mails, shows messages, and runs actions,
 * asking for storage write permission first when an action needs it.
 */
package com.meltarix.portal.ui.attachment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.utils.SmartDriveRetrieverDelegate;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProvider;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.smartdrive.SmartDriveDialogFragment;

import java.io.File;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

/**
 * Fragment holding a list of attachments in a MailView.
 */
public class AttachmentListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "AttachmentListFragment";

    /**
     * Bundle keys for the ids saved in onSaveInstanceState and read back in onCreate.
     */
    public static final String MAIL_ID_KEY = "AttachmentListFragmentMailId";
    public static final String ACCOUNT_ID_KEY = "AttachmentListFragmentAccountId";
    /**
     * -1 means not set yet; initAttachmentAdapter and changeCursor do nothing until accountId is
     * above -1, and update treats accountId -1 as a reason to re-query.
     */
    protected long mailId = -1;
    protected long accountId = -1;
    String accountUid;
    private static final String SELECTED_ATTACHMENT_ID_KEY = "SELECTED_ATTACHMENT_ID_KEY";
    // When the fragment restores with a selected item, this is its ID
    private long currentlySelectedAttachmentId = Long.MIN_VALUE;
    // store the temp variable for permission checker for permission storage
    private AttachmentActionEvent blockedAttachmentAction;

    /**
     * Built by initAttachmentAdapter, which replaces it on each call that finds the account row;
     * null until both accountId and listView are set.
     */
    AttachmentListAdapter listAdapter;
    ListView listView;

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Filled by the injection call in onCreate and used to record permission outcomes.
     */
    @Inject
    Tracker trackerHelper;

    /** Account brand read from the account cursor. */
    int accountBrand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComponentProvider.getApplicationComponent().inject(this);

        if (savedInstanceState != null) {
            // getLong returns 0 for a missing key. A missing selection reads as the adapter's
            // "no selection", Long.MIN_VALUE, since REST attachment ids count down from -1.
            mailId = savedInstanceState.getLong(MAIL_ID_KEY);
            accountId = savedInstanceState.getLong(ACCOUNT_ID_KEY);
            currentlySelectedAttachmentId = savedInstanceState.getLong(SELECTED_ATTACHMENT_ID_KEY, Long.MIN_VALUE);
        }

        // onCreateView runs after onCreate, so listView is normally still null here and nothing is
        // built; the adapter is then made later in changeCursor or update.
        initAttachmentAdapter();

        // Loader id 1234 is the same id restartLoader looks up.
        getLoaderManager().initLoader(1234, null, this);
    }

    /**
     * Reads the account row for uid and brand, checks the mail's PGP type, and installs a new
     * adapter on the list, passing on a restored selection only when one was set. The account
     * cursor is closed whether or not it had a row, and an account with no row leaves any earlier
     * adapter in place.
     */
    protected void initAttachmentAdapter() {

        if (accountId > -1 && listView != null) {

            // init account specific things for the attachment list
            Cursor cAccount = MailProviderClient.getAccount(accountId);

            if ((cAccount != null) && (cAccount.moveToFirst())) {
                accountUid = cAccount.getString(cAccount.getColumnIndex("uid"));
                accountBrand = cAccount.getInt(cAccount.getColumnIndex("brand"));
                boolean isEncrypted = isEncrypted(mailId);
                listAdapter = new AttachmentListAdapter(getActivity(), accountId, accountUid, accountBrand, isEncrypted);
                if (currentlySelectedAttachmentId != Long.MIN_VALUE) {
                    listAdapter.setCurrentlySelectedAttachmentId(currentlySelectedAttachmentId);
                }
                listView.setAdapter(listAdapter);
            }
            if (cAccount != null) {
                cAccount.close();
            }
        }
    }

    /**
     * True only when the mail's first row has a pgpType containing pgp/inline or pgp/mime; no
     * cursor, no row or a null pgpType all give false. On a fresh cursor moveToNext lands on the
     * first row.
     */
    protected boolean isEncrypted(long mailId) {
        boolean isEncrypted = false;

        final Cursor cursor = MailProviderClient.getMail(mailId, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                String pgpType = cursor.getString(cursor.getColumnIndex("pgpType"));
                if (pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"))) {
                    isEncrypted=true; //encrypted
                } else {
                    isEncrypted=false; //clear text attachments
                }
            }
            cursor.close();
        }
        return (isEncrypted);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attachment_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.attachment_list);
        return view;
    }

    /**
     * Selects the current mail's attachment rows, all columns, ordered by _id. The mail id is
     * fixed into the query here, so a later mail change takes effect only after restartLoader
     * rebuilds the loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = MailProvider.getAttachmentUri(getActivity());
        String selection = "mail_id=? ";
        String[] selectionArgs = new String[]{String.valueOf(mailId)};
        return new CursorLoader(getActivity(), uri, null, selection, selectionArgs, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Results that arrive after the fragment is detached are ignored, since building an
        // adapter needs the activity.
        if (isAdded()) {
            changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The loader is about to close its cursor, so the adapter lets go of it.
        if (listAdapter != null && isAdded()) {
            listAdapter.changeCursor(null);
        }
    }

    /**
     * Builds the adapter on first use if it can, then hands it the cursor; with no account yet the
     * cursor is not used.
     */
    protected void changeCursor(Cursor cursor) {
        if (accountId > -1) {
            if (listAdapter == null) {
                initAttachmentAdapter();
            }
            if (listAdapter != null) {
                listAdapter.changeCursor(cursor);
            }
        }
    }


    /**
     * Switches to another account and mail; does nothing while the fragment is not added.
     */
    public void update(long accountId, long mailId) {
        if (isAdded()) {
            // renew forces a fresh query when no account was set before or the mail changed.
            // Example: going from account 2, mail 10 to account 3, mail 10 clears the selection
            // but leaves renew false, so the existing loader for mail 10 is kept.
            boolean renew = (this.accountId == -1) || (this.mailId != mailId);
            if (this.accountId != accountId || this.mailId != mailId) {
                this.currentlySelectedAttachmentId = Long.MIN_VALUE;
            }
            this.mailId = mailId;
            this.accountId = accountId;
            initAttachmentAdapter();
            restartLoader(renew);
        }
    }

    /**
     * Restarts loader 1234, dropping its old query, when renew is set or the loader was reset;
     * otherwise initLoader creates it if missing or keeps the existing one.
     */
    public void restartLoader(boolean renew) {

        Loader<Cursor> loader = getLoaderManager().getLoader(1234);
        if (loader != null && (renew || loader.isReset())) {
            getLoaderManager().restartLoader(1234, null, this);
        } else {
            // if there was no loader created yet, start it
            getLoaderManager().initLoader(1234, null, this);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(ACCOUNT_ID_KEY, accountId);
        outState.putLong(MAIL_ID_KEY, mailId);

        // With no adapter, no selection key is written. On restore it then reads as
        // Long.MIN_VALUE, meaning none.
        if (listAdapter != null) {
            outState.putLong(SELECTED_ATTACHMENT_ID_KEY, listAdapter.getCurrentlySelectedAttachmentId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events arrive only between onResume and onPause; as subscriptions are not sticky, events
        // posted while paused are not delivered later.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unlike action and toast events, error events are handled without checking which mail they
     * belong to.
     */
    public void onAttachmentErrorEvent(final AttachmentErrorEvent attachmentErrorEvent) {

        final Context context = MailApplication.app;
        switch (attachmentErrorEvent.getErrorEventCode()) {
            // Couldn't find an activity to view the selected attachment
            case AttachmentErrorEvent.OPEN_ATTACHMENT_ERROR:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                context,
                                context.getString(R.string.message_view_no_viewer,
                                        attachmentErrorEvent.getAttachment().contentType), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case AttachmentErrorEvent.DOWNLOAD_ATTACHMENT_ERROR:
                // Sets status 1 on the attachment object carried by the event before showing the
                // message.
                attachmentErrorEvent.getAttachment().status = 1;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                context,
                                context.getString(R.string.msgAttachmentsCouldNotBeLoaded), Toast.LENGTH_LONG).show();
                    }
                });
                break;

        }
    }


    /**
     * Runs on the main thread and dispatches by the event's runtime type; other AttachmentEvent
     * types are ignored.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(AttachmentEvent event){
        if (event instanceof AttachmentActionEvent) {
            onAttachmentActionEvent((AttachmentActionEvent)event);
        }else if (event instanceof AttachmentErrorEvent) {
            onAttachmentErrorEvent((AttachmentErrorEvent)event);
        }else if (event instanceof AttachmentTostEvent){
            onAttachmentToastEvent((AttachmentTostEvent) event);
        }
    }

    protected void onAttachmentToastEvent(final AttachmentTostEvent attachmentTostEvent) {

        // An event without an attachment is always shown; one with an attachment only when it
        // belongs to the current mail.
        if (attachmentTostEvent.getAttachment() != null && isNotRelevant(attachmentTostEvent.getAttachment().mailId)) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), attachmentTostEvent.getToast(), Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void onAttachmentActionEvent(AttachmentActionEvent event) {

        // ignore event if it is not relevant for us
        if(isNotRelevant(event.getAttachment().mailId)) {
            return;
        }

        // Actions 2, 3 and 5 need external storage write access; without it the event is held in
        // blockedAttachmentAction and replayed from onRequestPermissionsResult once granted.
        if (actionRequiresPermission(event.getAttachment().action) &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            blockedAttachmentAction = event;
            requestWriteStoragePermission();
        } else {
            // Actions 2 and 3 both save the attachment, 5 opens the file carried by the event, 6
            // offers the SmartDrive dialog, and unknown codes do nothing.
            switch (event.getAttachment().action) {
                case 1:
                    openAttachment(getActivity(), event.getAttachment());
                    break;
                case 2:
                    saveAttachment(getActivity(), event.getAttachment());
                    break;
                case 3:
                    saveAttachment(getActivity(), event.getAttachment());
                    break;
                case 5:
                    openAttachmentFile(getActivity(), event.getFile(), event.getAttachment());
                    break;
                case 6:
                    showFileSelectDialog(getActivity(), event.getSmartDriveRetrieverDelegate(), event.getAttachment());
                    break;
                default:
                    break;
            }
        }

    }

    private boolean actionRequiresPermission(int action) {
        switch (action) {
            case 2:
            case 3:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * When the system says a rationale should be shown, the request waits for the snackbar's OK
     * button; otherwise the system dialog is requested at once.
     */
    private void requestWriteStoragePermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionRequestSnackbar();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Only the first result is read, since one permission is asked for; an empty result
            // array matches neither branch and nothing is tracked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (getView() != null) {
                    // A denial that still allows asking gets the rationale snackbar again;
                    // otherwise only a hint to grant it in settings is shown.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showStoragePermissionRequestSnackbar();
                    } else {
                        Snackbar snackbar = ColoredSnackbar.make(getView(),
                                R.string.mailview_store_attachment_permission_not_granted_goto_settings, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }

                trackerHelper.callEnhancedTracker("mail_view", accountId, TrackerSection.PERMISSION_FILESYSTEM_MAILVIEW_DENIED);
            } else if (grantResults.length > 0) {
                if(blockedAttachmentAction != null) {
                    // Replaying through onAttachmentActionEvent checks relevance again, so a held
                    // action for a mail no longer shown is dropped.
                    onAttachmentActionEvent(blockedAttachmentAction);
                }

                trackerHelper.callEnhancedTracker("mail_view", accountId, TrackerSection.PERMISSION_FILESYSTEM_MAILVIEW_GRANTED);
            }
        }
    }

    /**
     * Without a view nothing is shown and no permission request follows.
     */
    protected void showStoragePermissionRequestSnackbar() {
        if (getView() != null) {
            Snackbar snackbar = ColoredSnackbar.make(getView(),
                    R.string.mailview_store_attachment_permission_rational, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_EXTERNAL_STORAGE);
                }
            });
            snackbar.show();
        }
    }


    /**
     * Each action uses a new UserActionPerformer that the fragment does not keep.
     */
    protected void openAttachment(Context context, AttachmentToView attachment) {
        new UserActionPerformer().openAttachment(context, attachment);
    }

    protected void saveAttachment(Context context, AttachmentToView attachment) {
        new UserActionPerformer().saveAttachment(context, attachment);
    }

    protected void openAttachmentFile(Context context, File file, AttachmentToView attachment) {
        // A null file is ignored without any message.
        if (file != null) {
            new UserActionPerformer().openFile(context, file, attachment);
        }
    }


    /**
     * Compares against the mail shown now, so events for a previously shown mail are dropped.
     */
    private boolean isNotRelevant(long mailId) {
        return this.mailId != mailId;
    }


    /**
     * Opens the SmartDrive insert dialog when the attachment has a temporaryURIfactoryURI;
     * TextUtils.isEmpty treats null and empty alike, and both lead to a logged warning and a short
     * toast instead.
     */
    public void showFileSelectDialog(Context context, SmartDriveRetrieverDelegate sdrd, AttachmentToView attachment) {

        if (!TextUtils.isEmpty(attachment.temporaryURIfactoryURI)) {

            final SmartDriveDialogFragment selectSDFileDialog = SmartDriveDialogFragment.newInsertInstance(sdrd, attachment.name, attachment.temporaryURIfactoryURI);
            selectSDFileDialog.show(getFragmentManager(), "FileInsertOrSelectFragment");
        } else {
            Timber.w("Cannot upload attachment to SD, because attachment.androidStoreData is null or empty: " + attachment.name);
            Toast.makeText(context, context.getString(R.string.tus_upload_error_cant_extract_temp_url), Toast.LENGTH_SHORT).show();
        }


    }

}
