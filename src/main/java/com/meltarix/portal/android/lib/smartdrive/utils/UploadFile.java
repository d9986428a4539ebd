package com.meltarix.portal.android.lib.smartdrive.utils;

import java.io.File;

/**
 * A file that carries an additional <i>virtual</i> file name to be displayed
 * to the user, together with the Base64-encoded MD5 hash of the file.
 */
public class UploadFile extends File {

    private final String mDisplayedName;
    private final String mBase64Md5;

    public UploadFile(File file, String virtualName, String base64Md5) {
        // Only the absolute path of the given file is kept; the displayed name and hash are stored
        // as given and never checked against that file.
        super(file.getAbsolutePath());
        mDisplayedName = virtualName;
        mBase64Md5 = base64Md5;
    }

    public String getDisplayedName() {
        return mDisplayedName;
    }

    public String getBase64Md5() {
        return mBase64Md5;
    }
}
