/*
 * Draws its image through a matrix that first fits the image centred into the view, then scales it
 * by zoom around the centre and shifts it by the pan offsets. Pinches, double taps and drags
 * change zoom and pan, and each change goes through updateMatrix, which clamps the pan and applies
 * the result. zoom, panX and panY are the only state and are rebuilt into the matrix whenever the
 * image or the view size changes.
 */
package com.meltarix.portal.android.lib.marktjagd.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed by pinching or double tapping (1x/2x) and panned
 * while zoomed. Touches reach it after any OnTouchListener that returns false; single taps are
 * clicks and double taps also go to the listener set with setOnDoubleTapListener.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper limit for zoom; the lower limit of 1 is the fitted size.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix matrix = new Matrix();
    private float zoom = 1f;
    /**
     * Pixels of shift from the centred position, kept by updateMatrix within what the zoomed image
     * overhangs.
     */
    private float panX;
    private float panY;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX scale type makes setImageMatrix decide how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch factors multiply the zoom: 2 with factor 1.5 gives 3, and a further 1.5
                // gives 4.5, clamped to 4.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (doubleTapListener != null) {
                    doubleTapListener.onSingleTapConfirmed(e);
                }
                // Sends confirmed single taps to the view's OnClickListener.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The listener sees the zoom state before the tap changes it.
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap(e);
                }
                // Any zoom above 1 goes back to the fit; at the fit it jumps to 2x.
                setZoom(isZoomed() ? 1f : DOUBLE_TAP_ZOOM);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current position, so a finger moving 10 px
                // right gives -10 and panX grows by 10.
                if (isZoomed()) {
                    panX -= distanceX;
                    panY -= distanceY;
                    updateMatrix();
                }
                // Scrolls are consumed even unzoomed, where they change nothing.
                return true;
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public boolean isZoomed() {
        return zoom > 1f;
    }

    public void resetZoom() {
        zoom = 1f;
        panX = 0;
        panY = 0;
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors get every event and the view always consumes it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts at the fitted size with no pan.
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on the view size, so it must be recomputed here.
        updateMatrix();
    }

    private void setZoom(float newZoom) {
        // Clamps to 1..4; at the fit any pan is dropped so the image is centred again.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        if (!isZoomed()) {
            panX = 0;
            panY = 0;
        }
        updateMatrix();
    }

    /**
     * Fits the drawable centred into the view, then applies zoom around the centre and the pan,
     * keeping the image edges from leaving the view.
     */
    private void updateMatrix() {
        Drawable d = getDrawable();
        // matrix is checked because the ImageView constructor can call the overridden
        // setImageDrawable before this class's field initializers run.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // Example: a 1000x800 view and a 500x700 image give min(2.0, 1.143) = 1.143, so the height
        // fills the view.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        float scale = fit * zoom;
        float w = d.getIntrinsicWidth() * scale;
        float h = d.getIntrinsicHeight() * scale;
        // Continuing at zoom 2: scale 2.286, image 1143x1600, so panX stays within ±71 and panY
        // within ±400; an axis that fits the view gets 0.
        float maxPanX = Math.max(0, (w - getWidth()) / 2);
        float maxPanY = Math.max(0, (h - getHeight()) / 2);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        matrix.setScale(scale, scale);
        // The first term centres the scaled image in the view, and the clamped pan then shifts it.
        matrix.postTranslate((getWidth() - w) / 2 + panX, (getHeight() - h) / 2 + panY);
        setImageMatrix(matrix);
    }
}
