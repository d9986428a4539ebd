package com.meltarix.portal.android.lib.popupmenu;

/**
 * An entry of a {@link PopupMenu}: an id for the listener and the title shown.
 */
public class PopupMenuItem {

    private int itemId;
    private String title;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
