package com.meltarix.portal.android.lib.smartdrive.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder of a SelectableAdapter. A tap selects in action mode and is otherwise reported to
 * the click listener; a long tap on a selectable list starts action mode with this row selected.
 */
public abstract class SelectableViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Told about taps outside action mode.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    protected final PowerMultiSelector multiSelector;
    private final OnItemClickListener listener;

    public SelectableViewHolder(View itemView, PowerMultiSelector multiSelector, OnItemClickListener listener) {
        super(itemView);
        this.multiSelector = multiSelector;
        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        multiSelector.bindHolder(this);
    }

    /**
     * Binds the row's data to the views.
     */
    public abstract void update(T data);

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && !multiSelector.tapSelection(position, getItemId()) && listener != null) {
            listener.onItemClicked(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || !multiSelector.isSelectable() || multiSelector.isInActionMode()) {
            return false;
        }
        multiSelector.setIsInActionMode(true);
        multiSelector.setSelected(position, getItemId(), true);
        return true;
    }

    void refreshSelectionState() {
        itemView.setActivated(multiSelector.isInActionMode() && multiSelector.isSelected(getAdapterPosition()));
    }
}
