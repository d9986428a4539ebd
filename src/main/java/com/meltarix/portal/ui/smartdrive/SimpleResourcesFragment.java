/*
 * Lists the children of the folder the parent dialog currently shows, as rows that either open a
 * folder or pick a file. It keeps no path of its own: the current resource URI, ETag and
 * communicator all come from the parent, which must be a SmartDriveDialogFragment. Each load the
 * parent triggers through performLoad also asks the server to sync that folder when a network is
 * available. Rows are built as FileSelectInsertHolder instances through a SelectableAdapter. Their
 * clicks come back here and are passed to the parent as either openContainer or fileSelected.
 */
package com.meltarix.portal.ui.smartdrive;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.recyclerviewadapter.CursorRecyclerViewAdapter;
import com.meltarix.portal.android.lib.smartdrive.adapter.PowerMultiSelector;
import com.meltarix.portal.android.lib.smartdrive.adapter.SelectableAdapter;
import com.meltarix.portal.android.lib.smartdrive.adapter.SelectableViewHolder;
import com.meltarix.portal.android.lib.smartdrive.adapter.ViewHolderCreator;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.RestFSClient;
import com.meltarix.portal.android.lib.smartdrive.business.SlimRestFSClientImpl;
import com.meltarix.portal.android.lib.smartdrive.fragment.AbstractResourceContainerFragment;
import com.meltarix.portal.android.lib.smartdrive.fragment.FragmentLoaderManager;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.util.NetworkUtils;

import timber.log.Timber;

public class SimpleResourcesFragment extends AbstractResourceContainerFragment implements SelectableViewHolder.OnItemClickListener {

    public static final String TAG = "SimpleResourcesFragment";
    /**
     * Created lazily by getClient, then shut down and cleared in onDetach, so a reattached
     * fragment builds a new one.
     */
    private SlimRestFSClientImpl mClient;
    private SelectableAdapter mAdapter;

    @Bind(R.id.empty_header_entry)
    protected View emptyHeaderEntry;

    @Bind(R.id.txtEmpty)
    protected TextView mEmptyTxtView;

    @Bind(android.R.id.empty)
    protected View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_container, container, false);
        ButterKnife.bind(this, v);
        setHasOptionsMenu(false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is set up before the superclass view setup runs, so getCursorAdapter already
        // returns it at that point.
        initList();
        super.onViewCreated(view, savedInstanceState);
        // The parent's refresh calls back into performLoad for the folder on top of its path;
        // onResume asks for this again.
        getParent().refresh();
    }

    public void initList() {
        emptyHeaderEntry.setVisibility(View.GONE);

        mAdapter = new SelectableAdapter(getActivity(), getHolderCreator());
        getRecyclerView().setAdapter(mAdapter);
    }

    protected ViewHolderCreator<?> getHolderCreator() {
        return new ViewHolderCreator<SelectableViewHolder>() {
            @Override
            protected SelectableViewHolder createHolder(View view, PowerMultiSelector multiSelector) {
                // The select-files flag is read from the parent each time a holder is created, so
                // it follows the dialog's mode.
                return new FileSelectInsertHolder(view, multiSelector, SimpleResourcesFragment.this, getParent().allowSelectFiles());
            }

            @Override
            protected int getLayoutId() {
                return R.layout.row_file;
            }
        };
    }

    private SmartDriveDialogFragment getParent() {
        // The cast throws ClassCastException if this fragment is hosted by any other kind of
        // parent.
        return (SmartDriveDialogFragment) getParentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        getParent().refresh();
    }

    @Override
    protected String getCurrentResourceUri() {
        return getParent().getCurrentResourceUri();
    }

    @Override
    protected int getPrimaryLoaderId() {
        return 0;
    }

    @Override
    public RestFSClient getClient() {
        if (mClient == null) {
            mClient = new SlimRestFSClientImpl(getParent().getSmartDriveCommunicator());
        }

        return mClient;
    }

    protected void triggerRefresh() {
        if (NetworkUtils.hasActiveNetworkConnection(getActivity())) {
            try {
                getClient().requestContainerSync(getParent().getCurrentResourceUri(), getParent().getCurrentETAG());
            } catch (SmartDriveException e) {
                Timber.e(e, e.getMessage());
            }
            // Down-sync is flagged as requested even when the sync request threw, because the
            // exception is only logged.
            setRequestDownSync(true);
        } else {
            // Offline, the empty state is shown only when the adapter has no rows, so cached rows
            // stay visible.
            if (getCursorAdapter().isEmpty()) {
                setContentState(FragmentLoaderManager.ContentState.EMPTY);
            }
            setRequestDownSync(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mClient != null) {
            // Shutting down here pairs with the lazy creation in getClient.
            mClient.shutdown();
            mClient = null;
        }
    }

    @Override
    protected TextView getEmptyTextView() {
        return mEmptyTxtView;
    }

    @Override
    protected View getEmptyView() {
        return mEmptyView;
    }

    @Override
    protected CursorRecyclerViewAdapter getCursorAdapter() {
        return mAdapter;
    }

    @Override
    public void performLoad(String resourceDisplayName, boolean doHardReload) {
        super.performLoad(resourceDisplayName, doHardReload);
        triggerRefresh();
    }

    @Override
    public void onItemClicked(int position) {
        final Cursor cursor = getCursorAdapter().getItem(position);
        final ResourceType type = ResourceType.fromCursor(cursor);

        final String selectedResourceKey = cursor.getString(cursor.getColumnIndex("resourceURI"));
        final String selectedResourceName = cursor.getString(cursor.getColumnIndex("name"));
        final String etag = cursor.getString(cursor.getColumnIndex("metaETag"));
        // Plain and alias containers are navigated into; every other type, files included, is
        // reported to the parent as a selection along with its size.
        boolean isContainer = (ResourceType.CONTAINER == type || ResourceType.ALIASCONTAINER == type);
        if (isContainer) {
            getParent().openContainer(selectedResourceKey, selectedResourceName, etag);
        } else {
            long size = cursor.getLong(cursor.getColumnIndex("size"));
            getParent().fileSelected(selectedResourceKey, selectedResourceName, size);
        }
    }

}
