/*
 * Binds the folder list rows from a cursor with _id, name, depth, type and unread_count columns,
 * and can cap how many rows the list shows. The cap starts from a stored boolean and is applied in
 * getCount. setMaxNumberOfRows changes the cap and writes the boolean back. A selected folder id,
 * set in the constructor or through setSelectedFolderId, decides which row is drawn activated with
 * the selection color. FolderListFooterClickListener toggles the cap and refreshes the list.
 */
package com.meltarix.portal.ui.folder;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.util.LoadSaveManager;
import com.meltarix.portal.helper.FolderHelper;

public class FolderListAdapter extends CursorAdapter {

    /**
     * -1 means no cap; getCount only clamps when the value is above zero, so 0 or any other
     * non-positive value also means no cap.
     */
    public static final int NUMBER_OF_VISIBLE_ROWS_UNLIMITED = -1;
    public static final int NUMBER_OF_VISIBLE_ROWS_LIMIT = 4;

    private final LoadSaveManager loadSaveManager;
    private final LayoutInflater inflater;
    protected int currentBrand;
    private int maxNumberOfRows = NUMBER_OF_VISIBLE_ROWS_UNLIMITED;
    protected Typeface robotoLight;
    protected Typeface robotoMedium;
    protected final Typeface robotoRegular;
    private long selectedFolderId;


    public FolderListAdapter(final Activity context, long selectedFolderId) {
        super(context, null, 0);
        loadSaveManager = new LoadSaveManager(context);
        // The flag is read here, so the choice made with the footer carries over to a new adapter;
        // when nothing is stored, the list starts capped at 4 rows.
        boolean showAllFolders = loadSaveManager.readBoolean("STORE_SHOW_ALL_FOLDERS", false);
        maxNumberOfRows = showAllFolders ? NUMBER_OF_VISIBLE_ROWS_UNLIMITED : NUMBER_OF_VISIBLE_ROWS_LIMIT;
        currentBrand = BrandHelper.detectBrand(context.getPackageName());
        this.selectedFolderId = selectedFolderId;

        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (currentBrand == Brand.ONE_AND_ONE || currentBrand == Brand.MAIL_COM) {
            robotoMedium = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto-Medium.ttf");
            robotoLight = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto-Light.ttf");
        }
        robotoRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup){
        View view = inflater.inflate(R.layout.row_folder_list, null);
        TextView name = (TextView)view.findViewById(R.id.txtFolderName);

        // Only one of the two brands gets the light font here, even though the constructor loads
        // it for both.
        if (currentBrand == Brand.MAIL_COM) {
            name.setTypeface(robotoLight, Typeface.NORMAL);
        } else {
            name.setTypeface(robotoRegular, Typeface.NORMAL);
        }
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        FolderListItemViewHolder viewHolder;
        if (view.getTag() != null) {
            viewHolder = (FolderListItemViewHolder)view.getTag();
        } else {
            viewHolder = new FolderListItemViewHolder();
            viewHolder.name = (TextView)view.findViewById(R.id.txtFolderName);
            viewHolder.icon = (ImageView)view.findViewById(R.id.imgFolder);
            viewHolder.unreadCount = (TextView)view.findViewById(R.id.txtFolderUnreadCount);
            viewHolder.layFolder = (LinearLayout)view.findViewById(R.id.layFolder);
            view.setTag(viewHolder);
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        int depth = cursor.getInt(cursor.getColumnIndex("depth"));
        FolderHelper.setSubFolderMargin(context, viewHolder.layFolder, depth);
        viewHolder.name.setText(name);

        int type = cursor.getInt(cursor.getColumnIndex("type"));
        final int iconRes = FolderHelper.getFolderIconRes(type);
        viewHolder.icon.setImageResource(iconRes);

        int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
        // Counts of 0 or below hide the badge, and INVISIBLE keeps its space in the row.
        if (unreadCount > 0) {
            viewHolder.unreadCount.setText(String.valueOf(unreadCount));
            viewHolder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unreadCount.setVisibility(View.INVISIBLE);
        }

        long folderId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Both branches set activation and background, because a recycled row may still carry the
        // previous selection.
        if (selectedFolderId == folderId) {
            view.setActivated(true);
            view.setBackgroundColor(context.getResources().getColor(R.color.navDrawerFolderSelectionColor));
        } else {
            view.setActivated(false);
            view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // For a cursor of 10 folders and a cap of 4 this returns 4, so only the first four cursor
        // rows are shown; with the cap at -1 it returns 10.
        if (maxNumberOfRows > 0 && count > maxNumberOfRows) {
            count = maxNumberOfRows;
        }
        return count;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list. The stored flag is
     * true only for -1, so any other value is saved as capped and is read back as 4.
     */
    public void setMaxNumberOfRows(final int maxNumberOfRows) {
        this.maxNumberOfRows = maxNumberOfRows;
        final boolean showAllFolders = maxNumberOfRows == NUMBER_OF_VISIBLE_ROWS_UNLIMITED;
        loadSaveManager.writeSetting("STORE_SHOW_ALL_FOLDERS", showAllFolders);
    }

    public int getMaxNumberOfRows() {
        return this.maxNumberOfRows;
    }

    public void setSelectedFolderId(final long folderId) {
        this.selectedFolderId = folderId;
        // Notifies so that visible rows rebind and the highlight moves to the new folder.
        notifyDataSetChanged();
    }
}
