/*
 * Drives the contextual action-mode menu of the mail list. prepareMenu sets which items are
 * visible, and the read-toggle title, from the folder type, the search state, account capabilities
 * and the current selection. The two click handlers carry out the chosen item. Selection state
 * lives in MailSelectorInterface, and most branches clear or refresh it through MailListActionMode
 * afterwards. Every handled action is reported to the injected Tracker, which the constructor
 * fills from the application component.
 */
package com.meltarix.portal.ui.mail;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.melletix.k9.R;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.dialog.ChooseFolderDialogFragment;

import javax.inject.Inject;

public class ActionModeMenuActions {

    /**
     * Package-private so the generated members injector can assign it; it stays null until the
     * constructor's inject call has run.
     */
    @Inject
    Tracker trackerHelper;

    public ActionModeMenuActions(){
        // The application component must already exist when this class is built; the click
        // handlers dereference trackerHelper without a null check.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * Every item id looked up below must exist in the menu, because findItem returns null for an
     * unknown id and the chained setVisible would throw.
     */
    public void prepareMenu(Context context, UserActionPerformer userActionPerformer, MailSelectorInterface mailSelector, long accountId, long folderId, boolean isSearchActive, Menu menu) {

        // The folder type is derived from folderId alone; accountId only feeds the capability
        // checks.
        final int folderType = FolderHelper.getFolderServiceType(folderId);

        // folder types 4 and 1 allow neither read toggling nor moving
        boolean isNoActionFolder = folderType == FolderHelper.FOLDER_TYPE_OUTBOX || folderType == FolderHelper.FOLDER_TYPE_DRAFTS;
        menu.findItem(R.id.toggle_read).setVisible(!isNoActionFolder);
        // moveVisible also gates both spam items, so during a search, or on an account that cannot
        // move, neither spam action appears.
        boolean moveVisible = !isNoActionFolder && !isSearchActive && userActionPerformer.isMoveCapable(context, accountId);
        menu.findItem(R.id.move).setVisible(moveVisible);
        boolean isFolderSpam = (folderType == FolderHelper.FOLDER_TYPE_SPAM);

        // Example: in the inbox of an account that can move and has a spam folder, this shows; in
        // the spam folder itself it is hidden.
        menu.findItem(R.id.mark_as_spam).setVisible(moveVisible && !isFolderSpam && userActionPerformer.isSpamFolderAvailable(accountId));
        boolean isFolderUnknown = (folderType == FolderHelper.FOLDER_TYPE_UNKNOWN);
        // Shown only in the spam folder or a folder of unknown type. In an unknown folder,
        // mark-as-spam can show alongside it when the account has a spam folder.
        menu.findItem(R.id.mark_as_not_spam).setVisible(moveVisible && (isFolderSpam || isFolderUnknown));

        // Zero or one selected counts as single. Reply and reply-all are then shown unless in the
        // spam folder, while forward is not restricted by folder.
        boolean multipleSelection = mailSelector.getSelectedCount() > 1;
        menu.findItem(R.id.reply).setVisible(!multipleSelection && !isFolderSpam);
        menu.findItem(R.id.reply_all).setVisible(!multipleSelection && !isFolderSpam);
        menu.findItem(R.id.forward).setVisible(!multipleSelection);


        // The item offers the opposite of the selection's state. When selectionUnread() is false,
        // it shows "mark unread". Its title is what the bar shows (an icon would replace it there).
        boolean isRead = !mailSelector.selectionUnread();

        // Looked up again only to set the title; its visibility was already fixed above from the
        // folder type.
        MenuItem toggleRead = menu.findItem(R.id.toggle_read);
        toggleRead.setTitle(isRead ? R.string.message_list_mark_unread_action :
                R.string.message_list_mark_read_action);


        // With a partial selection, select-all and deselect-all are both visible; each hides only
        // at its own extreme.
        menu.findItem(R.id.select_all).setVisible(!mailSelector.allSelected());
        menu.findItem(R.id.deselect_all).setVisible(!mailSelector.noneSelected());
    }

    /**
     * Returns true for each item id handled here and false for any other, so the caller can pass
     * unknown items on.
     */
    public boolean onActionItemClicked(FragmentActivity context, MailListFragment mailListFragment, UserActionPerformer userActionPerformer, MailSelectorInterface mailSelector, MailListActionMode mailListActionMode, long accountId, long folderId, MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.select_all) {
            mailSelector.setAllSelected(true);
            mailListActionMode.refreshActionMode();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_SELECT_ALL);
            return true;

        } else if (itemId == R.id.deselect_all) {
            mailSelector.setAllSelected(false);
            // The selection is empty now, so the action mode is closed rather than refreshed.
            mailListActionMode.closeActionModeIfOpen(true);
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_DESELECT_ALL);
            return true;

        } else if (itemId == R.id.delete) {
            // Unlike the reply branches, this one neither clears the selection nor closes the
            // action mode.
            mailSelector.deleteSelected();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_DELETE);
            return true;

        } else if (itemId == R.id.reply) {
            // Rechecked here because the menu only hides reply for more than one selected item.
            // The selection is cleared and the mode closed even when nothing was started, and the
            // tracking event fires only when a reply opens.
            if (mailSelector.getSelectedCount() == 1) {
                Interactions.startReplyMessage(context, mailSelector.getSelectedIds()[0], false);
                trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_REPLY);
            }
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);
            return true;

        } else if (itemId == R.id.reply_all) {
            if (mailSelector.getSelectedCount() == 1) {
                Interactions.startReplyMessage(context, mailSelector.getSelectedIds()[0], true);
                trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_REPLY_ALL);
            }
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);
            return true;

        } else if (itemId == R.id.forward) {
            if (mailSelector.getSelectedCount() == 1) {
                Interactions.startForwardMessage(context, mailSelector.getSelectedIds()[0]);
                trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_FORWARD);
            }
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);
            return true;

        } else if (itemId == R.id.move) {
            // Only shows the folder chooser as a child of the list fragment; nothing is moved
            // here, and the selection is left intact.
            ChooseFolderDialogFragment dialogFragment = ChooseFolderDialogFragment.newInstance(accountId ,folderId);
            dialogFragment.show(mailListFragment.getChildFragmentManager(), "ChooseFolderDialogFragment");
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_MOVE);
            return true;

        } else if (itemId == R.id.toggle_read) {
            // Passes the inverse of selectionUnread(). When the selection is read,
            // selectionUnread() is false and true is passed, which matches the "mark unread" title
            // that prepareMenu shows.
            userActionPerformer.toggleUnread(mailSelector.getSelectedIds(), !mailSelector.selectionUnread());
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_TOGGLE_READ);
            return true;

        } else if (itemId == R.id.mark_as_spam) {
            userActionPerformer.toggleSpam(context, mailSelector.getSelectedIds(), true);
            // The plural form follows the selected count. For example, a count of 1 picks the
            // singular quantity string.
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.messages_moved_toast, mailSelector.getSelectedCount()), Toast.LENGTH_LONG).show();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_MARK_AS_SPAM);
            return true;

        } else if (itemId == R.id.mark_as_not_spam) {
            userActionPerformer.toggleSpam(context, mailSelector.getSelectedIds(), false);
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.messages_moved_toast, mailSelector.getSelectedCount()), Toast.LENGTH_LONG).show();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_MARK_AS_NOT_SPAM);
            return true;
        }
        // Reached for any id not matched above, so the action mode stays as it was.
        return false;
    }

    /**
     * Mirrors onActionItemClicked but has no move branch and needs no account or folder ids. A
     * handled flag replaces the early returns, so R.id.move and any unknown id give false.
     */
    public boolean onSearchActionItemClicked(FragmentActivity context, UserActionPerformer userActionPerformer, MailSelectorInterface mailSelector, MailListActionMode mailListActionMode, MenuItem item){
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.select_all) {
            mailSelector.setAllSelected(true);
            mailListActionMode.refreshActionMode();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_SELECT_ALL);

        } else if (itemId == R.id.deselect_all) {
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_DESELECT_ALL);

        } else if (itemId == R.id.delete) {
            mailSelector.deleteSelected();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_DELETE);

        } else if (itemId == R.id.reply) {
            if (mailSelector.getSelectedCount() == 1) {
                Interactions.startReplyMessage(context, mailSelector.getSelectedIds()[0], false);
                trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_REPLY);
            }
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);

        } else if (itemId == R.id.reply_all) {
            if (mailSelector.getSelectedCount() == 1) {
                Interactions.startReplyMessage(context, mailSelector.getSelectedIds()[0], true);
                trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_REPLY_ALL);
            }
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);

        } else if (itemId == R.id.forward) {
            if (mailSelector.getSelectedCount() == 1) {
                Interactions.startForwardMessage(context, mailSelector.getSelectedIds()[0]);
                trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_FORWARD);
            }
            mailSelector.setAllSelected(false);
            mailListActionMode.closeActionModeIfOpen(true);

        } else if (itemId == R.id.toggle_read) {
            userActionPerformer.toggleUnread(mailSelector.getSelectedIds(), !mailSelector.selectionUnread());
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_TOGGLE_READ);

        } else if (itemId == R.id.mark_as_spam) {
            userActionPerformer.toggleSpam(context, mailSelector.getSelectedIds(), true);
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.messages_moved_toast, mailSelector.getSelectedCount()), Toast.LENGTH_LONG).show();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_MARK_AS_SPAM);

        } else if (itemId == R.id.mark_as_not_spam) {
            userActionPerformer.toggleSpam(context, mailSelector.getSelectedIds(), false);
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.messages_moved_toast, mailSelector.getSelectedCount()), Toast.LENGTH_LONG).show();
            trackerHelper.callEnhancedTracker("mail_list", TrackerSection.MAILLIST_MARK_AS_NOT_SPAM);

        } else {
            // Only ids outside the branches above end up here; none of them fire a tracking event.
            handled = false;
        }

        return handled;
    }
}
