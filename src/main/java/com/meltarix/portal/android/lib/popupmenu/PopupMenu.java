/*
 * Builds and shows a drop-down list of items under an anchor view and reports the picked item to
 * one listener. Items are collected with add and the listener is set separately; each show creates
 * a fresh ListPopupWindow over the current items, and dismiss closes whichever window is open.
 */
package com.meltarix.portal.android.lib.popupmenu;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of items anchored to a view; picking one closes the menu and tells the
 * listener.
 */
public class PopupMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(PopupMenuItem item);
    }

    private final Context context;
    private final List<PopupMenuItem> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private ListPopupWindow popup;

    public PopupMenu(Context context) {
        this.context = context;
    }

    public void add(PopupMenuItem item) {
        items.add(item);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the items below the anchor; a menu without items is not shown.
     */
    public void show(View anchor) {
        if (items.isEmpty()) {
            return;
        }
        // Closes a window left from an earlier show, so only one is open and the field tracks it.
        dismiss();
        popup = new ListPopupWindow(context);
        // ArrayAdapter renders each item through toString, which is its title.
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        popup.setAnchorView(anchor);
        // Half the screen width, e.g. 540 pixels on a 1080-pixel-wide display.
        popup.setContentWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is closed before the listener runs.
                dismiss();
                if (listener != null) {
                    listener.onItemSelected(items.get(position));
                }
            }
        });
        popup.show();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
