// Stand-in for the scissors library's CropView (not served): shows a bitmap scaled to cover a centred square
// viewport, lets one finger move it, and crops the part under the viewport.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropView extends ImageView {
    private final Paint dimPaint = new Paint();
    private Bitmap bitmap;
    private float scale;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(0x99, 0, 0, 0));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetPosition();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    private RectF viewport() {
        final float size = Math.min(getWidth(), getHeight());
        final float left = (getWidth() - size) / 2f;
        final float top = (getHeight() - size) / 2f;
        return new RectF(left, top, left + size, top + size);
    }

    private void resetPosition() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final RectF viewport = viewport();
        scale = Math.max(viewport.width() / bitmap.getWidth(), viewport.height() / bitmap.getHeight());
        offsetX = viewport.centerX() - bitmap.getWidth() * scale / 2f;
        offsetY = viewport.centerY() - bitmap.getHeight() * scale / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetPosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(bitmap, matrix, null);
        final RectF viewport = viewport();
        canvas.drawRect(0, 0, getWidth(), viewport.top, dimPaint);
        canvas.drawRect(0, viewport.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, viewport.top, viewport.left, viewport.bottom, dimPaint);
        canvas.drawRect(viewport.right, viewport.top, getWidth(), viewport.bottom, dimPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        // Only single-finger drags move the picture here. Events with two or more pointers are
        // ignored, so the scale stays as resetPosition set it. The scissors CropView also zooms by
        // pinch.
        if (bitmap != null && event.getPointerCount() == 1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    move(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /** Moves the picture, keeping the viewport covered. */
    private void move(float dx, float dy) {
        final RectF viewport = viewport();
        offsetX = Math.min(viewport.left, Math.max(viewport.right - bitmap.getWidth() * scale, offsetX + dx));
        offsetY = Math.min(viewport.top, Math.max(viewport.bottom - bitmap.getHeight() * scale, offsetY + dy));
        invalidate();
    }

    /**
     * @return the part of the bitmap under the viewport, or null without bitmap or size
     */
    public Bitmap crop() {
        if (bitmap == null || scale == 0) {
            return null;
        }
        final RectF viewport = viewport();
        final int left = Math.max(0, Math.round((viewport.left - offsetX) / scale));
        final int top = Math.max(0, Math.round((viewport.top - offsetY) / scale));
        final int size = Math.min(Math.round(viewport.width() / scale),
                Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top));
        return size > 0 ? Bitmap.createBitmap(bitmap, left, top, size, size) : null;
    }
}
