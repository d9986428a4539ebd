/*
 * Binds account rows from a cursor into a picker list and reports the chosen account's id through
 * a callback. newView inflates a row layout, and bindView fills it from the row's "_id" and
 * "description" columns. bindView also hides the remove-account icon and sets the row click
 * handler. The click handler forwards the account id to the listener given at construction.
 */
package com.meltarix.portal.ui.appwidget.config.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.BetterCursor;
import com.meltarix.portal.ui.account.AccountListViewHolder;

public class AppWidgetAccountListAdapter extends CursorAdapter {

    /**
     * Passed in at construction; may be null, in which case row clicks do nothing.
     */
    private OnAccountButtonClickListener onClickListener;

    public interface OnAccountButtonClickListener {
        void onAccountButtonClicked(long accountId);
    }

    public AppWidgetAccountListAdapter(Context context, Cursor c, OnAccountButtonClickListener onClickListener) {
        // Flags 0 means the adapter neither requeries nor watches the cursor for changes, so the
        // caller must swap in a new cursor to refresh the list. CursorAdapter itself needs an
        // "_id" column in the cursor.
        super(context, c, 0);
        this.onClickListener = onClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.account_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        BetterCursor betterCursor = new BetterCursor(cursor);
        AccountListViewHolder viewHolder;

        // Rows are recycled, so a view that was bound before already carries its holder in the tag
        // and skips the findViewById lookups.
        if (view.getTag() != null) {
            viewHolder = (AccountListViewHolder) view.getTag();
        } else {
            viewHolder = new AccountListViewHolder();
            viewHolder.accountName = (TextView) view.findViewById(R.id.accountName);
            viewHolder.imgRemoveAccount = (ImageView) view.findViewById(R.id.image_remove_account);
            viewHolder.accountLayout = (RelativeLayout) view.findViewById(R.id.account_layout);
            view.setTag(viewHolder);
        }
        // Captured as a final local so the click handler reports this row's id even after the view
        // is rebound to another row.
        final long accountId = betterCursor.getLong("_id");
        viewHolder.accountId = accountId;
        viewHolder.accountName.setText(betterCursor.getString("description"));
        int primaryTextColor = context.getResources().getColor(R.color.primaryTextColor);
        viewHolder.accountName.setTextColor(primaryTextColor);
        // The shared row layout has a remove-account icon, which is always hidden in this list.
        viewHolder.imgRemoveAccount.setVisibility(View.GONE);
        viewHolder.accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onAccountButtonClicked(accountId);
                }
            }
        });
    }
}
