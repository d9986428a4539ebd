/*
 * Binds folder cursor rows to drag-sortable list items for managing one account's folders. For
 * each row, bindView shows a sync checkbox only for folder types that allow push changes, and a
 * popup menu anchor with rename and delete only for types that allow modification. Menu choices
 * come back through onItemSelected and open dialog fragments. Turning sync off is intercepted: the
 * checkbox is set back on and a confirmation dialog disables sync only on OK. savePositions writes
 * the list's current order, subfolders included, as sorting paths in one batch.
 */
package com.meltarix.portal.k9ui.adapter;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.k9.R;
import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.meltarix.portal.android.lib.popupmenu.PopupMenu;
import com.meltarix.portal.android.lib.popupmenu.PopupMenuItem;
import com.meltarix.portal.android.lib.util.DeviceUtils;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.k9ui.fragment.ConfirmDeleteFolderDialogFragment;
import com.meltarix.portal.k9ui.fragment.EditFolderNameFragment;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.database.MailProviderBatchOperation;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

public class FolderManagementListAdapter extends DragSortCursorAdapter implements PopupMenu.OnItemSelectedListener {

    /**
     * Item ids placed on menu items and matched again in onItemSelected.
     */
    private static final int POPUP_MENU_ID_RENAME_FOLDER = 1;
    private static final int POPUP_MENU_ID_DELETE_FOLDER = 2;

    private final LayoutInflater inflater;
    private final long accountId;
    /**
     * Kept as a FragmentActivity because its support fragment manager is needed to show the
     * dialogs.
     */
    private final FragmentActivity context;
    private final boolean subfoldersSupported;

    /**
     * Most recently opened popup menu, replaced on every click; null until the first click.
     */
    private PopupMenu menu;

    public FolderManagementListAdapter(FragmentActivity context, Cursor c, boolean autoRequery, long accountId, boolean subfoldersSupported) {
        super(context, c, autoRequery);
        this.accountId = accountId;
        this.context = context;
        this.subfoldersSupported = subfoldersSupported;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
        // Inflated without a parent, so no layout params from the list are applied at this point.
        return inflater.inflate(R.layout.folder_management_item, null);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        final FolderManagementItemViewHolder vh;
        // A recycled view carries its holder in the tag, so findViewById runs only once per view.
        if (view.getTag() != null) {
            vh = (FolderManagementItemViewHolder) view.getTag();
        } else {
            vh = new FolderManagementItemViewHolder();
            vh.name = (TextView) view.findViewById(R.id.foldername);
            vh.syncing = (CheckBox) view.findViewById(R.id.isSynced);
            vh.popupMenu = (ImageView) view.findViewById(R.id.folder_management_popup_menu);
            vh.folderIcon = (ImageView) view.findViewById(R.id.imgFolder);
            view.setTag(vh);
        }

        // Columns are looked up by name on every bind; the cursor must provide name, _id,
        // is_sync_enabled and type.
        final String folderName = cursor.getString(cursor.getColumnIndex("name"));
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // Only the value 1 counts as synced; 0 or any other value leaves the box unchecked.
        final boolean isSynced = cursor.getInt(cursor.getColumnIndex("is_sync_enabled")) == 1;

        vh.folderId = id;
        final int folderType = cursor.getInt(cursor.getColumnIndex("type"));
        vh.folderType = folderType;

        vh.folderIcon.setImageResource(FolderHelper.getSecondaryFolderIconRes(folderType));

        if (isPushChangePossible(folderType)) {
            vh.syncing.setVisibility(View.VISIBLE);
            // The folder id is stored on the checkbox as a boxed Long and read back by
            // OnSyncClickListener.
            vh.syncing.setTag(id);
            vh.syncing.setChecked(isSynced);
            vh.syncing.setOnClickListener(new OnSyncClickListener());
        } else {
            // INVISIBLE rather than GONE keeps the space, so rows without a checkbox keep the same
            // layout.
            vh.syncing.setVisibility(View.INVISIBLE);
        }

        if (isModificationPossible(folderType)) {
            vh.popupMenu.setVisibility(View.VISIBLE);
            vh.popupMenu.setOnClickListener(new PopupMenuClickListener(context, id, folderType));
            // Posted so it runs after layout, when getHitRect returns the button's real bounds.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Expand the touchable area of the popup menu anchor
                    final Rect r = new Rect();
                    final View popupMenuButton = vh.popupMenu;
                    popupMenuButton.getHitRect(r);
                    // The hit area grows to the top of the parent, 8dp further left, and right and
                    // bottom from the row's own right and bottom edges passed through dpToPx.
                    r.top = 0;
                    r.right = DeviceUtils.dpToPx(context, view.getRight());
                    r.left -= DeviceUtils.dpToPx(context, 8.0F);
                    r.bottom = DeviceUtils.dpToPx(context, view.getBottom());
                    TouchDelegate touchDelegate = new TouchDelegate(r, popupMenuButton);
                    // The delegate is only installed when the button's parent is a View.
                    if (View.class.isInstance(popupMenuButton.getParent())) {
                        ((View) popupMenuButton.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });
        } else {
            vh.popupMenu.setVisibility(View.INVISIBLE);
            vh.popupMenu.setOnClickListener(null);
            view.setTouchDelegate(null);
        }
        vh.name.setText(folderName);
    }

