package com.meltarix.portal.ui.mail;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The action mode of a mail list selection. Its title is the number of selected mails; the
 * actions themselves are in the list's bottom toolbar.
 */
public class MailListActionModeCallback implements ActionMode.Callback {

    /**
     * Told when the action mode ends.
     */
    public interface OnActionModeClosed {
        void onActionModeClosed();
    }

    private final MailListActionMode mailListActionMode;
    private final MailSelectorInterface mailSelector;
    private final OnActionModeClosed onActionModeClosed;

    public MailListActionModeCallback(MailListActionMode mailListActionMode, MailSelectorInterface mailSelector,
                                      OnActionModeClosed onActionModeClosed) {
        this.mailListActionMode = mailListActionMode;
        this.mailSelector = mailSelector;
        this.onActionModeClosed = onActionModeClosed;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(mailSelector.getSelectedCount()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mailListActionMode.closeActionModeIfOpen(false);
        onActionModeClosed.onActionModeClosed();
    }
}
