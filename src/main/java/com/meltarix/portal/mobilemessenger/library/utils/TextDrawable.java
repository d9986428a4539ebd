/*
 * Draws a single string with one Paint, left-aligned at the bounds' left edge and centred
 * vertically in the bounds. Each setter changes the paint or the text and then calls
 * invalidateSelf so the host redraws. The intrinsic width and height are computed from that same
 * paint on every call, so a layout that reads them after a setter gets the new size.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A drawable showing one line of text, e.g. a label put in front of an input field. Its intrinsic
 * size is the size of the text.
 */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TextDrawable(Context context) {
        paint.setTextAlign(Paint.Align.LEFT);
        // Starts at 14 scaled pixels; scaledDensity also follows the user's font scale, so at 3.0
        // the size is 42 px.
        paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 14);
    }

    public void setText(String text) {
        // Null becomes the empty string, so draw and measureText always get a string.
        this.text = text != null ? text : "";
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * @param size the text size in pixels
     */
    public void setRawTextSize(float size) {
        paint.setTextSize(size);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface, int style) {
        paint.setTypeface(typeface != null ? Typeface.create(typeface, style) : Typeface.defaultFromStyle(style));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the line box (descent minus ascent) in the bounds, then moves down by minus
        // ascent to reach the baseline; for example, top 0, height 40, ascent -15 and descent 5
        // give (40 - 20) / 2 + 15 = 25.
        final float baseline = bounds.top + (bounds.height() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
        canvas.drawText(text, bounds.left, baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounds the measured width up, so bounds sized to it cover the whole text.
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Glyphs cover only part of the bounds, so the drawable is reported as translucent and
        // never as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
