/*
 * Shows a dialog listing the folders of one account that a message can be moved into, and reports
 * the tapped folder's id to the hosting fragment or activity. newInstance stores the account and
 * current folder ids as arguments. onCreate reads them back and checks that a parent fragment or
 * the activity implements OnFolderChosenInterface. onCreateView builds the list and starts a
 * cursor loader on the activity's loader manager. The query leaves out the current folder and the
 * sent, outbox and drafts folders; finished cursors go to FolderListAdapterMoveTo, and the loader
 * is destroyed again in onDestroyView.
 */
package com.meltarix.portal.ui.dialog;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melletix.k9.R;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.ui.database.MailProvider;

public class ChooseFolderDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String TAG = "ChooseFolderDialogFragment";
    /**
     * Obtained once per class load and used for both restartLoader and destroyLoader on the
     * activity's loader manager, so both calls address the same loader.
     */
    private static final int LOADER_ID = MailProvider.getUniqueLoaderId();
    private static final String ACCOUNT_ID = "accountId";
    private static final String FOLDER_ID = "folderId";
    private FolderListAdapterMoveTo adapter;
    protected long accountId;
    private long currentFolderId;

    public interface OnFolderChosenInterface {
        void onFolderChosen(long folderId);
    }

    public static ChooseFolderDialogFragment newInstance(long accountId, long currentFolderId) {
        ChooseFolderDialogFragment frag = new ChooseFolderDialogFragment();
        Bundle data = new Bundle();
        data.putLong(ACCOUNT_ID, accountId);
        data.putLong(FOLDER_ID, currentFolderId);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failing here, at creation, lets onItemClick cast without further checks: it prefers the
        // parent fragment and falls back to the activity, and one of the two is guaranteed to
        // implement the interface.
        if (!(getParentFragment() instanceof OnFolderChosenInterface)
                && !(getActivity() instanceof OnFolderChosenInterface)) {
            throw new IllegalStateException(
                "Calling fragment or activity must implement OnFolderChosenInterface");
        }
        // Both keys are only set by newInstance; a fragment given arguments without them would
        // read 0 for each, since getLong defaults to 0 for absent keys.
        accountId = getArguments().getLong(ACCOUNT_ID);
        currentFolderId = getArguments().getLong(FOLDER_ID);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_folder, container, false);
        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setLongClickable(true);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(true);
        listView.setSaveEnabled(true);
        View emptyLayout = view.findViewById(R.id.emptyLayout);
        listView.setEmptyView(emptyLayout);
        adapter = new FolderListAdapterMoveTo(getActivity());
        // restartLoader discards any earlier cursor for this id, so the query runs again with the
        // current accountId and currentFolderId each time the view is built.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        listView.setAdapter(adapter);
        getDialog().setTitle(R.string.choose_folder_title);
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // The id passed on is the row id the CursorAdapter takes from the _id column, that is the
        // chosen folder's database id.
        if (getParentFragment() instanceof OnFolderChosenInterface) {
            ((OnFolderChosenInterface)getParentFragment()).onFolderChosen(id);
        } else {
            ((OnFolderChosenInterface)getActivity()).onFolderChosen(id);
        }
        dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
        Uri uri = MailProvider.getFolderUri(getActivity());
        // Each ? is bound in order to params: for accountId 3 and currentFolderId 12, the query
        // keeps the folders of account 3 other than folder 12, minus those of the three excluded
        // types.
        String where = "account_id=? AND _id!=? AND type NOT IN (?,?,?)";
        String[] params = {
                String.valueOf(accountId),
                String.valueOf(currentFolderId),
                String.valueOf(FolderHelper.FOLDER_TYPE_SENT),
                String.valueOf(FolderHelper.FOLDER_TYPE_OUTBOX),
                String.valueOf(FolderHelper.FOLDER_TYPE_DRAFTS)
        };
        // _id is required by CursorAdapter; name, depth and type are the columns
        // FolderListAdapterMoveTo reads by name when binding a row.
        String[] projection = {
                "_id",
                "account_id",
                "type",
                "name",
                "depth",
                "sorting_path"
        };
        String orderBy = "sorting_path";
        return new CursorLoader(getActivity(), uri, projection, where, params, orderBy);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        // isAdded skips callbacks that arrive after the fragment has left its activity;
        // changeCursor(null) closes the old cursor so the adapter stops reading from it.
        if (isAdded()) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        // changeCursor also closes the previous cursor, so each reload leaves only one open cursor
        // held by the adapter.
        if (isAdded()) {
            adapter.changeCursor(cursor);
        }
    }
}
