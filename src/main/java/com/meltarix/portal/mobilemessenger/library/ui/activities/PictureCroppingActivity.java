/*
 * Lets the user crop a picture, given as the intent's data Uri, to a square and returns a 200 by
 * 200 JPEG file. After layout, loadPicture decodes, rotates and scales the image on an io thread
 * and shows it in the crop view, and touches hide the done button while the user drags. Pressing
 * done runs cropAndFinish, which writes the crop to a temp file off the main thread and finishes
 * with the file's Uri as result, or with RESULT_CANCELED. Both background jobs store their
 * Subscription in one field, which onDestroy unsubscribes.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.lyft.android.scissors.CropView;
import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.profiles.AndroidProfilePictureStorage;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.utils.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Crop picture to a square dimension.
 */
public class PictureCroppingActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Extra key for the temp file name; withPictureUri sets it and cropAndFinish reads it.
     */
    public static final String ARG_TEMP_FILENAME = "temp_file_name";

    private static final String DEFAULT_FILENAME = "croppedimage";

    private static final String LOG_TAG = PictureCroppingActivity.class.getSimpleName();

    /**
     * Side length in pixels of the square output; together with JPEG at quality 70 it sets what
     * cropInFile writes.
     */
    private static final int PICTURE_SIZE = 200;
    private static final int PICTURE_QUALITY = 70;
    private static final Bitmap.CompressFormat PICTURE_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Filled during onCreate by injection; cropAndFinish creates the temp file through it.
     */
    @Inject Directories directories;

    private CropView cropView;
    private FloatingActionButton doneButton;
    private View progress;
    /**
     * Holds whichever background job started last, so that onDestroy can stop its delivery.
     */
    private Subscription subscription;


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Injection fills directories, which cropAndFinish needs later for the temp file.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.activity_picture_cropping);
        cropView = (CropView) findViewById(R.id.crop_view);
        if (cropView != null) {
            cropView.setOnTouchListener(this);
        }

        doneButton = (FloatingActionButton) findViewById(R.id.crop_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }

        progress = findViewById(R.id.progress);

        // The views must be looked up first, because loadPicture uses progress and cropView
        // directly.
        loadPicture();

        // Installed only on first creation, not again when the activity is re-created from saved
        // state.
        if (savedInstanceState == null) {
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(),
                getSupportFragmentManager());
        }
    }

    private void loadPicture()
    {
        // Progress stays visible until the bitmap arrives or the load fails.
        progress.setVisibility(View.VISIBLE);

        // Waiting for layout gives the crop view its real size; before it, getWidth and getHeight
        // return 0, and the decode below is sized from them.
        cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                final Uri pictureUri = getIntent().getData();
                LogUtils.d(LOG_TAG, "Picture URI is: " + pictureUri);

                loadPictureWithSize(pictureUri, cropView.getWidth(), cropView.getHeight());
                // Removing the listener after the first pass keeps later layouts from loading the
                // picture again.
                cropView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * On an io thread the picture is decoded at about the view's size, turned to match its EXIF
     * orientation, then scaled to the view's width with its aspect ratio kept. The result is shown
     * on the main thread. An IOException is logged, reported to analytics, shown as a toast, and
     * the activity closes.
     */
    private void loadPictureWithSize(final Uri pictureUri, final int width, final int height)
    {
        Observable<Bitmap> observable = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber)
            {
                try {
                    final Context context = PictureCroppingActivity.this;

                    final Bitmap initialBitmap = BitmapUtils.getScaledBitmapFromUri(pictureUri, context, width, height);
                    final Bitmap rotatedBitmap = BitmapUtils.rotateBitmapToExif(pictureUri, initialBitmap, context);

                    // Rotation may hand back the same bitmap, so the source is recycled only when
                    // a new one was made; otherwise the bitmap still in use would be freed.
                    if (initialBitmap != rotatedBitmap) {
                        initialBitmap.recycle();
                    }

                    // The width is fixed to the view width, and calculateScaledHeight derives a
                    // height that keeps the aspect ratio.
                    final Bitmap resizedBitmap = BitmapUtils.resize(rotatedBitmap, width, calculateScaledHeight(rotatedBitmap, width));
                    rotatedBitmap.recycle();

                    subscriber.onNext(resizedBitmap);
                    subscriber.onCompleted();
                }
                catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });

        // subscribeOn runs the decode on the io scheduler, and observeOn delivers the result on
        // the main thread, where views may be changed.
        subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap)
                    {
                        progress.setVisibility(View.INVISIBLE);
                        cropView.setImageBitmap(bitmap);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable)
                    {
                        LogUtils.e(LOG_TAG, "Cannot get image because of " + throwable);
                        AnalyticsTrackerInstance.trackException(throwable);
                        Toast.makeText(PictureCroppingActivity.this, R.string.error_general, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Returns the height that keeps the bitmap's aspect ratio at the given width, truncated toward
     * zero. For example, a 1000 by 750 bitmap scaled to width 400 gives a factor of 0.4 and a
     * height of 300.
     */
    private int calculateScaledHeight(Bitmap bitmap, int scaledWidth)
    {
        float scaleFactor = (float) scaledWidth / bitmap.getWidth();
        return (int) (bitmap.getHeight() * scaleFactor);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // With more than one finger down, or no picture yet, the done button is left as it is.
        if (event.getPointerCount() > 1 || cropView.getImageBitmap() == null) {
            return true;
        }

        // Down and move hide the button while the user drags the picture; up, cancel and any other
        // action show it again.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                doneButton.hide();
                break;

            default:
                doneButton.show();
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v)
    {
        // Done counts only once the picture is shown: before, the crop is empty and would clear the profile picture.
        if (cropView.getImageBitmap() != null) {
            cropAndFinish();
        }
    }

    private void cropAndFinish()
    {
        // Extras can be null when the intent was not built with withPictureUri; then, or when the
        // key is missing, DEFAULT_FILENAME is used.
        final Bundle extras = getIntent().getExtras();
        final String fileName = extras != null && extras.containsKey(ARG_TEMP_FILENAME) ?
                extras.getString(ARG_TEMP_FILENAME, DEFAULT_FILENAME) :
                DEFAULT_FILENAME;

        // Emits the temp file's Uri once the crop is written, or null when no temp file could be
        // created. Any exception here, including the RuntimeException from cropInFile, goes to
        // onError.
        Observable<Uri> observable = Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber)
            {
                try {
                    final File tempFile = AndroidProfilePictureStorage.createTempProfilePictureFile(directories, fileName);
                    if (tempFile != null) {
                        cropInFile(tempFile);
                        subscriber.onNext(Uri.fromFile(tempFile));
                    } else {
                        subscriber.onNext(null);
                    }
                    subscriber.onCompleted();
                }
                catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

        // Progress is shown until the result arrives, and the activity finishes in either case.
        progress.setVisibility(View.VISIBLE);
        subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Uri>() {
                    @Override
                    public void call(Uri uri)
                    {
                        // A null Uri means no temp file was created, so the result is
                        // RESULT_CANCELED with no data.
                        if (uri != null) {
                            Intent result = new Intent();
                            result.setData(uri);
                            setResultAndFinish(RESULT_OK, result);
                        } else {
                            setResultAndFinish(RESULT_CANCELED, null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable)
                    {
                        LogUtils.e(LOG_TAG, throwable.getLocalizedMessage(), throwable);
                        setResultAndFinish(RESULT_CANCELED, null);
                    }
                });
    }

    /**
     * Crops the visible area, scales it to a PICTURE_SIZE square without filtering and writes it
     * as JPEG at PICTURE_QUALITY; a null crop writes nothing. An IOException is rethrown unchecked
     * so that the Observable's catch turns it into onError.
     */
    private void cropInFile(File output)
    {
        final Bitmap croppedBitmap = cropView.crop();
        if (croppedBitmap != null) {

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, PICTURE_SIZE, PICTURE_SIZE, false);

            try {
                BitmapUtils.writeBitmapToDisk(resizedBitmap, output, PICTURE_FORMAT, PICTURE_QUALITY);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            finally {
                // Both bitmaps are freed even when writing fails. createScaledBitmap can return
                // its source unchanged, so the cropped bitmap is recycled only when it is a
                // different object.
                resizedBitmap.recycle();
                if (croppedBitmap != resizedBitmap) {
                    croppedBitmap.recycle();
                }
            }
        }
    }

    private void setResultAndFinish(int resultCode, Intent after)
    {
        setResult(resultCode, after);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Stops a pending load or crop result from reaching the destroyed activity; the field is
        // null if no job has started.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Builds the launch intent: filename names the temp file for the cropped result, and uri is
     * the picture to crop.
     */
    public static Intent withPictureUri(Context context, String filename, Uri uri)
    {
        final Intent intent = new Intent(context, PictureCroppingActivity.class);
        intent.putExtra(ARG_TEMP_FILENAME, filename);
        intent.setData(uri);
        return intent;
    }
}
