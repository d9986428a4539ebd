/*
 * Binds cursor rows to selectable view holders for a list that supports multi-selection. One
 * PowerMultiSelector owns all selection and action-mode state. The adapter hands that selector to
 * every holder made by the pluggable ViewHolderCreator and forwards its selection methods to it.
 * Selected positions are turned back into SelectableItem objects by reading the adapter's current
 * cursor.
 */
package com.meltarix.portal.android.lib.smartdrive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.meltarix.portal.android.lib.recyclerviewadapter.CursorRecyclerViewAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic adapter for selectable items. Uses a {@link ViewHolderCreator} to obtain the correct view holders.
 */
public class SelectableAdapter extends CursorRecyclerViewAdapter<SelectableViewHolder> {

    /**
     * Single selector shared by the adapter and every holder it creates, so a selection made
     * through any of them is seen by all.
     */
    private final PowerMultiSelector multiSelector = new PowerMultiSelector();
    private ViewHolderCreator viewHolderCreator;
    private final LayoutInflater layoutInflater;

    public SelectableAdapter(final Context context, final ViewHolderCreator viewHolderCreator) {
        super(null, true);
        this.viewHolderCreator = viewHolderCreator;
        this.layoutInflater = LayoutInflater.from(context);
        // Selection is enabled from the start; setSelectable can turn it off later.
        multiSelector.setSelectable(true);
    }

    public void setViewHolderCreator(final ViewHolderCreator viewHolderCreator) {
        this.viewHolderCreator = viewHolderCreator;
    }

    @Override
    public final SelectableViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every holder receives the same shared selector, so holders and adapter agree on which
        // rows are selected.
        return viewHolderCreator.createViewHolder(layoutInflater, parent, multiSelector);
    }

    @Override
    public void onBindViewHolder(final SelectableViewHolder holder, final Cursor cursor) {
        holder.update(cursor);
    }

    public void setIsInActionMode(final boolean isInActionMode) {
        // Only a real change of mode triggers a rebind, so repeated calls with the same value cost
        // nothing.
        if (multiSelector.isInActionMode() != isInActionMode) {
            multiSelector.setIsInActionMode(isInActionMode);
            // Rebinds every row so each one is drawn again under the new mode.
            notifyDataSetChanged();
        }
    }

    public boolean isInActionMode() {
        return multiSelector.isInActionMode();
    }

    public void setSelectable(final boolean selectable) {
        multiSelector.setSelectable(selectable);
    }

    public List<Integer> getSelectedPositions() {
        return multiSelector.getSelectedPositions();
    }

    public Bundle saveSelectionStates() {
        return multiSelector.saveSelectionStates();
    }

    public void restoreSelectionStates(final Bundle savedStates) {
        multiSelector.restoreSelectionStates(savedStates);
    }

    public void setSelected(final int position, final long id, final boolean isSelected) {
        multiSelector.setSelected(position, id, isSelected);
    }

    public boolean tapSelection(final int position, final long itemId) {
        return multiSelector.tapSelection(position, itemId);
    }

    /**
     * Moves the adapter's cursor to each selected position and builds an item from that row, so
     * the cursor's position has changed afterwards. Positions the cursor cannot reach are skipped,
     * and with no cursor the set is empty. Items compare by resource key, so two selected rows
     * with the same key give one entry.
     */
    public Set<SelectableItem> getSelectedItems() {
        Set<SelectableItem> items = new HashSet<>();
        Cursor cursor = getCursor();
        if (cursor != null) {
            for (int selectedPos : getSelectedPositions()) {
                if (cursor.moveToPosition(selectedPos)) {
                    items.add(new SelectableItem(cursor));
                }
            }
        }
        return items;
    }

    public void setSelectionChangedListener(final PowerMultiSelector.OnSelectionChangedListener selectionChangedListener) {
        multiSelector.setOnSelectionChangedListener(selectionChangedListener);
    }

}
