/*
 * Shows key rings from a cursor in a RecyclerView, inflating one item layout per row and passing
 * the cursor to KeyView for the key details. For each row it decides whether the private-key or
 * public-key section header is visible, using the row's "type" column, its cursor position and a
 * private key count that callers set. Clicks on a row or on its share icon go to the
 * ItemClickListener given at construction.
 */
package com.meltarix.android.pgp.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltarix.android.pgp.R;
import com.meltarix.android.pgp.view.KeyView;
import com.meltarix.portal.android.lib.recyclerviewadapter.CursorComparator;
import com.meltarix.portal.android.lib.recyclerviewadapter.CursorRecyclerViewAdapter;

public class KeyRingAdapter extends CursorRecyclerViewAdapter<KeyRingAdapter.ViewHolder> {

    /**
     * Number of private keys at the top of the list. It stays 0 until set, and then every private
     * row in a cursor of two or more rows shows the public header.
     */
    private int privateKeyCount = 0;
    private final ItemClickListener mItemClickListener;

    public KeyRingAdapter(ItemClickListener itemClickListener) {
        // The comparator orders rows by the "type" column.
        super(null, new CursorComparator.Builder().orderBy("type").build(), true);

        mItemClickListener = itemClickListener;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        holder.keyView.updateKeyRingInfo(cursor, 3);

        //handle private public key section
        String keyType = cursor.getString(cursor.getColumnIndex("type"));
        // Both headers are hidden first so that a recycled holder never keeps a header from the
        // row it showed before.
        holder.privateKeySectionHeader.setVisibility(View.GONE);
        holder.publicKeySectionHeader.setVisibility(View.GONE);
        // Only rows whose type contains "private" show the header views. A null type is treated
        // as not private.
        if (keyType != null && keyType.contains("private")) {
            if (cursor.getPosition() == 0) {
                holder.privateKeySectionHeader.setVisibility(View.VISIBLE);
            }
            // With privateKeyCount 2 and five rows, position 0 fails (0 >= 1 is false) and
            // position 1 passes, so the public header sits on the last private row.
            if (cursor.getCount() > 1 && cursor.getPosition() >= privateKeyCount - 1) {
                holder.publicKeySectionHeader.setVisibility(View.VISIBLE);
            } else {
                holder.publicKeySectionHeader.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public KeyRingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.key_ring_item, parent, false);

        return new ViewHolder(v, mItemClickListener);
    }

    public void setPrivateKeyCount(int privateKeyCount) {
        this.privateKeyCount = privateKeyCount;
        // Every row is rebound because header visibility depends on this count.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        KeyView keyView;
        View publicKeySectionHeader;
        View privateKeySectionHeader;
        View shareIconView;
        final ItemClickListener listener;

        public ViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            keyView = (KeyView) itemView.findViewById(R.id.keyring_item_view);
            publicKeySectionHeader = itemView.findViewById(R.id.keyring_public_key_section_header);
            privateKeySectionHeader = itemView.findViewById(R.id.keyring_private_section_key_header);
            shareIconView = itemView.findViewById(R.id.keyring_item_share);
            // Without a listener no click handlers are attached, so onClick never runs with a null
            // listener.
            if (listener != null) {
                itemView.setOnClickListener(this);
                shareIconView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // A share click returns early so it is not also reported as an item click.
            if (view.getId() == R.id.keyring_item_share) {
                listener.onShareOwnPublicKeyClicked();
                return;
            }
            listener.onItemClicked(view, getAdapterPosition());
        }
    }
}
