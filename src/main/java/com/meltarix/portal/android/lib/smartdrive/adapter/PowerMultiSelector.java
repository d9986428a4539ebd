package com.meltarix.portal.android.lib.smartdrive.adapter;

import android.os.Bundle;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Selection state of a list: which positions (with their item ids) are selected and whether the
 * list is in action (multi-select) mode. Shown on the holders as their activated state.
 */
public class PowerMultiSelector {

    private static final String KEY_POSITIONS = "PowerMultiSelector.positions";
    private static final String KEY_IDS = "PowerMultiSelector.ids";
    private static final String KEY_ACTION_MODE = "PowerMultiSelector.actionMode";

    /**
     * Told after every change of the selection.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    /** selected position to item id */
    private final SparseArray<Long> selected = new SparseArray<>();
    private final List<WeakReference<SelectableViewHolder>> holders = new ArrayList<>();
    private boolean selectable;
    private boolean inActionMode;
    private OnSelectionChangedListener listener;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isInActionMode() {
        return inActionMode;
    }

    /**
     * Leaving action mode clears the selection.
     */
    public void setIsInActionMode(boolean inActionMode) {
        this.inActionMode = inActionMode;
        if (!inActionMode && selected.size() > 0) {
            selected.clear();
            onChanged();
        } else {
            refreshHolders();
        }
    }

    public boolean isSelected(int position) {
        return selected.indexOfKey(position) >= 0;
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            selected.put(position, id);
        } else {
            selected.remove(position);
        }
        onChanged();
    }

    /**
     * In action mode a tap toggles the item's selection and is consumed (true); otherwise the tap
     * is left to the caller (false).
     */
    public boolean tapSelection(int position, long itemId) {
        if (selectable && inActionMode) {
            setSelected(position, itemId, !isSelected(position));
            return true;
        }
        return false;
    }

    /**
     * @return the selected positions in ascending order
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            positions.add(selected.keyAt(i));
        }
        Collections.sort(positions);
        return positions;
    }

    public Bundle saveSelectionStates() {
        int[] positions = new int[selected.size()];
        long[] ids = new long[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            positions[i] = selected.keyAt(i);
            ids[i] = selected.valueAt(i);
        }
        Bundle state = new Bundle();
        state.putIntArray(KEY_POSITIONS, positions);
        state.putLongArray(KEY_IDS, ids);
        state.putBoolean(KEY_ACTION_MODE, inActionMode);
        return state;
    }

    /**
     * Replaces the state with one from saveSelectionStates; null leaves it unchanged.
     */
    public void restoreSelectionStates(Bundle savedStates) {
        if (savedStates == null) {
            return;
        }
        int[] positions = savedStates.getIntArray(KEY_POSITIONS);
        long[] ids = savedStates.getLongArray(KEY_IDS);
        selected.clear();
        if (positions != null && ids != null) {
            for (int i = 0; i < positions.length && i < ids.length; i++) {
                selected.put(positions[i], ids[i]);
            }
        }
        inActionMode = savedStates.getBoolean(KEY_ACTION_MODE);
        onChanged();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Holders register here so their activated state follows the selection.
     */
    void bindHolder(SelectableViewHolder holder) {
        holders.add(new WeakReference<>(holder));
    }

    private void onChanged() {
        refreshHolders();
        if (listener != null) {
            listener.onSelectionChanged(selected.size());
        }
    }

    private void refreshHolders() {
        for (Iterator<WeakReference<SelectableViewHolder>> it = holders.iterator(); it.hasNext(); ) {
            SelectableViewHolder holder = it.next().get();
            if (holder == null) {
                it.remove();
            } else {
                holder.refreshSelectionState();
            }
        }
    }
}