    @Override
    public void onItemSelected(PopupMenuItem item) {
        // The cast holds because PopupMenuClickListener fills menus only with FolderPopupMenuItem.
        FolderPopupMenuItem folderItem = (FolderPopupMenuItem) item;
        switch (folderItem.getItemId()) {
            case POPUP_MENU_ID_RENAME_FOLDER:
                // The folder id comes from the selected menu item, not from a row position, so the
                // dialog targets the folder whose menu was opened.
                EditFolderNameFragment editFolderFragment = EditFolderNameFragment.newInstance(context.getString(R.string.renamefolder_action), -1,
                        folderItem.getFolderId());
                editFolderFragment.show(context.getSupportFragmentManager(), EditFolderNameFragment.TAG);
                break;
            case POPUP_MENU_ID_DELETE_FOLDER:
                // Passes the account id and subfolder support given to the adapter's constructor.
                ConfirmDeleteFolderDialogFragment confirmDeleteDialog = ConfirmDeleteFolderDialogFragment.newInstance(folderItem.getFolderId(),
                        accountId, subfoldersSupported);
                confirmDeleteDialog.show(context.getSupportFragmentManager(), ConfirmDeleteFolderDialogFragment.TAG);
                break;
        }
    }

    /**
     * Menu item that also carries the folder id, so the selection handler knows which folder was
     * chosen.
     */
    private class FolderPopupMenuItem extends PopupMenuItem {

        private long folderId;

        public FolderPopupMenuItem(int id, String title) {
            setItemId(id);
            setTitle(title);
        }

        public long getFolderId() {
            return folderId;
        }

        public void setFolderId(long folderId) {
            this.folderId = folderId;
        }
    }

    private class PopupMenuClickListener implements View.OnClickListener {
        private final Context context;
        private final long folderId;
        private final int folderType;

        private PopupMenuClickListener(Context context, long folderId, int folderType) {
            this.context = context;
            this.folderId = folderId;
            this.folderType = folderType;
        }

        @Override
        public void onClick(View v) {
            // A new menu per click, stored in the field so closePopupMenu dismisses the latest
            // one.
            menu = new PopupMenu(context);
            // Checked again although bindView only attaches this listener for modifiable types;
            // otherwise the menu would show empty.
            if (isModificationPossible(folderType)) {
                FolderPopupMenuItem renameFolder = new FolderPopupMenuItem(POPUP_MENU_ID_RENAME_FOLDER, context.getString(
                        R.string.renamefolder_action));
                renameFolder.setFolderId(folderId);
                menu.add(renameFolder);
                FolderPopupMenuItem deleteFolder = new FolderPopupMenuItem(POPUP_MENU_ID_DELETE_FOLDER, context.getString(
                        R.string.deletefolder_action));
                deleteFolder.setFolderId(folderId);
                menu.add(deleteFolder);
            }
            menu.setOnItemSelectedListener(FolderManagementListAdapter.this);
            menu.show(v);
        }
    }

