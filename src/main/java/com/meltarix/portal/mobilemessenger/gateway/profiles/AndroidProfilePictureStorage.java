package com.meltarix.portal.mobilemessenger.gateway.profiles;

import android.net.Uri;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.profile.ProfilePictureStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implementation of ProfilePictureStorage to store profile pictures on an Android
 * device. Profile pictures are stored in the private ....profiles directory.
 *
 */
public class AndroidProfilePictureStorage implements ProfilePictureStorage<Uri> {
    private final Directories directories;

    private static final String PROFILE_PICTURES_DIR = "profiles";

    public AndroidProfilePictureStorage(Directories directories) {
        this.directories = directories;
    }

    /**
     * Store the picture to the profile picture dir.
     */
    @Override
    public Uri storePicture(String fileName, byte[] profilePictureBinary) throws IOException {
        // If the directory or file cannot be prepared, Uri.EMPTY is returned instead of throwing,
        // so callers must check for it.
        File profilePictureFile = createProfilePictureFile(directories, fileName);
        Uri profilePicture;
        if (profilePictureFile != null) {
            FileOutputStream fileWriter = new FileOutputStream(profilePictureFile);
            try {
                fileWriter.write(profilePictureBinary);
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
            profilePicture = Uri.fromFile(profilePictureFile);
        } else {
            profilePicture = Uri.EMPTY;
        }

        return profilePicture;
    }

    public static File createProfilePictureFile(Directories directories, String fileName)
            throws IOException {
        File dir = directories.getModuleFilesDir();
        return createFile(fileName, ".jpg", dir);
    }

    /**
     * Creates fileDir/profiles if it is missing. mkdir makes only that one level, so fileDir
     * itself must already exist. Returns an empty file named fileName + ending, or null if the
     * directory or file cannot be created.
     */
    private static File createFile(String fileName, String ending, File fileDir) throws
            IOException {
        File intermediateDir = new File(fileDir, PROFILE_PICTURES_DIR);
        if (!intermediateDir.exists()) {
            if (!intermediateDir.mkdir()) {
                return null;
            }
        }
        File intermediateFile = new File(intermediateDir, fileName + ending);
        // createNewFile returns false when the file already exists. Deleting and recreating it
        // then gives an empty file, so earlier content is always discarded.
        if (intermediateFile.createNewFile() || (intermediateFile.delete()
                && intermediateFile.createNewFile())) {
            return intermediateFile;
        } else {
            return null;
        }
    }

    /**
     * Uses the cache directory and ".tmp.jpg". For file name "ab" this gives
     * cache/profiles/ab.tmp.jpg, which never collides with files/profiles/ab.jpg.
     */
    public static File createTempProfilePictureFile(Directories directories, String
            fileName)
            throws IOException {
        File dir = directories.getModuleCacheDir();
        return createFile(fileName, ".tmp.jpg", dir);
    }

    /**
     * Returns false when the directory or file is absent or deletion fails. Only the ".jpg" in the
     * files directory is touched, never the temp copy.
     */
    @Override public boolean deletePicture(String fileName) {
        File dir = directories.getModuleFilesDir();
        File intermediateDir = new File(dir, PROFILE_PICTURES_DIR);
        boolean deletionSuccess = false;
        if (intermediateDir.exists()) {
            File intermediateFile = new File(intermediateDir, fileName + ".jpg");
            deletionSuccess = intermediateFile.delete();
        }
        return deletionSuccess;
    }
}
