/*
 * Lets the user pick, crop and upload a new profile picture, or clear the current one, through the
 * bound service. startPictureChooserIntent checks the storage permission and opens a chooser;
 * onActivityResult sends the chosen picture to PictureCroppingActivity and then uploads the
 * cropped file. Deleting goes through a confirmation dialog whose close arrives as an EventBus
 * event. Both paths meet in updateProfilePicture, which postpones the request until loggedIn if
 * the service is not bound yet and delivers results on the main thread to actionOnNext or
 * actionOnError. Subclasses supply injection, the log tag, loading of the picture and the progress
 * view.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.events.AlertDialogClosedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PhotoUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;
import com.meltarix.portal.mobilemessenger.util.IOUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.inject.Inject;

import org.greenrobot.essentials.io.IoUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class ProfilePictureActionsFragment extends BoundFragment {

    protected static final boolean DISABLE_OFFLINE_EDIT = true;
    private static final String DELETE_PICTURE_CONFIRMATION_DIALOG_TAG = "delete_picture_confirmation";
    /**
     * These request codes tell apart the results that come back into onRequestPermissionsResult
     * and onActivityResult.
     */
    private static final int REQ_CODE_PERMISSION_STORAGE = 34;
    private static final int REQ_CODE_CHOOSE_PHOTO = 35;
    private static final int REQ_CODE_CROP_PHOTO = 36;
    private static final String STATE_PICTURE_CHANGED = "picture_changed";
    @Inject
    Directories directories;
    @Inject
    PicassoEncrypted picassoEncrypted;
    @Inject
    MessengerSettings messengerSettings;
    @Inject
    EventBus eventBus;
    /**
     * First holds the file a captured photo would be written to, then the cropped picture's URI.
     * loadTempFile reads it and removeTempFile deletes it.
     */
    private Uri tempProfilePictureUri;
    /**
     * Set when an update is requested while the service is unbound, so that loggedIn can replay it
     * with the remembered delete flag.
     */
    private boolean isPendingPictureUpdateExists;
    private boolean isPendingDeletePicture;

    /**
     * The running upload or clear request, kept so onPause can cancel it.
     */
    private Subscription subscription;

    /**
     * True after a successful update and false after a failed one. It is saved in the instance
     * state and restored in onCreate.
     */
    private boolean pictureChanged;
    /**
     * Runs on the main thread because of observeOn. It resets pictureChanged, hides the progress
     * view and shows the backend error snackbar.
     */
    private final Action1<Throwable> actionOnError = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            pictureChanged = false;
            showUpdateProgressView(false);
            showError(R.string.error_backend);
        }
    };

    /**
     * A null profile only hides the progress view. A non-null one deletes the temp file and evicts
     * the local picture file from Picasso's cache, so the next load shows the new image instead of
     * the cached one, then calls onPictureUpdated.
     */
    private final Action1<Profile> actionOnNext = new Action1<Profile>() {
        @Override
        public void call(Profile profile) {
            pictureChanged = true;
            showUpdateProgressView(false);
            if (profile != null) {
                removeTempFile();

                if (profile.getPictureLocalFile() != null) {
                    picassoEncrypted.getPicasso().invalidate(profile.getPictureLocalFile());
                }

                onPictureUpdated();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inject();
        if (savedInstanceState != null) {
            pictureChanged = savedInstanceState.getBoolean(STATE_PICTURE_CHANGED);
        }

        // Keeps this instance across activity recreation, so the temp URI and pending flags
        // survive while the crop activity runs.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadProfilePicture();
    }

    protected abstract String logTag();

    protected abstract void inject();

    protected abstract void onPictureUpdated();

    protected abstract void loadProfilePicture();

    protected abstract void showUpdateProgressView(boolean show);

    protected void startPictureChooserIntent() {
        // Starts the chooser right away only when the check returns true. Otherwise the permission
        // dialog's answer comes back through onRequestPermissionsResult.
        if (PhotoUtils.checkForPhotoPermissionsIfNeeded(this, REQ_CODE_PERMISSION_STORAGE)) {
            doStartPictureChooserIntent();
        }
    }

    protected void doStartPictureChooserIntent() {
        try {
            // PhotoUtils returns the location where a camera photo would be stored. An IOException
            // there is shown as the no-SD-card error.
            tempProfilePictureUri = PhotoUtils.startPictureChooserIntent(this,
                directories, REQ_CODE_CHOOSE_PHOTO);
        } catch (IOException e) {
            LogUtils.e(logTag(), e.getLocalizedMessage(), e);
            showError(R.string.msgErrorNoSdCardAvailable);
        }
    }

    /**
     * Does nothing when the fragment has no view, for example after it has been detached.
     */
    private void showError(int errorTextRes) {
        View view = getView();
        if (view != null) {
            Snackbar snack = Snackbar.make(view, errorTextRes, Snackbar.LENGTH_LONG);
            Utils.showCustomSnackbar(snack, getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_CODE_PERMISSION_STORAGE) {
            doStartPictureChooserIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so a cancelled chooser or crop leaves the
        // current picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_CHOOSE_PHOTO) {

                Uri pictureUri;
                // A camera capture is written to the location allocated before the chooser opened.
                // A gallery pick brings its URI back in the intent data.
                if (PhotoUtils.isPhotoCaptured(data)) {
                    pictureUri = tempProfilePictureUri;
                } else {
                    pictureUri = data.getData();
                }

                LogUtils.d(logTag(), "Picture URI is " + pictureUri);
                if (pictureUri == null) {
                    showError(R.string.msgErrorRetrievingFile);
                    LogUtils.e(logTag(), "Picture URI is null");
                } else {
                    Intent cropIntent = PictureCroppingActivity.withPictureUri(
                        getActivity(), messengerSettings.getUserId(), pictureUri);
                    startActivityForResult(cropIntent, REQ_CODE_CROP_PHOTO);
                }
            } else if (requestCode == REQ_CODE_CROP_PHOTO) {
                // The cropped file becomes the new temp picture. It is shown first and then
                // uploaded as an update, not a delete.
                tempProfilePictureUri = data.getData();
                loadProfilePicture();
                updateProfilePicture(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkOnlineOrShowOfflineInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here means a request still running when the fragment pauses never reaches
        // actionOnNext or actionOnError.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeTempFile();
    }

    @Override
    public void loggedIn() {
        super.loggedIn();
        // Runs on the main thread, like the other state changes. The flag is cleared before
        // replaying, so a pending request is sent only once.
        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isPendingPictureUpdateExists) {
                    isPendingPictureUpdateExists = false;
                    updateProfilePicture(isPendingDeletePicture);
                }
            }
        });
    }

    /**
     * Three outcomes. If unbound, the request is remembered, for example a delete sets
     * isPendingDeletePicture to true and loggedIn later calls clearProfilePicture. If offline,
     * only the offline snackbar appears and nothing is remembered. If online, the progress view
     * shows and the request is sent.
     */
    private void updateProfilePicture(boolean deletePicture) {
        if (!serviceBound) {
            isPendingPictureUpdateExists = true;
            isPendingDeletePicture = deletePicture;
        } else if (checkOnlineOrShowOfflineInfo()) {
            showUpdateProgressView(true);
            if (deletePicture) {
                subscription = serviceBinder.clearProfilePicture()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(actionOnNext, actionOnError);
            } else {
                subscription = loadTempFile()
                    .flatMap(new Func1<byte[], Observable<Profile>>() {
                        @Override
                        public Observable<Profile> call(byte[] picture) {
                            // loadTempFile yields null when reading fails, and this turns that
                            // into an error, so actionOnError hides the progress view.
                            if (picture == null) {
                                return Observable.error(
                                    new IOException("Failed to load temp picture"));
                            } else {
                                return serviceBinder.updateProfilePicture(picture);
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(actionOnNext, actionOnError);
            }
        }
    }

    /**
     * The URI is captured when this is called, but the file is read only when the Observable is
     * subscribed to, on the subscribing thread. Read errors are logged and give a null array
     * instead of an error.
     */
    private Observable<byte[]> loadTempFile() {
        return Observable.just(tempProfilePictureUri).map(new Func1<Uri, byte[]>() {
            @Override
            public byte[] call(Uri pictureUri) {
                byte[] result = null;
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(new File(pictureUri.getPath()));
                    result = IoUtils.readAllBytes(fin);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeSafe(fin);
                }
                return result;
            }
        });
    }

    public Uri getTempProfilePictureUri() {
        return tempProfilePictureUri;
    }

    /**
     * Registers on the bus right after showing the dialog, so onEvent gets the dialog's closing
     * event.
     */
    protected void confirmPictureDeletion() {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
            R.string.delete_profile_picture_dialog_title,
            R.string.delete_profile_picture_dialog_message,
            R.string.delete_profile_picture_dialog_ok,
            android.R.string.cancel, null);

        alertDialogFragment.show(getFragmentManager(), DELETE_PICTURE_CONFIRMATION_DIALOG_TAG);
        eventBus.register(this);
    }

    /**
     * Every closing event unregisters the fragment, but only the positive button starts the
     * delete.
     */
    public void onEvent(AlertDialogClosedEvent event) {
        if (event.getClosingButton() == AlertDialog.BUTTON_POSITIVE) {
            updateProfilePicture(true);
        }

        eventBus.unregister(this);
    }

    public boolean isPictureChanged() {
        return pictureChanged;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICTURE_CHANGED, pictureChanged);
    }

    /**
     * The URI is cleared only if the delete succeeds, so a failed delete is tried again on the
     * next call.
     */
    protected void removeTempFile() {
        if (tempProfilePictureUri != null) {
            File tempPicture = new File(tempProfilePictureUri.getPath());
            boolean deleted = tempPicture.delete();
            if (deleted) {
                tempProfilePictureUri = null;
            }
        }
    }

    /**
     * Returns the connectivity state and shows the offline note when there is no connection, as on
     * every onResume.
     */
    protected boolean checkOnlineOrShowOfflineInfo() {
        boolean online = Utils.isOnlineOrConnected(getActivity());
        if (!online) {
            showError(R.string.profileEdit_noteOffline);
        }
        return online;
    }
}
