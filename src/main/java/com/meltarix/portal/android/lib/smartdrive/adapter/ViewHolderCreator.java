/*
 * Inflates a subclass's row layout and lets the subclass wrap the view, with the shared selector,
 * in a holder.
 */
package com.meltarix.portal.android.lib.smartdrive.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the row holders of a SelectableAdapter from one row layout.
 */
public abstract class ViewHolderCreator<VH extends SelectableViewHolder> {

    public VH createViewHolder(LayoutInflater inflater, ViewGroup parent, PowerMultiSelector multiSelector) {
        // Not attached: the parent only supplies layout params, and the RecyclerView adds the row
        // itself.
        return createHolder(inflater.inflate(getLayoutId(), parent, false), multiSelector);
    }

    protected abstract VH createHolder(View view, PowerMultiSelector multiSelector);

    protected abstract int getLayoutId();
}
