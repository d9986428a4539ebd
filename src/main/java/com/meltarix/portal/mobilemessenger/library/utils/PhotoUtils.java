/*
 * Builds and launches the picture-source picker for a fragment and handles the runtime permissions
 * it relies on. A caller first uses checkForPhotoPermissionsIfNeeded, which may request storage
 * permission and, if the manifest declares it, camera permission. The fragment's permission result
 * is then passed to arePhotoPermissionsGranted. startPictureChooserIntent offers gallery picking,
 * and also camera capture into a new temp file when that is allowed, and returns that file's Uri.
 * When the activity result arrives, isPhotoCaptured tells whether to use that Uri or the result's
 * own data Uri. Camera permission counts as granted whenever the app does not declare it.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.library.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public final class PhotoUtils {
    /**
     * Together these name capture files: the prefix is JPEG_ plus the current time in this
     * pattern, and createTempFile then appends a unique number and the .jpg suffix.
     */
    private static final String TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";
    private static final String FILENAME_FORMAT = "JPEG_%s";
    private static final String FILENAME_EXTENSION = ".jpg";

    private PhotoUtils() {

    }

    /**
     * Starts the chooser for a result with the given request code and returns the Uri the camera
     * will write to. It returns null when only the gallery is offered or nothing is started.
     * Without storage permission no intent is launched at all. The temp file is created before
     * anything starts, so an IOException from it aborts the whole call. The caller must keep the
     * returned Uri until onActivityResult, because a camera capture is written to EXTRA_OUTPUT
     * rather than identified by the result's data.
     */
    public static Uri startPictureChooserIntent(Fragment callingFragment, Directories directories, int code) throws IOException {
        boolean storagePermitted = isStoragePermissionGranted(callingFragment.getContext());
        boolean cameraPermitted = isCameraPermissionGranted(callingFragment.getContext());
        Intent chooserIntent = null;
        // assume NULL URI for images from the Gallery
        Uri outputUri = null;
        if (storagePermitted) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType("image/*");

            chooserIntent = galleryIntent;

            if (cameraPermitted) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // A null result means no activity handles image capture, so the plain gallery
                // intent is started instead of a chooser.
                if (cameraIntent.resolveActivity(callingFragment.getActivity().getPackageManager()) != null) {
                    File photoFile = prepareProfilePictureFile(directories);

                    // remember this for the photo captured with camera
                    outputUri = Uri.fromFile(photoFile);

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

                    // The chooser wraps the gallery intent and lists the camera intent as an extra
                    // initial choice, so both sources appear in one picker.
                    chooserIntent = Intent.createChooser(galleryIntent, callingFragment.getString(R.string.select_picture_source));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                }
            }
        }

        if (chooserIntent != null) {
            // We can proceed! At least one intent can be resolved
            callingFragment.startActivityForResult(chooserIntent, code);
        }

        return outputUri;
    }

    private static boolean isStoragePermissionGranted(Context context) {
        int checkPermission = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
        return checkPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An undeclared CAMERA permission counts as granted, so camera capture is then offered
     * whenever storage is granted. Only a declared CAMERA permission is checked at runtime.
     */
    private static boolean isCameraPermissionGranted(Context context) {
        boolean cameraPermissionPossible = hasPermissionInManifest(context, CAMERA);
        int cameraPermission = PackageManager.PERMISSION_GRANTED;
        if (cameraPermissionPossible) {
            cameraPermission = ContextCompat.checkSelfPermission(context, CAMERA);
        }
        return cameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    private static File prepareProfilePictureFile(Directories directories) throws IOException {
        // The timestamp uses the default locale. createTempFile adds a unique number, so two
        // captures in the same second still get distinct files, and the empty file exists on disk
        // once this returns.
        String timeStamp = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault()).format(new Date());
        String imageFileName = String.format(FILENAME_FORMAT, timeStamp);
        File storageDir = directories.getModuleExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, FILENAME_EXTENSION, storageDir);
    }

    /**
     * Detects if the specified intent contains a photo captured with Camera
     *
     * @param intent
     * @return true if image is taken from directly from camera
     */
    public static boolean isPhotoCaptured(Intent intent) {
        final String action;
        // A null intent, or one without a data Uri, counts as a camera capture; a result that
        // carries a data Uri counts as a gallery pick unless its action is ACTION_IMAGE_CAPTURE.
        return intent == null || (intent.getData() == null) || ((action = intent.getAction()) != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
    }

    /**
     * This will check if photo permission is granted, and will try to request it if it is not.
     *
     * @param callingFragment
     * @param code
     * @return true if we have the permission
     */
    public static boolean checkForPhotoPermissionsIfNeeded(Fragment callingFragment, int code) {
        // Camera is checked and requested only when the manifest declares it; otherwise
        // cameraPermission is forced to granted below.
        boolean shouldCheckCameraPermission = hasPermissionInManifest(callingFragment.getContext(), CAMERA);

        int storagePermission = ContextCompat.checkSelfPermission(callingFragment.getContext(), WRITE_EXTERNAL_STORAGE);
        int cameraPermission = !shouldCheckCameraPermission ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(callingFragment.getContext(), CAMERA);

        // If either permission is missing, storage (plus camera when declared) is requested in one
        // call and false is returned. The outcome arrives later in the fragment's
        // onRequestPermissionsResult with this code, and should be passed to
        // arePhotoPermissionsGranted.
        if (storagePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
            String permissions[] = (shouldCheckCameraPermission) ? new String[]{WRITE_EXTERNAL_STORAGE, CAMERA} : new String[]{WRITE_EXTERNAL_STORAGE};
            callingFragment.requestPermissions(permissions, code);
            return false;
        }
        return true;
    }

    /**
     * Looks for an exact, case-sensitive match among the app's requested permissions. It returns
     * false when none are declared or the package lookup fails, so a failure reads as "not
     * declared".
     */
    private static boolean hasPermissionInManifest(Context context, String permissionName) {
        final String packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            final String[] declaredPermissions = packageInfo.requestedPermissions;
            if (declaredPermissions != null) {
                for (String permission : declaredPermissions) {
                    if (permission.equals(permissionName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * This will pick-up permissions granted by user to the application and will finalize if we can start with the intent
     *
     * @param context     from public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
     * @param permissions from public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
     * @param results     from public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
     * @return if photo permissions are granted
     */
    public static boolean arePhotoPermissionsGranted(Context context, String[] permissions, int[] results) {
        // Storage starts false, so results that lack WRITE_EXTERNAL_STORAGE, including empty
        // arrays, give false.
        boolean storagePermission = false;

        // When CAMERA is not declared, camera starts true and only the storage result decides the
        // answer.
        boolean cameraPermission = !hasPermissionInManifest(context, CAMERA);

        // permissions and results are read as parallel arrays. Example with CAMERA declared:
        // [WRITE_EXTERNAL_STORAGE, CAMERA] with [GRANTED, DENIED] sets storage true and camera
        // false, so the method returns false.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = results[i];

            if (WRITE_EXTERNAL_STORAGE.equals(permission)) {
                storagePermission = result == PackageManager.PERMISSION_GRANTED;
            } else if (CAMERA.equals(permission)) {
                cameraPermission = result == PackageManager.PERMISSION_GRANTED;
            }
        }

        return storagePermission && cameraPermission;
    }

    public static @StringRes
    int getCorrectPhotoPermissionsDeniedMessage(Context context) {
        return hasPermissionInManifest(context, CAMERA) ? R.string.permissions_denied_message_storage : R.string.permissions_denied_message_storage;
    }
}
