/*
 * Shows the same contact rows as ContactListAdapter, but in a RecyclerView: row creation and
 * binding are delegated to that adapter, while this class owns its own cursor. Observers
 * registered on the current cursor turn content or data-set changes into a full refresh. One
 * position at a time can be selected and highlighted. A long press on a row or a tap on its avatar
 * toggles the selection and posts a TrustedUserSelectionChangedEvent with the position, user name
 * and new state.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.events.TrustedUserSelectionChangedEvent;

import de.greenrobot.event.EventBus;

public class ContactsListRecyclerViewAdapter extends RecyclerView.Adapter<ContactsListRecyclerViewAdapter.ViewHolder>  {
    private final ContactListAdapter adapter;
    private WrapperContentObserver contentObserver;
    private WrapperDataSetObserver dataSetObserver;
    private final Context context;
    private final EventBus eventBus;
    private Cursor cursor;
    /**
     * NO_POSITION (-1) means nothing is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final DynamicDataProvider dynamicDataProvider;

    public ContactsListRecyclerViewAdapter(Context context,ContactListAdapter adapter, EventBus eventBus, DynamicDataProvider dynamicDataProvider) {
        this.context = context;
        this.adapter = adapter;
        this.eventBus = eventBus;
        this.dynamicDataProvider = dynamicDataProvider;
        contentObserver = new WrapperContentObserver();
        dataSetObserver = new WrapperDataSetObserver();
    }

    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ContactListAdapter.newView ignores the cursor, so null is passed. The ContactViewHolder
        // it stores in the tag is then wrapped.
        View view = adapter.newView(context, null, parent);
        return new ViewHolder((ContactListAdapter.ContactViewHolder) view.getTag());
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (cursor != null) {
            // If the cursor cannot reach the position, the row keeps whatever it last showed.
            if (cursor.moveToPosition(position)) {

                final View itemView = holder.holder.getItemView();

                adapter.bindView(itemView, context, cursor);

                // The background is set in both branches because recycled views would otherwise
                // keep an old highlight.
                if (position == selectedPosition) {
                    itemView.setBackgroundResource(R.color.alpha10black);
                } else {
                    itemView.setBackgroundResource(android.R.color.transparent);
                }

                String userJid = cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID));
                // The name is resolved at bind time and captured by both listeners, so a click
                // reports the name of the row as it was last bound.
                final String userName = dynamicDataProvider.getUserName(userJid);

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        selectItem(holder, userName);
                        return true;
                    }
                });

                holder.holder.getUserImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(holder, userName);
                    }
                });
            }
        }
    }

    private void selectItem(ViewHolder holder, String userName) {
        // This asks the holder for its current adapter position instead of using the bound one,
        // because the listeners outlive rebinding after inserts or removals.
        int itemPosition = holder.getAdapterPosition();
        boolean userIsAlreadySelected = selectedPosition == itemPosition;
        // The event reports the state after the toggle. For example, with 3 selected, acting on
        // row 3 posts false and clears the selection to -1. Acting on row 5 instead posts true,
        // selects 5, and redraws both 3 and 5.
        eventBus.post(new TrustedUserSelectionChangedEvent(itemPosition, userName, !userIsAlreadySelected));
        setSelectedPosition(!userIsAlreadySelected ? itemPosition : -1);

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ContactListAdapter.ContactViewHolder holder;

        public ViewHolder(ContactListAdapter.ContactViewHolder rowView) {
            super(rowView.getItemView());
            holder = rowView;
        }
    }
    /**
     * Closes the cursor that swapCursor hands back. Passing the current cursor again returns null,
     * so nothing is closed in that case.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Moves both observers from the old cursor to the new one, so change callbacks come only from
     * the cursor being displayed. The caller owns the returned old cursor.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);

            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }
        this.cursor = cursor;
        if (cursor != null) {
            if (contentObserver != null) {
                cursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                cursor.registerDataSetObserver(dataSetObserver);
            }

        }
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Unlike swapCursor, this only stores the reference: no observers are moved and no change is
     * announced.
     */
    void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    /**
     * Both old and new positions are notified so the highlight moves. A -1 on either side refers
     * to no row.
     */
    public void setSelectedPosition(int pos) {
        int prevSelectedPosition = selectedPosition;
        selectedPosition = pos;
        // redraw the old selection and the new
        notifyItemChanged(prevSelectedPosition);
        notifyItemChanged(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    class WrapperContentObserver extends ContentObserver {

        public WrapperContentObserver() {
            // A Handler on the main looper makes onChange run on the UI thread, where notifying
            // the RecyclerView is allowed.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older single-argument callback is routed into the Uri variant so both paths
            // refresh the same way.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            notifyDataSetChanged();
        }
    }

    class WrapperDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    }

}
