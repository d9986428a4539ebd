/*
 * Lists the folders of the account chosen in the hosting activity and reports a tapped folder back
 * to it. The host must implement AppConfigActivityInterface, which supplies the account id for the
 * loader query, and OnFolderSelectedListener, which receives the chosen folder id. The folder
 * cursor comes from a CursorLoader and is swapped into the adapter, which calls back into this
 * fragment on clicks.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.ui.appwidget.config.adapter.AppWidgetFolderListAdapter;
import com.meltarix.portal.ui.database.MailProvider;

public class AppWidgetFolderConfigFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AppWidgetFolderListAdapter.OnFolderButtonClickListener {

    public static final String TAG = AppWidgetFolderConfigFragment.class.getName();

    private static final int LOADER_ID = MailProvider.getUniqueLoaderId();

    private AppConfigActivityInterface appConfigActivityInterface;

    private OnFolderSelectedListener onFolderSelectedListener;

    private AppWidgetFolderListAdapter adapter;

    @Bind(R.id.folder_list)
    ListView listView;

    public static AppWidgetFolderConfigFragment newInstance() {
        return new AppWidgetFolderConfigFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment itself is the adapter's click listener; see onFolderButtonClicked.
        adapter = new AppWidgetFolderListAdapter(getActivity(), this);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_widget_config_folder_fragment, container, false);
        ButterKnife.bind(this, view);
        initAccountsListView();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onFolderSelectedListener = (OnFolderSelectedListener) context;
        // Both casts throw ClassCastException if the host lacks either interface; onAttach runs
        // before onCreate, so the loader query below can read the account id.
        appConfigActivityInterface = (AppConfigActivityInterface) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    private void initAccountsListView() {
        listView.setAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle loaderArgs) {
        Uri uri = MailProvider.getFolderUri(getActivity());
        // Keeps only the selected account's rows, sorted by sorting_path; an account id of 3, for
        // example, becomes the argument "3".
        String selection = "account_id=?";
        String[] selectionArgs = new String[]{ Long.toString(appConfigActivityInterface.getSelectedAccountId()) };
        return new CursorLoader(getActivity(), uri, null, selection, selectionArgs, "sorting_path");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor replaces the folders shown; an empty result just shows an empty list.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader releases it.
        adapter.swapCursor(null);
    }

    @Override
    public void onFolderButtonClicked(long folderId) {
        onFolderSelectedListener.onFolderSelected(folderId);
    }

    /**
     * Lets the fragment ask the host which account's folders to list.
     */
    public interface AppConfigActivityInterface {
        long getSelectedAccountId();
    }
    
    public interface OnFolderSelectedListener {
        void onFolderSelected(long folderId);
    }

}
