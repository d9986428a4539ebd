/*
 * Lets list rows be swiped toward the end edge to remove a trusted user, and paints the strip the
 * swipe uncovers. The constructor prepares the paints, the icon bitmap and the padding once.
 * ItemTouchHelper then calls onChildDraw on every frame of a swipe and onSwiped when the swipe
 * completes. onSwiped hands the row's adapter position to the supplied callback.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUserActionsCallback;
import com.meltarix.portal.mobilemessenger.library.utils.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

public class TrustedContactsSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final TrustedUserActionsCallback callback;

    private Paint actionsBackgroundRectPaint;
    private Paint itemBackgroundPaint;
    private Paint bitmapPaint;
    private Bitmap trustedIconBmp;
    private int iconPadding;

    public TrustedContactsSwipeCallback(Context context, TrustedUserActionsCallback callback) {
        // Zero drag flags turn off reordering, and END is the only swipe direction accepted.
        super(0, ItemTouchHelper.END);
        this.callback = callback;
        initDrawingItems(context);
    }

    private void initDrawingItems(Context context) {
        actionsBackgroundRectPaint = new Paint();
        actionsBackgroundRectPaint.setColor(ContextCompat.getColor(context,
                Utils.getThemeResId(context, R.attr.regularActionColor)));
        itemBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemBackgroundPaint.setColor(Color.WHITE);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the icon's shape from its alpha and fills it entirely with the theme's
        // badge text color.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(Utils.getThemeColor(context, R.attr.badgeTextColor),
                PorterDuff.Mode.SRC_IN));
        trustedIconBmp =
                BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.ic_untrusted_seal));
        iconPadding = context.getResources().getDimensionPixelSize(R.dimen.hSpace);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Dragging is disabled by the zero drag flags, so no move is accepted.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read when the swipe ends, and this class does not remove the row from
        // the adapter.
        callback.onRemoveTrustedUser(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The base call applies the swipe offset to the row before the backgrounds are painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;

        // Centers the icon vertically in the row. A 96 px row at top 200 with a 48 px icon gives
        // 200 + 24 = 224.
        int iconTop = itemView.getTop() + (itemView.getHeight() - trustedIconBmp.getHeight()) / 2;

        // Draw the actions background and the item background
        if (dX > 0) {
            // The revealed strip ends at the row's left edge plus the swipe distance. For example,
            // left 0 and dX 120 give 120.
            float dxInPx = itemView.getLeft() + dX;
            c.drawRect(0, itemView.getTop(), dxInPx, itemView.getBottom(), actionsBackgroundRectPaint);
            c.drawRect(dxInPx, itemView.getTop(), itemView.getWidth(), itemView.getBottom(), itemBackgroundPaint);
            // The icon sits at x = iconPadding from the canvas edge, not from the row, and nothing
            // is drawn when dX is zero or negative.
            c.drawBitmap(trustedIconBmp, iconPadding, iconTop, bitmapPaint);
        }
    }
}
