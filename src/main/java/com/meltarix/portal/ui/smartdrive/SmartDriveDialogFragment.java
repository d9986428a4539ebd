/*
 * Shows a non-cancelable dialog for browsing a drive folder tree. In select mode the user picks a
 * file; in insert mode the user chooses a folder to save a named item into. The choice is reported
 * to the hosting activity through FileSelectActivityInterface. Navigation state is a stack of
 * breadcrumb segments whose top is the folder on screen, and the child SimpleResourcesFragment
 * reads the current URI and ETag from it and reloads its listing whenever refresh runs. The drive
 * connection is initialised on a background thread after the activity is created; only then is the
 * list fragment added and the path seeded, either from saved state or with the root segment.
 */
package com.meltarix.portal.ui.smartdrive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.BreadcrumbSegment;
import com.meltarix.portal.android.lib.smartdrive.event.OperationFinishedEvent;
import com.meltarix.portal.android.lib.smartdrive.fragment.NameDialogFragment;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractRestFSOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.ListOperation;
import com.meltarix.portal.android.lib.smartdrive.utils.NameDialogCallback;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.android.lib.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartDriveDialogFragment extends AbstractDialogFragment
        implements DialogInterface.OnKeyListener, View.OnClickListener, NameDialogCallback {

    public static final String TAG = "FileInsertOrSelectFragment";


    public static final int MODE_SELECT = 0;
    public static final int MODE_INSERT = 1;
    private static final String MODE = "mode";
    private static final String KEY_PATH = "path";
    private static final String NAME = "name";
    private static final String TEMP_URI = "tempUri";

    private static final String SMART_DRIVE_DELEGATE = "smarDrive";
    private SmartDriveRetriever mDelegate;

    /**
     * The head is the current folder and the last element is the root. Push and pop work at the
     * head, so peek gives the folder being shown whenever the path is non-empty.
     */
    private final Deque<BreadcrumbSegment> mPath = new LinkedList<>();

    private String title;

    private ImageView btnCreateFolder;

    private ImageView btnFolderUp;

    private TextView currentPath;

    private int mode;

    private SimpleResourcesFragment mListFragment;

    private FileSelectActivityInterface activity;

    private ProgressBar loadFolderProgress;

    private Button abortButton;

    private Button reloadButton;

    private Button insertButton;

    /**
     * Set after background initialisation finishes, whether or not the list fragment was loaded at
     * that moment, so onResume can add it later.
     */
    private boolean isSmartDriveInitialized;

    public interface SmartDriveRetriever extends Parcelable {

        @Nullable
        SmartDriveCommunicator initSmartDrive(Context context);

        SmartDriveCommunicator getSmartDriveCommunicator(Context context);
    }

    public static SmartDriveDialogFragment newSelectInstance(SmartDriveRetriever delegate) {
        SmartDriveDialogFragment frag = new SmartDriveDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putInt(MODE, MODE_SELECT);
        bundle.putParcelable(SMART_DRIVE_DELEGATE, delegate);
        frag.setArguments(bundle);
        // Not cancelable, so the back key does not close the dialog by itself and is handled in
        // onKey instead.
        frag.setCancelable(false);

        return frag;
    }

    public static SmartDriveDialogFragment newInsertInstance(
            SmartDriveRetriever delegate, String name, String tempUri) {
        SmartDriveDialogFragment frag = new SmartDriveDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString(NAME, name);
        // The insert button uses these two values: the name for the conflict check, and both of
        // them in the containerSelected callback.
        bundle.putString(TEMP_URI, tempUri);
        bundle.putInt(MODE, MODE_INSERT);
        bundle.putParcelable(SMART_DRIVE_DELEGATE, delegate);
        frag.setArguments(bundle);
        frag.setCancelable(false);

        return frag;
    }

    public void fileSelected(String resourceKey, String name, long size) {
        activity.fileSelected(resourceKey, name, size);
        dismiss();
    }

    public void openContainer(String containerUri, String containerName, String etag) {
        mPath.push(BreadcrumbSegment.create(containerUri, containerName, etag));

        refresh();
    }

    public boolean isRoot() {
        // The root is the last segment, so exactly one remaining segment means the root is on
        // screen.
        return mPath.size() == 1;
    }

    public boolean goLevelUp() {
        boolean rv = false;

        // The empty check covers the time before the path is seeded. Returning false lets onKey
        // dismiss the dialog instead.
        if (!isRoot() && !mPath.isEmpty()) {
            mPath.pop();
            refresh();
            rv = true;
        }

        return rv;
    }

    public void refresh() {
        if (mListFragment != null) {
            // Requires a seeded path, because the name of the top segment is read.
            mListFragment.performLoad(mPath.peek().name, true);
            // At the root the text is just a slash; deeper down it joins each segment's string
            // form in deque order, current folder first.
            String s = (mPath.size() == 1) ? "/" : TextUtils.join("/", mPath);
            currentPath.setText(s);
        }
    }

    /**
     * Get the ID of the current resource that is displayed and should be used to retrieve items of the resource.
     *
     * @return ID resource to load children for
     */
    public String getCurrentResourceUri() {
        return mPath.peek().resource;
    }

    public String getCurrentETAG() {
        return mPath.peek().eTag;
    }

    public boolean allowSelectFiles() {
        // Insert mode disables file entries in the list, leaving only writable browsable folders
        // enabled.
        return mode == MODE_SELECT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the factory methods' arguments, so the fragment must be created
        // through one of them.
        mDelegate = getArguments().getParcelable(SMART_DRIVE_DELEGATE);
        mode = getArguments().getInt(MODE);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Android_Material_Dialog_Title);
    }

    /**
     * Called on the posting thread. Only successful list operations matter, and only the first
     * crumb with a matching resource takes the ETag the server answered with.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.POSTING)
    public void onEvent(OperationFinishedEvent opFinished) {
        if (opFinished.wasSuccessful()) {
            final AbstractRestFSOperation op = opFinished.getOperation();
            if (op instanceof ListOperation) {
                final String resourceKey = op.getResourceKey();
                for (BreadcrumbSegment crumb : mPath) {
                    if (crumb.resource.equals(resourceKey)) {
                        // Storing the ETag on the crumb means a later sync of that folder, once it
                        // is on top, sends the new value through getCurrentETAG.
                        crumb.eTag = op.getHeaderETag();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration lasts from attach to detach, so list results that arrive while the dialog
        // is attached update the path.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parentView = inflater.inflate(R.layout.resource_dialog, container, true);

        loadFolderProgress = (ProgressBar) parentView.findViewById(R.id.loadFolderProgress);
        reloadButton = (Button) parentView.findViewById(R.id.buttonRetry);
        abortButton = (Button) parentView.findViewById(R.id.abortButton);
        insertButton = (Button) parentView.findViewById(R.id.insertButton);
        btnCreateFolder = (ImageView) parentView.findViewById(R.id.btnCreateFolder);
        btnFolderUp = (ImageView) parentView.findViewById(R.id.btnFolderUp);
        currentPath = (TextView) parentView.findViewById(R.id.currentPathTextView);

        return parentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setOnClickListener();

        setDialogTitle();

        // Creating folders is offered only in insert mode.
        if (mode == MODE_INSERT) {
            insertButton.setVisibility(View.VISIBLE);
            insertButton.setText(R.string.txtSaveHere);
        } else {
            insertButton.setVisibility(View.GONE);
            btnCreateFolder.setVisibility(View.GONE);
        }

        loadFolderProgress.getIndeterminateDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);

        // Only allow if implementing the select file interface
        if (getActivity() instanceof FileSelectActivityInterface) {
            activity = (FileSelectActivityInterface) getActivity();
        } else {
            throw new IllegalArgumentException(getActivity().getClass().getSimpleName() + " must implement FileSelectActivityInterface");
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Initialisation runs off the main thread, and its result is ignored here.
                mDelegate.initSmartDrive(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // savedInstanceState is the bundle captured from onActivityCreated, so a saved
                // path survives the delay. The flag is set even when the dialog was no longer
                // added, so onResume can add the list later.
                if (isAdded()) {
                    loadSimpleResourcesFragment(savedInstanceState);
                }
                isSmartDriveInitialized = true;
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // do we need to recreate the fragment?
        if (isSmartDriveInitialized && mListFragment == null) {
            loadSimpleResourcesFragment(null);
        }
    }

    private void loadSimpleResourcesFragment(Bundle savedInstanceState) {
        mListFragment = new SimpleResourcesFragment();
        // The commit runs later on the main thread, so the path below is filled before the new
        // list fragment's view is created and asks for a refresh.
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.list_frag, mListFragment, SimpleResourcesFragment.TAG)
            .commit();

        mPath.clear();
        // coming from a restart (rotate or app-kill), we will restore the saved path...
        if (savedInstanceState != null) {
            // Segments were saved head first and addAll appends them in that order, so the
            // restored deque matches the saved one.
            mPath.addAll(savedInstanceState.<BreadcrumbSegment>getParcelableArrayList(KEY_PATH));
        } else {
            // With no communicator the path stays empty, and getSmartDriveCommunicator dismisses
            // the dialog.
            final SmartDriveCommunicator communicator = getSmartDriveCommunicator();
            if (communicator != null) {
                // ... but, if first start, push the root segment
                mPath.push(BreadcrumbSegment.create(
                        SmartDriveCommunicator.getAliases().getRoot(),
                        ""));
            }
        }
    }

    private void setOnClickListener() {
        reloadButton.setOnClickListener(this);
        insertButton.setOnClickListener(this);
        abortButton.setOnClickListener(this);
        btnCreateFolder.setOnClickListener(this);
        btnFolderUp.setOnClickListener(this);
        getDialog().setOnKeyListener(this);
    }

    private void setDialogTitle() {
        if (mode == MODE_INSERT) {
            title = getString(R.string.txtInsertHere);
        } else if (mode == MODE_SELECT) {
            title = getString(R.string.txtSelectFile);
        }
        // Any mode other than the two constants leaves the title null.
        getDialog().setTitle(title);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Dropping the dismiss listener keeps the view teardown of a retained instance from
            // running the fragment's dismiss handling.
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.insertButton) {
            String name = getArguments().getString(NAME);
            String container = mPath.peek().resource;
            SmartDriveCommunicator communicator = getSmartDriveCommunicator();
            if (communicator != null && ResourceHelper.isTempResource(container)) {
                // a folder opened while being created: the server made it meanwhile, so it is saved into under its key
                Iterator<BreadcrumbSegment> path = mPath.iterator();
                // The first segment is the open folder, and its normalised name is looked up among
                // the existing items of the second segment, its parent. The value found for that
                // name replaces the temporary key as the target; with no entry the temporary key
                // stays.
                String folder = ResourceHelper.normalizeFileName(path.next().name);
                String created = ResourceHelper.getConflictedItems(getActivity().getContentResolver(), path.next().resource,
                    Collections.singleton(folder), communicator.getInternalUserId()).get(folder);
                container = created != null ? created : container;
            }
            // A name already present in the target folder keeps the dialog open. Otherwise the
            // host receives the folder, the name and the temporary URI.
            if (communicator != null
                && ResourceHelper.hasNameConflicts(getActivity().getContentResolver(), container, name, communicator.getInternalUserId())) {
                Toast.makeText(getActivity(), R.string.error_name_conflict, Toast.LENGTH_SHORT).show();
            } else {
                activity.containerSelected(container, name, getArguments().getString(TEMP_URI));
                dismiss();
            }
        } else if (v.getId() == R.id.abortButton) {
            dismiss();
        } else if (v.getId() == R.id.btnCreateFolder) {

            DialogFragment newFragment = NameDialogFragment.newCreateFolderInstance(
                getActivity(), getCurrentResourceUri());
            newFragment.show(getChildFragmentManager(), "dialog");

        } else if (v.getId() == R.id.btnFolderUp) {
            goLevelUp();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean rv = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_UP) {
            if (!goLevelUp()) {
                dismiss();
            }
            rv = true;
        }
        return rv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved head first, the same order in which loadSimpleResourcesFragment restores it.
        outState.putParcelableArrayList(KEY_PATH, new ArrayList<Parcelable>(mPath));
    }

    public SmartDriveCommunicator getSmartDriveCommunicator() {
        SmartDriveCommunicator communicator = mDelegate.getSmartDriveCommunicator(getActivity());
        if (communicator == null) {
            Toast.makeText(getActivity(), R.string.alert_error_login_generic, Toast.LENGTH_SHORT).show();
            // dismissAllowingStateLoss lets this run even after state was saved; callers must
            // handle the null result themselves.
            dismissAllowingStateLoss();
            communicator = null;
        }

        return communicator;
    }

    @Override
    public void onNameIsNull() {
        Toast.makeText(getActivity(),
                getString(R.string.txtPleaseEnterName), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNameNotValid() {
        Toast.makeText(getActivity(),
                getString(R.string.txtNameNotValid), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRename(String resourceId, String theName) {

    }

    @Override
    public boolean onCreateFolder(String theName) {
        // Returns true only when a create request was sent. A missing communicator, a name already
        // used in the current folder, no network or no list fragment all give false, and the name
        // conflict also shows a failure toast.
        boolean rv = false;

        final SmartDriveCommunicator communicator = getSmartDriveCommunicator();
        if (communicator == null) {
            return rv;
        }
        if (ResourceHelper.hasNameConflicts(getActivity().getContentResolver(), getCurrentResourceUri(), theName, communicator.getInternalUserId())) {
            Toast.makeText(
                getActivity(),
                R.string.txtFailedToCreateFolder,
                Toast.LENGTH_LONG).show();
        } else if (NetworkUtils.hasActiveNetworkConnection(getActivity()) && mListFragment != null) {
            // The request goes through the list fragment's client, which that fragment creates on
            // first use.
            mListFragment.getClient().requestCreateContainer(getCurrentResourceUri(), theName);
            rv = true;
        }

        return rv;
    }

    public interface FileSelectActivityInterface {
        /**
         * Reached from the save button, which is visible in insert mode. tempUri is the value
         * passed to newInsertInstance.
         */
        void containerSelected(String containerUri, String fileBaseName, @Nullable String tempUri);
        /**
         * Reached when a non-container row is clicked; the dialog dismisses itself right
         * afterwards.
         */
        void fileSelected(String resourceKey, String name, long size);
    }
}
