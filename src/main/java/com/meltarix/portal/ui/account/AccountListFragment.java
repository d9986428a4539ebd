/*
 * Builds one row per account from a CursorLoader on the provider's account URI, plus a leading
 * unified row when the cursor holds more than one account. The selected id is kept both in the
 * accountId field and in the fragment arguments, and each change of it or of the cursor rebuilds
 * every row through showAccounts. Row taps go through selectAccount to the host's current main
 * fragment. The loader starts in onActivityCreated, after onCreateView has set accountContainer.
 */
package com.meltarix.portal.ui.account;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.k9ui.fragment.ConfirmDeleteAccountDialogFragment;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProvider;

/**
 * The accounts at the top of the navigation drawer, after "All inboxes" when there are several.
 * The current one is shown in bold; tapping another switches the mail list to it, and the remove
 * icon asks whether to remove an account.
 */
public class AccountListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_ACCOUNT_ID = "account_id";
    /**
     * Assigned once when the class loads, so all instances of this fragment share one loader id,
     * while other screens calling getUniqueLoaderId get different ones.
     */
    private static final int LOADER_ID = MailProvider.getUniqueLoaderId();

    private long accountId;
    private LinearLayout accountContainer;
    /**
     * Owned by the loader, which closes it; this class only reads it and drops the reference in
     * onLoaderReset.
     */
    private Cursor accounts;

    public static AccountListFragment newInstance(long accountId) {
        AccountListFragment fragment = new AccountListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects creation through newInstance, since getArguments() is null when no arguments
        // were set.
        accountId = getArguments().getLong(ARG_ACCOUNT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_list_fragment, container, false);
        accountContainer = (LinearLayout) view.findViewById(R.id.account_list_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Marks another account as the current one.
     */
    public void update(long accountId) {
        this.accountId = accountId;
        // Writing the id back into the arguments keeps it when the fragment is recreated, because
        // onCreate reads it from there.
        getArguments().putLong(ARG_ACCOUNT_ID, accountId);
        showAccounts();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), MailProvider.getAccountUri(getActivity()), null, null, null, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        accounts = data;
        showAccounts();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        accounts = null;
        showAccounts();
    }

    private void showAccounts() {
        if (accountContainer == null) {
            return;
        }
        accountContainer.removeAllViews();
        // An empty cursor makes moveToFirst false, which leaves the list empty with no unified row
        // either.
        if (accounts == null || !accounts.moveToFirst()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // With two or more accounts, "All inboxes" (the unified account -100) comes first.
        if (accounts.getCount() > 1) {
            // For example, three accounts give four rows, while a single account gives only its
            // own row.
            View all = inflater.inflate(R.layout.account_list_item, accountContainer, false);
            TextView allName = (TextView) all.findViewById(R.id.accountName);
            allName.setText(R.string.integrated_inbox_title);
            allName.setTypeface(null, accountId == AccountHelper.UNIFIED_ACCOUNT_ID ? Typeface.BOLD : Typeface.NORMAL);
            all.findViewById(R.id.image_remove_account).setVisibility(View.GONE);
            all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAccount(AccountHelper.UNIFIED_ACCOUNT_ID);
                }
            });
            accountContainer.addView(all);
        }
        // A do-while, because moveToFirst above already put the cursor on the first row; a while
        // on moveToNext would skip it.
        do {
            View row = inflater.inflate(R.layout.account_list_item, accountContainer, false);
            // Final, so the listeners below capture this row's holder and id rather than those of
            // a later row.
            final AccountListViewHolder holder = new AccountListViewHolder();
            holder.accountId = accounts.getLong(accounts.getColumnIndex("_id"));
            holder.accountName = (TextView) row.findViewById(R.id.accountName);
            holder.imgRemoveAccount = (ImageView) row.findViewById(R.id.image_remove_account);
            holder.accountLayout = (RelativeLayout) row.findViewById(R.id.account_layout);
            row.setTag(holder);

            holder.accountName.setText(accounts.getString(accounts.getColumnIndex("description")));
            holder.accountName.setTypeface(null, holder.accountId == accountId ? Typeface.BOLD : Typeface.NORMAL);
            holder.accountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAccount(holder.accountId);
                }
            });
            holder.imgRemoveAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only opens the confirmation for this row's account; this class removes
                    // nothing itself.
                    ConfirmDeleteAccountDialogFragment.newInstance(holder.accountId, false)
                            .show(getFragmentManager(), ConfirmDeleteAccountDialogFragment.TAG);
                }
            });
            accountContainer.addView(row);
        } while (accounts.moveToNext());
    }

    private void selectAccount(long selectedAccountId) {
        FragmentActivity activity = getActivity();
        // Ignores a tap on the already selected account, and any tap while not attached to a
        // HostActivity (a null activity also fails instanceof).
        if (selectedAccountId == accountId || !(activity instanceof HostActivity)) {
            return;
        }
        // accountId is not changed here; the bold marking moves only when update is called.
        Fragment mainFragment = ((HostActivity) activity).getCurrentMainFragment();
        if (mainFragment instanceof AccountSelectedListener) {
            ((AccountSelectedListener) mainFragment).onAccountChanged(selectedAccountId);
        }
    }
}
