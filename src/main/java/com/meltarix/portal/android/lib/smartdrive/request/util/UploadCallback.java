package com.meltarix.portal.android.lib.smartdrive.request.util;

import android.content.Context;

/**
 * An operation whose content upload happens after its request; told how the upload ended.
 */
public interface UploadCallback {

    void onUploadSuccess(Context context);

    void onUploadFailed(Context context, String resourceNameFromRequest);
}
