/*
 * Shows one level of an account's folder tree at a time in a drag-sortable list: folderId names
 * the parent level, and the CursorLoader lists the rows whose parent_folder_id equals it. Entering
 * a folder, back or up each change folderId first and then restart the loader, so onCreateLoader
 * always builds its query from the current value. Before each of these moves, before popup
 * actions, before the create dialog and on pause, the adapter's positions are saved. Rename and
 * create are handed to FolderOperationTaskFragment dialogs. Folder pushing is set up from onStop
 * only when the activity is finishing.
 */
package com.meltarix.portal.k9ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;
import com.meltarix.portal.android.lib.popupmenu.PopupMenuItem;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.adapter.FolderManagementItemViewHolder;
import com.meltarix.portal.k9ui.adapter.FolderManagementListAdapter;
import com.meltarix.portal.k9ui.fragment.EditFolderNameFragment;
import com.meltarix.portal.k9ui.fragment.FolderOperationTaskFragment;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.AnalyticsTracker;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProvider;
import com.meltarix.portal.ui.database.MailProviderClient;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Activity that displays the folders of an account level by level.
 * Selecting a folder that allows subfolders shows its subfolders; back or up returns to the parent folder.
 */
public class FolderManagementActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String ACCOUNT_ID = "FolderManagementActivity.accountId";
    public static final String FOLDER_ID = "FolderManagementActivity.folderId";
    /**
     * INVALID_ID is the default for missing extras and is distinct from -1, which marks the root
     * level.
     */
    public static final long INVALID_ID = -1234L;

    /**
     * Fetched once when the class loads, so every instance uses the same loader id.
     */
    private static final int LOADER_ID = MailProvider.getUniqueLoaderId();

    /**
     * The level being shown. It is -1 at the root, is read by onCreateLoader, and is stored in the
     * instance state.
     */
    private long folderId;
    private long accountId;
    private FolderManagementListAdapter adapter;
    /**
     * Cached from AccountHelper in onCreate; it gates clicks on folders, the create header and
     * createSubFolderPossible.
     */
    private boolean subfoldersSupported;
    private AnalyticsTracker tracker;

    @Inject
    Tracker trackerHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before trackerHelper is used further down in onCreate.
        ComponentProvider.getApplicationComponent().inject(this);
        if (!MailApplication.isScreenshotsEnabled()) {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays when
            // screenshots are disabled.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.folder_management_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.folder_management_action);

        Intent intent = getIntent();
        accountId = intent.getLongExtra(ACCOUNT_ID, INVALID_ID);
        folderId = intent.getLongExtra(FOLDER_ID, INVALID_ID);
        if (savedInstanceState != null) {
            // The saved level takes priority over the intent extra, so recreating the activity
            // stays on the folder the user had opened.
            folderId = savedInstanceState.getLong(FOLDER_ID, folderId);
        }

        // If either extra is missing, the activity finishes and returns before the loader, adapter
        // or list are set up.
        if (accountId == INVALID_ID || folderId == INVALID_ID) {
            Timber.e("accountId is not defined");
            finish();
            return;
        }

        trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.FOLDERMANAGEMENT);

        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        subfoldersSupported = AccountHelper.subfoldersSupported(accountId);
        setupListView();
    }

    private void setupListView() {
        adapter = new FolderManagementListAdapter(this, null, true, accountId, subfoldersSupported) {
            @Override
            public void onItemSelected(PopupMenuItem item) {
                // Positions are saved before the base class carries out the chosen popup action.
                adapter.savePositions(null);
                super.onItemSelected(item);
            }
        };

        DragSortListView listView = (DragSortListView) findViewById(android.R.id.list);
        SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(listView);
        simpleFloatViewManager.setBackgroundColor(getResources().getColor(R.color.android_white));
        listView.setFloatViewManager(simpleFloatViewManager);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the account has no subfolder support, item clicks do nothing at all.
                if (subfoldersSupported) {
                    // The clicked view is the DragSortItemView wrapper; the row's holder is the
                    // tag of its first child.
                    FolderManagementItemViewHolder viewHolder = (FolderManagementItemViewHolder)
                            ((DragSortItemView) view).getChildAt(0).getTag();
                    final int folderType = viewHolder.folderType;
                    // Only inbox and default folders can be entered. folderId changes before the
                    // restart because onCreateLoader reads it.
                    if (createSubFolderPossible(folderType)) {
                        adapter.savePositions(null);
                        folderId = viewHolder.folderId;
                        getSupportLoaderManager().restartLoader(LOADER_ID, null, FolderManagementActivity.this);
                    } else {
                        Toast toast = Toast.makeText(FolderManagementActivity.this, R.string.folder_operations_not_allowed, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });
        // -1 is the root level of the folder tree
        if (subfoldersSupported || folderId == -1L) {
            boolean canCreateSubfolder = true;
            if (folderId != -1L) {
                Cursor folder = null;
                try {
                    folder = MailProviderClient.getFolder(folderId);
                    if (folder != null && folder.moveToFirst()) {
                        final int folderType = folder.getInt(folder.getColumnIndex("type"));
                        folder.close();
                        canCreateSubfolder = createSubFolderPossible(folderType);
                    }
                } finally {
                    Io.closeQuietly(folder);
                }
            }

            if (canCreateSubfolder) {
                //add a "create Folder" view head
                View view = LayoutInflater.from(this).inflate(R.layout.folder_management_list_header, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.savePositions(null);
                        if (!isFinishing()) {
                            // folderId is read when the header is clicked, so the new folder's
                            // parent is the level shown at that moment, not the one at creation.
                            final EditFolderNameFragment editFolderFragment = EditFolderNameFragment.newInstance(getString(R.string.createfolder_action),
                                    folderId, INVALID_ID);
                            editFolderFragment.show(getSupportFragmentManager(), EditFolderNameFragment.TAG);
                        }
                    }
                });
                listView.addHeaderView(view);
            }
        }

        listView.setAdapter(adapter);

        // Asks the service to refresh the account's folder list so that the loader can pick up
        // current rows.
        ServiceCommandFactory.listFolders(accountId, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(FOLDER_ID, folderId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = MailProvider.getFolderUri(this);
        String selection = "account_id=? AND parent_folder_id=?";
        // For example, accountId 7 and folderId -1 give the arguments "7" and "-1", which select
        // account 7's root folders ordered by sorting_path.
        String[] args = {Long.toString(accountId), Long.toString(folderId)};

        return new CursorLoader(this, uri, null, selection, args, "sorting_path");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads a cursor the loader is about to
        // release.
        adapter.swapCursor(null);
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the activity; at any other level it climbs one level instead.
        if (folderId == -1L) {
            super.onBackPressed();
        } else {
            gotoParentFolder();
        }
    }

    /**
     * Looks up the current folder's row and moves to its parent_folder_id. For example, folder 42
     * with parent 10 shows the children of 10, and a parent of -1 returns to the root, so the next
     * back exits. If the row is not found, folderId stays unchanged and nothing is reloaded.
     */
    private void gotoParentFolder() {
        adapter.savePositions(null);

        Cursor folder = null;
        try {
            folder = MailProviderClient.getFolder(folderId);
            if (folder != null && folder.moveToFirst()) {
                folderId = folder.getLong(folder.getColumnIndex("parent_folder_id"));
                getSupportLoaderManager().restartLoader(LOADER_ID, null, FolderManagementActivity.this);
            }
        } finally {
            Io.closeQuietly(folder);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Up works like back, except that at the root it calls finish directly.
        if (item.getItemId() == android.R.id.home) {
            if (folderId == -1L) {
                finish();
            } else {
                gotoParentFolder();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The folderId parameter shadows the field: it is the folder being renamed, not the level
     * being shown.
     */
    public void renameFolder(long folderId, String newName) {
        final FolderOperationTaskFragment fragment = FolderOperationTaskFragment.newRenameInstance(this,
                accountId, folderId, newName);
        fragment.show(getSupportFragmentManager(), FolderOperationTaskFragment.TAG);

    }

    public void createFolder(String newFolderName, long parentFolderId) {
        final FolderOperationTaskFragment fragment = FolderOperationTaskFragment.newCreateInstance(this,
                accountId, parentFolderId, newFolderName);
        fragment.show(getSupportFragmentManager(), FolderOperationTaskFragment.TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The popup is closed here so that it does not outlive the paused screen, and the folder
        // list is requested again after any edits.
        adapter.savePositions(null);
        adapter.closePopupMenu();
        ServiceCommandFactory.listFolders(accountId, true, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveSyncSettings();
    }

    private void saveSyncSettings() {
        // Only a finishing activity registers push folders, so rotation or moving to the
        // background does not trigger it.
        if (isFinishing()) {
            Timber.d("Finishing FolderManagementActivity -> start registering of push folders");
            ServiceCommandFactory.setupFolderPushing(accountId);
        }
    }

    /**
     * Requires subfolder support and either an inbox or a default folder type; any other type, or
     * no support, gives false.
     */
    private boolean createSubFolderPossible(int folderType) {
        return subfoldersSupported &&
                (folderType == FolderHelper.FOLDER_TYPE_INBOX || folderType == FolderHelper.FOLDER_TYPE_DEFAULT);
    }

    public AnalyticsTracker getAnalyticsTracker() {
        if(tracker == null) {
            MailApplication app = (MailApplication) getApplication();
            tracker = app.getAnalyticsTracker();
        }

        // The screen name is set on every call, not only when the tracker is first fetched.
        tracker.setScreenName("folder_management");

        return tracker;
    }

    private void trackScreen() {
        // Both calls return the same cached tracker, so a screen event is sent once per resume.
        getAnalyticsTracker().send(getAnalyticsTracker().createScreenEvent());
    }
}
