/*
 * Shows the accounts available for a widget, loaded with a CursorLoader from the mail provider,
 * plus an extra header row for the unified inbox. The hosting activity must implement
 * OnAccountSelectedListener, and a tap on an account row or on the header is passed to it. When
 * the provider returns no accounts, the account setup screen is started instead.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.melletix.k9.activity.Accounts;
import com.meltarix.portal.ui.appwidget.config.adapter.AppWidgetAccountListAdapter;
import com.meltarix.portal.ui.database.MailProvider;

public class AppWidgetAccountConfigFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = AppWidgetAccountConfigFragment.class.getName();


    /**
     * Computed once when the class loads; this id keys the fragment's loader in its LoaderManager.
     */
    private static final int LOADER_ID = MailProvider.getUniqueLoaderId();

    private AppWidgetAccountListAdapter adapter;

    /**
     * Holds the hosting activity, set in onAttach, which runs before onCreate builds the adapter
     * listener that uses it.
     */
    private OnAccountSelectedListener onAccountSelectedListener;

    @Bind(R.id.account_list)
    ListView listView;

    public static AppWidgetAccountConfigFragment newInstance() {
        Bundle b = new Bundle();
        AppWidgetAccountConfigFragment fragment = new AppWidgetAccountConfigFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AppWidgetAccountListAdapter(
                getActivity(),
                null,
                new AppWidgetAccountListAdapter.OnAccountButtonClickListener() {
                    @Override
                    public void onAccountButtonClicked(long accountId) {
                        onAccountSelectedListener.onAccountSelected(accountId);
                    }
                });

        // After recreation, initLoader reuses an existing loader with this id instead of querying
        // again.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_widget_config_account_fragment, container, false);
        ButterKnife.bind(this, view);
        initAccountsListView(inflater);
        return view;
    }

    private void initAccountsListView(LayoutInflater inflater) {
        // The header reuses the account row layout, with the remove icon hidden and the unified
        // inbox title, so it looks like one more account.
        View headerView = inflater.inflate(R.layout.account_list_item, listView, false);
        ImageView removeIV = ButterKnife.findById(headerView, R.id.image_remove_account);
        removeIV.setVisibility(View.GONE);
        TextView accountTV = ButterKnife.findById(headerView, R.id.accountName);
        accountTV.setText(R.string.integrated_inbox_title);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountSelectedListener.onUnifiedInboxSelected();
            }
        });
        // The header is added before setAdapter, as older ListView versions require; it sits at
        // position 0, above the account rows.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement the listener
        // interface.
        onAccountSelectedListener = (OnAccountSelectedListener) context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MailProvider.getAccountUri(getActivity());
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty result sends the user to the account setup screen; isAdded guards
        // against a fragment that is no longer attached to an activity.
        if (data == null || data.getCount() == 0) {
            if (isAdded()) {
                getActivity().startActivity(new Intent(getActivity(), Accounts.class));
            }
        } else {
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads a cursor that the loader is releasing.
        adapter.changeCursor(null);
    }

    public interface OnAccountSelectedListener {
        void onAccountSelected(long accountId);
        void onUnifiedInboxSelected();
    }

}
