package com.meltarix.portal.k9ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.ui.appwidget.AppWidgetProvider;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

/**
 * Performs the create, rename or delete of a folder
 * <p/>
 * During these events a progress is shown
 */
public class FolderOperationTaskFragment extends AbstractDialogFragment {
    /**
     * Operation code create folder
     */
    public static final int CREATE_FOLDER = 1;
    /**
     * Operation code rename folder
     */
    public static final int RENAME_FOLDER = 2;
    /**
     * Operation code delete folder
     */
    public static final int DELETE_FOLDER = 4;
    /**
     * The TAG
     */
    public static final String TAG = "FolderOperationTaskFragment";
    private static final String EXTRA_OPERATION = "operation";
    private static final String EXTRA_ACCOUNT_ID = "accountId";
    private static final String EXTRA_PROGRESS_TEXT = "progressText";
    private static final String EXTRA_FOLDER_NAME_NEW = "folderNameNew";
    private static final String EXTRA_FOLDER_ID = "folderId";
    private static final String EXTRA_PROGRESS_TITLE = "progressTitle";
    private static final String EXTRA_SUBFOLDERS_SUPPORTED = "subfoldersSupported";
    @Inject
    protected CommandFactory commandFactory;
    /**
     * These are set in onCreate and read in onCreateView, which runs later. They stay null when
     * the fragment is dismissed for lack of a connection.
     */
    private String progressTitle;
    private String progressText;

    /**
     * Start asynchronous task to rename a folder
     *
     * @param context       which context is used
     * @param accountId     the account Id
     * @param oldFolderId   the id of the folder to rename
     * @param newFolderName the new folder name
     * @return FolderOperationTask
     */
    public static FolderOperationTaskFragment newRenameInstance(Context context, long accountId, long oldFolderId, String newFolderName) {
        FolderOperationTaskFragment folderTask = new FolderOperationTaskFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_OPERATION, RENAME_FOLDER);
        bundle.putString(EXTRA_FOLDER_NAME_NEW, newFolderName);
        bundle.putLong(EXTRA_FOLDER_ID, oldFolderId);
        bundle.putLong(EXTRA_ACCOUNT_ID, accountId);
        bundle.putString(EXTRA_PROGRESS_TITLE, context.getString(R.string.folder_operation_renaming_folder));
        bundle.putString(EXTRA_PROGRESS_TEXT, context.getString(R.string.folder_operation_please_wait));

        folderTask.setArguments(bundle);
        // A retained fragment keeps this instance and its subscriber when the activity is
        // recreated, and onCreate is not called again, so the command starts only once.
        folderTask.setRetainInstance(true);

