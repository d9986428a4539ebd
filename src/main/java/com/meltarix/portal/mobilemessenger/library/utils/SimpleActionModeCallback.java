package com.meltarix.portal.mobilemessenger.library.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An ActionMode.Callback that keeps the mode and handles no item; override what is needed.
 */
public class SimpleActionModeCallback implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
