/*
 * Static bitmap helpers for the messenger UI. They decode images downsampled and rotate them to
 * their stored orientation, crop to a size or aspect ratio, and draw a nine-patch resource at a
 * given size. They also blend and resize through the shared RenderScript context from
 * MessengerModule, and encode or write bitmaps. overlayTransformation chains several of these for
 * Picasso: it crops the loaded image, draws the mask at the same size, then blends the image onto
 * it. Some helpers recycle bitmaps handed to them, so an input passed to convertBitmapToJPEGStream
 * or to the transformation must not be reused.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;
import android.renderscript.ScriptIntrinsicResize;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public final class BitmapUtils {

    private static final String LOG_TAG = BitmapUtils.class.getSimpleName();

    private BitmapUtils() {
        // utility class, not instantiated
    }

    /**
     * Decodes the resource and wraps its nine-patch stretch data in a NinePatchDrawable. It draws
     * that drawable stretched to targetWidth by targetHeight into a new ARGB_8888 bitmap. Returns
     * null when the resource cannot be decoded; the decoded source is recycled once drawn.
     */
    public static Bitmap load9PatchBitmap(final Resources resources, int drawableId, int targetWidth,
            int targetHeight) {
        // Non-positive sizes are rejected up front, since Bitmap.createBitmap throws on them.
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException(
                    "targetWidth and targetHeight cannot be <= 0, was targetWidth: " + targetWidth + ", targetHeight: "
                            + targetHeight);
        }

        Bitmap bubbleBitmap = BitmapFactory.decodeResource(resources, drawableId);
        Bitmap bitmap = null;
        if (bubbleBitmap != null) {
            byte[] ninePatchChunk = bubbleBitmap.getNinePatchChunk();
            NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(resources, bubbleBitmap, ninePatchChunk,
                    new Rect(), null);
            ninePatchDrawable.setBounds(0, 0, targetWidth, targetHeight);
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            ninePatchDrawable.draw(canvas);
            bubbleBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * Scales the source by the larger of the two ratios so it covers the whole target, then
     * centers it; the overflow lands outside the canvas and is clipped. Example: 200x100 into
     * 100x100 gives scales 0.5 and 1.0, so the scale is 1.0, left is -50, top is 0, and the middle
     * 100 columns remain. The input is not recycled.
     */
    public static Bitmap centerCrop(Bitmap in, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException(
                    "targetWidth and targetHeight cannot be <= 0, was targetWidth: " + targetWidth + ", targetHeight: "
                            + targetHeight);
        }

        int sourceWidth = in.getWidth();
        int sourceHeight = in.getHeight();

        float xScale = (float) targetWidth / sourceWidth;
        float yScale = (float) targetHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        float left = (targetWidth - scaledWidth) / 2;
        float top = (targetHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // The result keeps the input's pixel config.
        Bitmap dest = Bitmap.createBitmap(targetWidth, targetHeight, in.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(in, null, targetRect, null);
        return dest;
    }

    /**
     * Cuts the bitmap to the target width-to-height ratio without scaling. Example: 400x300 (ratio
     * 1.33) with target 1.0 gives an increment of 1.33, a new width of 300, and a centered 300x300
     * crop; 300x400 gives 0.75 and a new height of 300. If the ratio already matches, the same
     * instance is returned, not a copy.
     */
    public static Bitmap centerCrop(final Bitmap bitmap, final float targetAspectRatio) {
        float currentAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float aspectRatioIncrement = currentAspectRatio / targetAspectRatio;
        Bitmap result = bitmap;
        if (aspectRatioIncrement < 1.0f) {
            int newHeight = (int) (bitmap.getHeight() * aspectRatioIncrement);
            result = centerCrop(bitmap, bitmap.getWidth(), newHeight);
        } else if (aspectRatioIncrement > 1.0f) {
            int newWidth = (int) (bitmap.getWidth() / aspectRatioIncrement);
            result = centerCrop(bitmap, newWidth, bitmap.getHeight());
        }
        return result;
    }

    /**
     * Blends top into an allocation made from bottom with Src-Atop, so top shows only where bottom
     * is opaque and bottom's alpha is kept; bottom acts as a shape mask. The result is copied into
     * a new ARGB_8888 bitmap of bottom's size. In overlayTransformation both bitmaps share the
     * same dimensions. Neither input is recycled here.
     */
    public static Bitmap overlay(Bitmap bottom, Bitmap top) {
        int width = bottom.getWidth();
        int height = bottom.getHeight();
        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        RenderScript renderScript = MessengerModule.INSTANCE.getLibComponent().renderScriptContext();
        ScriptIntrinsicBlend blend = ScriptIntrinsicBlend.create(renderScript, Element.U8_4(renderScript));
        Allocation ain = Allocation.createFromBitmap(renderScript, top);
        Allocation aout = Allocation.createFromBitmap(renderScript, bottom);
        blend.forEachSrcAtop(ain, aout);
        aout.copyTo(outBitmap);
        return outBitmap;
    }

    /**
     * Bicubic scaling to exactly width by height, so the aspect ratio changes if the sizes
     * disagree. The original is not recycled.
     */
    public static Bitmap resize(Bitmap original, int width, int height) {
        RenderScript renderScript = MessengerModule.INSTANCE.getLibComponent().renderScriptContext();
        ScriptIntrinsicResize resizeScript = ScriptIntrinsicResize.create(renderScript);
        Allocation allocationIn = Allocation.createFromBitmap(renderScript, original);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Allocation allocationOut = Allocation.createFromBitmap(renderScript, output);
        resizeScript.setInput(allocationIn);
        resizeScript.forEach_bicubic(allocationOut);
        allocationOut.copyTo(output);

        return output;
    }

    /**
     * Obtains the shared RenderScript context the same way overlay and resize do, logging the
     * calling thread and how many milliseconds the lookup took.
     */
    private static RenderScript benchmarkGetRenderScript() {
        long startTime = System.nanoTime();
        RenderScript renderScript = MessengerModule.INSTANCE.getLibComponent().renderScriptContext();
        long endTime = System.nanoTime();
        LogUtils.d(LOG_TAG, "Current thread: " + Thread.currentThread().getName());
        LogUtils.d(LOG_TAG,
                "Initializing RenderScript took " + TimeUnit.NANOSECONDS.toMillis(endTime - startTime) + "ms");
        return renderScript;
    }

    public static Transformation overlayTransformation(final Resources resources, final int maskResId,
            final int imageWidth, final int imageHeight) {
        return new Transformation() {
            @Override
            public Bitmap transform(final Bitmap source) {
                // Picasso expects a transformation that returns a new bitmap to recycle its
                // source. centerCrop always creates a new one, so the source can be recycled right
                // away.
                Bitmap normalizedSource = BitmapUtils.centerCrop(source, imageWidth, imageHeight);
                source.recycle();

                final int width = normalizedSource.getWidth();
                final int height = normalizedSource.getHeight();
                Bitmap background = load9PatchBitmap(resources, maskResId, width, height);

                Bitmap bitmap = normalizedSource;
                // If the mask cannot be decoded, the cropped image is returned without a mask.
                // Otherwise both intermediates are recycled and only the blended result is
                // returned.
                if (background != null) {
                    bitmap = overlay(background, normalizedSource);
                    background.recycle();
                    normalizedSource.recycle();
                }
                return bitmap;
            }

            @Override
            public String key() {
                // Picasso uses this key as part of the cache key for the transformed image.
                return "overlay_transformation";
            }
        };
    }

    /**
     * Compresses to JPEG in memory and returns a stream over the bytes. The input bitmap is
     * recycled, so the caller must not use it afterwards. Quality is passed through to
     * Bitmap.compress, which takes 0 to 100.
     */
    public static InputStream convertBitmapToJPEGStream(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            bitmap.recycle();
            return new ByteArrayInputStream(outputStream.toByteArray());
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Rotates clockwise by the degrees from getImageOrientation; 0 or -1 (none or unknown) returns
     * the same bitmap. After a rotation the result is a new bitmap, and the source is not
     * recycled.
     */
    public static Bitmap rotateBitmapToExif(Uri selectedImageUri, Bitmap sourceBitmap, Context context) {
        int imageOrientation = getImageOrientation(context, selectedImageUri);

        if (imageOrientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(imageOrientation);

            sourceBitmap = Bitmap
                    .createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        }
        return sourceBitmap;
    }

    /**
     * Prefers the media store's orientation column, which holds degrees. If the query yields a
     * cursor with no row, -1 is returned without trying EXIF. Only when the query returns no
     * cursor is EXIF read from the URI's path, with its orientation tag mapped to 90, 180 or 270.
     * A normal orientation, other tags and read errors all give -1.
     */
    private static int getImageOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver()
                .query(photoUri, new String[]{ImageColumns.ORIENTATION}, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } else {
            try {
                context.getContentResolver().notifyChange(photoUri, null);
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                int orientation = exif
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        // Do nothing. The original image is fine.
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        break;
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not get image orientation", e);
            }
        }

        return -1;
    }

    /**
     * Decodes in two passes. The first reads only the image bounds, from which
     * calculateInSampleSize picks a power-of-two downsample factor; the second decodes the pixels
     * with that factor. A fresh stream is opened for the second pass because the first one has
     * been consumed. The sample size keeps both sides at or above the requested ones, so the
     * result can exceed maxWidth and maxHeight. It is null if the data cannot be decoded.
     */
    public static Bitmap getScaledBitmapFromUri(final Uri imageUri, final Context context, final int maxWidth,
                                                final int maxHeight) throws IOException {
        InputStream inputStreamTmp = null;
        InputStream inputStream = null;
        try {
            inputStreamTmp = context.getContentResolver().openInputStream(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStreamTmp, null, options);
            // Closed early; the finally block closes it again, which closeQuietly tolerates.
            IOUtils.closeQuietly(inputStreamTmp);
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            inputStream = context.getContentResolver().openInputStream(imageUri);

            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            IOUtils.closeQuietly(inputStreamTmp);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Example: a 4000x3000 image requested at 1000x1000 gives halves of 2000x1500. 1500/1 and
     * 2000/1 pass, so the size becomes 2; then 1500/2 = 750 fails. The result is 2, and the decode
     * is 2000x1500. An image that already fits the requested size gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Divides the display width by fraction rather than multiplying: a display 1080 pixels wide
     * with fraction 2 gives 540, and a fraction of 0 gives infinity.
     */
    public static float calculateDisplayWidthFraction(WindowManager wm, float fraction) {
        final Display display = wm.getDefaultDisplay();
        final Point displayBounds = new Point();
        display.getSize(displayBounds);
        return displayBounds.x / fraction;
    }

    /**
     * Reads a fraction resource with both base and parent base set to 1, so "50%" and "50%p" both
     * yield 0.5, and scales dimension by it.
     */
    public static float dimensionWithAspectRatio(Context context, int fractionResource, float dimension) {
        float fraction = context.getResources().getFraction(fractionResource, 1, 1);
        return dimension * fraction;
    }

    /**
     * Returns the drawable's own bitmap if it has one, otherwise draws the drawable into a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                // The drawable's own bitmap is returned, not a copy, so it stays shared with the
                // drawable.
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables without an intrinsic size, such as a plain color drawable, which reports -1,
        // are drawn into a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds set here stay on the drawable after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes with the given format and quality and closes the stream afterwards; an existing file
     * is overwritten.
     */
    public static void writeBitmapToDisk(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(format, quality, fos);
        IOUtils.closeQuietly(fos);
    }

}
