package com.meltarix.portal.security;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * @summary Class to detect surreptitious intent share.
 */
public class SurreptitiousIntentShareDetector {

    /**
     * Check if a uri list points to app's private data.
     *
     * @param uriList is the list of uris which are part of the intent.
     * @return True if one of the files belongs to our user. False otherwise.
     */
    public boolean containsSurreptitiousFileUri(List<Uri> uriList) {
        // Only file: uris are checked, with the scheme compared case-insensitively; content: and
        // other schemes never count. An empty list, or one without file uris, returns false.
        List<Uri> filesToCheckList = new ArrayList<>();
        for (Uri item : uriList) {
            if ("file".equalsIgnoreCase(item.getScheme())) {
                filesToCheckList.add(item);
            }
        }

        //If file list is not empty check if the files belong to our user. Otherwise return false.
        return filesToCheckList.size() > 0 && new UserIdChecker().containsOwnFile(filesToCheckList);
    }
}