        return folderTask;
    }

    /**
     * Start asynchronous task to create a new folder
     *
     * @param context              which context is used
     * @param accountId            the account Id
     * @param parentFolderId       the parent folder Id
     * @param newFolderName        the new folder name
     * @return FolderOperationTask
     */
    public static FolderOperationTaskFragment newCreateInstance(Context context, long accountId, long parentFolderId, String newFolderName) {
        FolderOperationTaskFragment folderTask = new FolderOperationTaskFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_OPERATION, CREATE_FOLDER);
        bundle.putLong(EXTRA_FOLDER_ID, parentFolderId);
        bundle.putLong(EXTRA_ACCOUNT_ID, accountId);
        bundle.putString(EXTRA_FOLDER_NAME_NEW, newFolderName);
        bundle.putString(EXTRA_PROGRESS_TITLE, context.getString(R.string.folder_operation_create_folder));
        bundle.putString(EXTRA_PROGRESS_TEXT, context.getString(R.string.folder_operation_please_wait));

        folderTask.setArguments(bundle);
        folderTask.setRetainInstance(true);

        return folderTask;
    }

    /**
     * Start asynchronous task to delete a folder
     *
     * @param context             which context is used
     * @param accountId           the account Id
     * @param folderId            the id of the folder to delete
     * @param subfoldersSupported if sub-folders are supported
     * @return FolderOperationTask
     */
    public static FolderOperationTaskFragment newDeleteInstance(Context context, long accountId, long folderId, boolean subfoldersSupported) {
        FolderOperationTaskFragment folderTask = new FolderOperationTaskFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_OPERATION, DELETE_FOLDER);
        bundle.putLong(EXTRA_FOLDER_ID, folderId);
        bundle.putLong(EXTRA_ACCOUNT_ID, accountId);
        bundle.putString(EXTRA_PROGRESS_TITLE, context.getString(R.string.deletefolder_action));
        bundle.putString(EXTRA_PROGRESS_TEXT, context.getString(R.string.folder_operation_please_wait));
        bundle.putBoolean(EXTRA_SUBFOLDERS_SUPPORTED, subfoldersSupported);

        folderTask.setArguments(bundle);
        folderTask.setRetainInstance(true);

        return folderTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the newXxxInstance factories set arguments. A fragment built any other way fails
        // here, before injection or any command starts.
        if (getArguments() == null) {
            throw new RuntimeException("Correct arguments needed!!");
        }
        // Injection must come before the switch, which uses commandFactory.
        ComponentProvider.getApplicationComponent().inject(this);

        // With no connection, no command is started. The dialog is dismissed right away with only
        // a toast. getActivity() is used here, so the fragment must already be attached.
        if (!NetworkUtils.hasActiveNetworkConnection(getActivity())) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.toast_no_connection), Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
        } else {

            // A missing operation reads as 0, which matches no case.
            int operation = getArguments().getInt(EXTRA_OPERATION);
            long accountId = getArguments().getLong(EXTRA_ACCOUNT_ID);

            //Set the progress bar title and text for the operation
            progressTitle = getArguments().getString(EXTRA_PROGRESS_TITLE);
            progressText = getArguments().getString(EXTRA_PROGRESS_TEXT);

            switch (operation) {
                case CREATE_FOLDER:
                    String newFolderName = getArguments().getString(EXTRA_FOLDER_NAME_NEW);
                    long parentFolderId = getArguments().getLong(EXTRA_FOLDER_ID);

                    // Without a name, no command runs and the dialog closes at once.
                    if (newFolderName != null) {
                        Observable createFolderCommand = commandFactory.createAddFolderCommand(accountId, parentFolderId, newFolderName);
                        createFolderCommand.subscribe(new FolderActionSubscriber(R.string.created_folder, R.string.cannot_create_folder));
                    } else {
                        dismiss();
                    }
                    break;
                case RENAME_FOLDER:
                    // Falls back to -1 if the id is absent, though the rename factory always
                    // stores it.
                    long folderId = getArguments().getLong(EXTRA_FOLDER_ID, -1);
                    newFolderName = getArguments().getString(EXTRA_FOLDER_NAME_NEW);

                    if (newFolderName != null) {
                        Observable renameFolderCommand = commandFactory.createRenameFolderCommand(accountId, folderId, newFolderName);
                        renameFolderCommand.subscribe(new FolderActionSubscriber(R.string.renamefolder_action_success, R.string.renamefolder_action_failed));
                    } else {
                        dismiss();
                    }
                    // The widget refresh is sent as soon as the command is subscribed, before it
                    // reports success or failure.
                    MailApplication.app.sendBroadcast(AppWidgetProvider.getCompleteRefreshBroadcastIntent(getContext()));
                    break;
                case DELETE_FOLDER:
                    long deleteFolderId = getArguments().getLong(EXTRA_FOLDER_ID, -1);
                    Observable deleteFolderCommand = commandFactory.createDeleteFolderCommand(accountId, deleteFolderId);
                    deleteFolderCommand.subscribe(new FolderActionSubscriber(R.string.deletefolder_action_success, R.string.deletefolder_action_failed));
                    MailApplication.app.sendBroadcast(AppWidgetProvider.getCompleteRefreshBroadcastIntent(getContext()));
                    break;
                default:
            }


        }
        // The parent onCreate runs only after the operation was started or the dialog dismissed.
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the given string resource as a short toast.
     */
    private void showToast(int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * State loss is allowed because the command may report after the activity saved its state,
     * where a plain dismiss would throw.
     */
    private void finishTaskFragment() {
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progressbar_with_text_right, container);
        getDialog().setTitle(progressTitle);
        TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        txtMessage.setText(progressText);
        // Tapping outside must not close the progress while the command is still running.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    /**
     * The Boolean from onNext is ignored. Only completion or error picks the toast, and either way
     * the dialog closes. Once the fragment has left its activity (the progress closed by back, or
     * the activity finished), the command still runs to its end but nothing is shown.
     */
    private class FolderActionSubscriber extends Subscriber<Boolean> {
        private int successStringId;
        private int failedStringId;

        public FolderActionSubscriber(int successStringId, int failedStringId) {
            this.successStringId = successStringId;
            this.failedStringId = failedStringId;
        }

        @Override
        public void onCompleted() {
            if (isAdded()) {
                showToast(successStringId);
                finishTaskFragment();
            }
        }

        @Override
        public void onError(Throwable e) {
            if (isAdded()) {
                showToast(failedStringId);
                finishTaskFragment();
            }
        }

        @Override
        public void onNext(Boolean aBoolean) {
        }
    }
}
