package com.meltarix.portal.mobilemessenger.library.crypto;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Serves decrypted video files to the player by content Uri. Its authority is the application id
 * followed by ".VideoFileProvider"; the directories it may serve are listed in
 * xml/video_file_paths.
 */
public class VideoFileProvider extends FileProvider {

    public static Uri createUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + "." + VideoFileProvider.class.getSimpleName(), file);
    }
}
