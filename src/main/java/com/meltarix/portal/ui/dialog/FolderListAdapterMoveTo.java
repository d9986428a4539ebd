/*
 * Binds folder rows for the move-to dialog from a cursor that must carry name, depth and type
 * columns. The constructor picks fonts by the brand detected from the package name. newView
 * inflates a row and sets its font, and bindView fills a cached view holder with the folder name,
 * depth margin and secondary icon. Unread counts are never shown here.
 */
package com.meltarix.portal.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.ui.folder.FolderListItemViewHolder;

public class FolderListAdapterMoveTo extends CursorAdapter {

    private final LayoutInflater inflater;
    /**
     * Detected once from the package name; the two brand values tested throughout decide whether
     * the light font is used instead of the regular one.
     */
    protected final int currentBrand;
    protected Typeface robotoLight;
    protected Typeface robotoMedium;
    protected final Typeface robotoRegular;

    public FolderListAdapterMoveTo(final Activity context) {
        super(context, null, 0);
        currentBrand = BrandHelper.detectBrand(context.getPackageName());
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The light and medium fonts are only loaded for those two brands, and robotoLight is only
        // read under the same test, so it is set wherever it is used; robotoRegular is loaded for
        // every brand.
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
        // No parent is passed to inflate, so the row is created detached and the list attaches it
        // when it is displayed.
        View view = inflater.inflate(R.layout.row_folder_list_move_to, null);
        TextView name = (TextView)view.findViewById(R.id.txtFolderName);
        if (currentBrand == Brand.ONE_AND_ONE || currentBrand == Brand.MAIL_COM) {
	        name.setTypeface(robotoLight, Typeface.NORMAL);
        } else {
            name.setTypeface(robotoRegular, Typeface.NORMAL);
        }
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        FolderListItemViewHolder viewHolder;
        // Recycled rows already hold a holder in their tag, so the findViewById lookups run once
        // per inflated row rather than on every bind.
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
        // Hands the row's depth to FolderHelper, which sets the layFolder margin for that nesting
        // level.
        FolderHelper.setSubFolderMargin(context, viewHolder.layFolder, depth);
        viewHolder.name.setText(name);

        int type = cursor.getInt(cursor.getColumnIndex("type"));
        final int iconRes = FolderHelper.getSecondaryFolderIconRes(type);
        viewHolder.icon.setImageResource(iconRes);
        // INVISIBLE hides the count view while keeping its space in the row layout.
        viewHolder.unreadCount.setVisibility(View.INVISIBLE);
        // On API 10 and below rows get a gray background with black text, elsewhere a transparent
        // background; both branches set the background because rows are reused.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            view.setBackgroundColor(Color.GRAY);
            viewHolder.name.setTextColor(Color.BLACK);
        } else {
            view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        
        // Repeats the font choice from newView on every bind, so a recycled row keeps the light
        // font for these brands.
        if (currentBrand == Brand.ONE_AND_ONE || currentBrand == Brand.MAIL_COM) {
        	viewHolder.name.setTypeface(robotoLight, Typeface.NORMAL);
        }
    }
}