    private class OnSyncClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // By the time onClick runs the checkbox has already toggled, so isChecked is the state
            // the user just chose.
            CompoundButton cb = (CompoundButton) v;
            Object tag = v.getTag();
            if (tag instanceof Long) {
                // Enabling applies at once: the local database first, then the service command.
                if (cb.isChecked()) {
                    MailProviderClient.updateFolderSyncStatus((Long) tag, true);
                    ServiceCommandFactory.setFolderSyncState(accountId, (Long) tag, true);
                } else {
                    // The box is set back on, so sync stays enabled unless the user confirms in
                    // the dialog.
                    cb.setChecked(true);
                    DisableSyncAlertDialogFragment.newInstance(accountId, (Long) cb.getTag()).show(context.getSupportFragmentManager(),
                            DisableSyncAlertDialogFragment.TAG);
                }
            } else {
                // Any tag that is not a Long is only logged, with no state change.
                Timber.e("wrong view click received");
            }
        }
    }

    /**
     * Dialog shown if user disables push-folder-synching
     */
    public static class DisableSyncAlertDialogFragment extends DialogFragment {

        public static final String TAG = "DisableSyncAlertDialogFragment";
        private long accountId;
        private long folderId;

        /**
         * Both ids go into the arguments bundle so the fragment still has them when it is
         * recreated.
         */
        public static DisableSyncAlertDialogFragment newInstance(long accountId, long folderIdToUnsync) {
            DisableSyncAlertDialogFragment fragment = new DisableSyncAlertDialogFragment();
            Bundle b = new Bundle();
            b.putLong("accountId", accountId);
            b.putLong("folderId", folderIdToUnsync);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read back from the arguments set in newInstance.
            accountId = getArguments().getLong("accountId");
            folderId = getArguments().getLong("folderId");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // set title
            alertDialogBuilder.setTitle(R.string.folder_sync_dialog_title);
            // OK disables sync; Cancel only dismisses, leaving sync on as the listener already
            // restored the checkbox.
            alertDialogBuilder.setMessage(R.string.folder_sync_dialog_text).setCancelable(false).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            disableSync(folderId);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismissAllowingStateLoss();
                }
            });
            return alertDialogBuilder.create();
        }

        /**
         * Mirrors the enabling path with false: local database first, then the service command for
         * the stored account.
         */
        void disableSync(long folderId) {
            MailProviderClient.updateFolderSyncStatus(folderId, false);
            ServiceCommandFactory.setFolderSyncState(accountId, folderId, false);
        }
    }

    /**
     * The sync checkbox is shown for every type except inbox, drafts, sent, outbox and unknown.
     */
    private boolean isPushChangePossible(int folderType) {
        return (folderType != FolderHelper.FOLDER_TYPE_OUTBOX && folderType != FolderHelper.FOLDER_TYPE_SENT
                && folderType != FolderHelper.FOLDER_TYPE_DRAFTS && folderType != FolderHelper.FOLDER_TYPE_INBOX
                && folderType != FolderHelper.FOLDER_TYPE_UNKNOWN);
    }

    /**
     * Narrower than isPushChangePossible: spam, trash and archive are also excluded, so those
     * folders can still toggle sync but cannot be renamed or deleted.
     */
    private boolean isModificationPossible(int folderType) {
        return (folderType != FolderHelper.FOLDER_TYPE_OUTBOX && folderType != FolderHelper.FOLDER_TYPE_SPAM
                && folderType != FolderHelper.FOLDER_TYPE_SENT && folderType != FolderHelper.FOLDER_TYPE_DRAFTS
                && folderType != FolderHelper.FOLDER_TYPE_INBOX && folderType != FolderHelper.FOLDER_TYPE_TRASH
                && folderType != FolderHelper.FOLDER_TYPE_UNKNOWN && folderType != FolderHelper.FOLDER_TYPE_ARCHIVE);
    }

    /**
     * Walks the rows in their current order and gives each a position at its own depth, counting
     * up from 0: the third row gets position 2. Subfolders get the same value at the parent's
     * depth so they move with it. All updates plus the optional otherOp go into one batch; a
     * failed commit is only logged.
     */
    public void savePositions(ContentProviderOperation otherOp) {
        final MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
        batchOperation.start();

        int newPosition = 0;
        for (int i = 0; i < getCount(); i++) {
            // getItem returns the cursor for row i, so the loop follows the list in its order
            // after dragging.
            Cursor item = (Cursor) getItem(i);
            final long folderId = item.getLong(item.getColumnIndex("_id"));
            final String folderPath = item.getString(item.getColumnIndex("path"));
            final String sortingPath = item.getString(item.getColumnIndex("sorting_path"));
            final int depth = item.getInt(item.getColumnIndex("depth"));

            final String newSortingPath = FolderHelper.setSortingForSpecifiedLevel(sortingPath, depth, newPosition);
            batchOperation.updateFolderPosition(folderId, newSortingPath);

            Timber.d(FolderHelper.printSortingPath(newSortingPath) + " : " + folderPath);

            //handle subfolders if they are present
            final Cursor subfolders = MailProviderClient.getAllSubfolders(accountId, folderPath);
            // A null subfolder cursor just means no subfolder updates for this row.
            if (subfolders != null) {
                while (subfolders.moveToNext()) {
                    final long subfolderId = subfolders.getLong(subfolders.getColumnIndex("_id"));
                    final String subfolderSortingPath = subfolders.getString(subfolders.getColumnIndex("sorting_path"));
                    final String subfolderPath = subfolders.getString(subfolders.getColumnIndex("path"));

                    // Uses the parent's depth, not the subfolder's, so only the level that belongs
                    // to the parent changes.
                    final String newSubfolderSortingPath = FolderHelper.setSortingForSpecifiedLevel(subfolderSortingPath, depth, newPosition);
                    batchOperation.updateFolderPosition(subfolderId, newSubfolderSortingPath);

                    Timber.d(FolderHelper.printSortingPath(newSubfolderSortingPath) + " : " + subfolderPath);
                }
                // Each subfolder cursor is closed right after use, inside the loop.
                subfolders.close();
            }

            // Counts top-level rows only, so it always equals i.
            newPosition++;
        }

        // The extra operation is appended after all position updates and committed together with
        // them.
        if (otherOp != null) {
            batchOperation.add(otherOp);
        }

        try {
            batchOperation.commit();
        } catch (OperationApplicationException | RemoteException e) {
            Timber.e(e, "failed to store new order to DB");
        }
    }

    /**
     * Does nothing if no popup menu has been opened yet.
     */
    public void closePopupMenu() {
        if (menu != null) {
            menu.dismiss();
        }
    }
}
