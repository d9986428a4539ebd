package com.meltarix.portal.android.lib.smartdrive.utils;

import android.os.Bundle;
import android.os.ResultReceiver;

import android.support.annotation.NonNull;

import com.meltarix.portal.android.lib.smartdrive.event.ProgressEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends progress messages for transfers. Codes are grouped by range: downloads use 1 to 6, uploads
 * 10 to 14, sharing 20 to 22, and the others start at 33. Download methods accept a null receiver
 * and then post a ProgressEvent on the default EventBus. Upload and removal methods need a
 * receiver and have no fallback.
 */
public class SmartDriveNotifications {
    /**
     * Download start message (indicates the start of the file transfer)
     */
    public static final int CODE_DOWNLOAD_START = 1;
    /**
     * Download progress message
     */
    public static final int CODE_DOWNLOAD_PROGRESS = 2;
    /**
     * Download success message
     */
    public static final int CODE_DOWNLOAD_SUCCESS = 3;
    /**
     * Download fail message
     */
    public static final int CODE_DOWNLOAD_FAIL = 4;
    /**
     * Download cache hit message
     */
    public static final int CODE_DOWNLOAD_CACHE_HIT = 5;
    /**
     * Download cancel message
     */
    public static final int CODE_DOWNLOAD_CANCELED = 6;

    /**
     * Upload start message (indicates the start of the file transfer)
     */
    public static final int CODE_UPLOAD_START = 10;
    /**
     * Upload progress message
     */
    public static final int CODE_UPLOAD_PROGRESS = 11;
    /**
     * Upload success message
     */
    public static final int CODE_UPLOAD_SUCCESS = 12;
    /**
     * Upload fail message
     */
    public static final int CODE_UPLOAD_FAIL = 13;
    /**
     * Upload cancel message
     */
    public static final int CODE_UPLOAD_CANCELED = 14;

    /**
     * Notifies that a new share operation starts (e.g. to generate the sharing URL)
     */
    public static final int CODE_SHARE_START = 20;
    /**
     * Notifies that the sharing operation failed
     */
    public static final int CODE_SHARE_FAIL = 21;
    /**
     * Notifies that the sharing operation went successfully and now the sharing URL is available
     */
    public static final int CODE_SHARE_SUCCESS = 22;

    /**
     * Sent by notifyInitUploadFailed, with the failed names under EXTRA_INIT_FAILED_FILES.
     */
    public static final int CODE_INIT_UPLOAD_FAILED = 33;

    /**
     * Both removal codes carry an empty Bundle.
     */
    public static final int CODE_REMOVE_STATUS_NOTIFICATION = 34;
    public static final int CODE_REMOVE_ERROR_NOTIFICATION = 35;

    /**
     * Readers must use the same type each sender puts, for example EXTRA_TRANSFER_SIZE as long and
     * EXTRA_TRANSFER_PROGRESS as int.
     */
    public static final String EXTRA_TRANSFER_NAME = "extra_name";
    public static final String EXTRA_TRANSFER_PROGRESS = "extra_progress";
    public static final String EXTRA_TRANSFER_RESKEY = "extra_key";
    public static final String EXTRA_TRANSFER_SIZE = "extra_expected_size";
    public static final String EXTRA_TRANSFER_PARENT = "extra_parent_resource_key";
    public static final String EXTRA_TRANSFER_USE_THUMBNAIL = "extra_use_thumbnail";
    public static final String EXTRA_ERROR_MESSAGE = "extra_error_msg";
    public static final String EXTRA_INIT_FAILED_FILES = "extra_init_failed_files";

    public static final String EXTRA_DOWNLOAD_TARGET_FILE = "extra_target_file";
    public static final String EXTRA_DOWNLOAD_ETAG = "extra_etag";
    public static final String EXTRA_DOWNLOAD_URL = "extra_url";
    public static final String EXTRA_TRANSFER_RECEIVE = "extra_receive";

    /**
     * notify download cache hit
     *
     * @param receiver ResultReceiver
     */
    public static void notifyDownloadCacheHit(ResultReceiver receiver) {
        // With no receiver, the event goes to the default EventBus with the same code and an empty
        // Bundle.
        if (receiver == null) {
            EventBus.getDefault().post(new ProgressEvent(CODE_DOWNLOAD_CACHE_HIT, new Bundle()));
        } else {
            receiver.send(CODE_DOWNLOAD_CACHE_HIT, new Bundle());
        }
    }

    /**
     * notify download success
     *
     * @param receiver ResultReceiver
     */
    public static void notifyDownloadSuccess(ResultReceiver receiver) {
        if (receiver == null) {
            EventBus.getDefault().post(new ProgressEvent(CODE_DOWNLOAD_SUCCESS, new Bundle()));
        } else {
            receiver.send(CODE_DOWNLOAD_SUCCESS, new Bundle());
        }
    }

    /**
     * notify cancel download
     *
     * @param message  download message
     * @param receiver ResultReceiver
     */
    public static void notifyDownloadCancelled(String message, ResultReceiver receiver) {
        // The cancel message travels under EXTRA_TRANSFER_NAME, not EXTRA_ERROR_MESSAGE.
        Bundle result = new Bundle();
        result.putString(EXTRA_TRANSFER_NAME, message);
        if (receiver == null) {
            EventBus.getDefault().post(new ProgressEvent(CODE_DOWNLOAD_CANCELED, result));
        } else {
            receiver.send(CODE_DOWNLOAD_CANCELED, result);
        }
    }


    /**
     * notify download start
     *
     * @param expectedSize expectedSize
     * @param message      message
     * @param receiver     receiver
     */
    public static void notifyDownloadStart(long expectedSize, String message, ResultReceiver receiver) {
        Bundle result = new Bundle();
        result.putString(EXTRA_TRANSFER_NAME, message);
        // Stored as a long, so readers must use getLong.
        result.putLong(EXTRA_TRANSFER_SIZE, expectedSize);
        if (receiver == null) {
            EventBus.getDefault().post(new ProgressEvent(CODE_DOWNLOAD_START, result));
        } else {
            receiver.send(CODE_DOWNLOAD_START, result);
        }
    }

    /**
     * notify download progress
     *
     * @param progress progress
     * @param message  download message
     * @param resKey   resKey
     * @param size     size
     * @param receiver receiver
     */
    public static void notifyDownloadProgress(int progress, String message, String resKey, long size,
        ResultReceiver receiver) {
        // Carries progress, name, key and size. The unit of progress is whatever the caller
        // passes.
        Bundle result = new Bundle();
        result.putInt(SmartDriveNotifications.EXTRA_TRANSFER_PROGRESS, progress);
        result.putString(SmartDriveNotifications.EXTRA_TRANSFER_NAME, message);
        result.putString(EXTRA_TRANSFER_RESKEY, resKey);
        result.putLong(EXTRA_TRANSFER_SIZE, size);
        if (receiver == null) {
            EventBus.getDefault().post(new ProgressEvent(CODE_DOWNLOAD_PROGRESS, result));
        } else {
            receiver.send(CODE_DOWNLOAD_PROGRESS, result);
        }
    }

    /**
     * Notifies to the specified result receiver that the upload is finished.
     *
     * @param receiver the result receiver
     */
    public static void notifyUploadSuccess(@NonNull ResultReceiver receiver) {
        // Unlike downloads, there is no EventBus fallback, so a null receiver throws.
        receiver.send(CODE_UPLOAD_SUCCESS, new Bundle());
    }

    /**
     * Notifies to the specified result receiver that the upload has been cancelled.
     *
     * @param message  a message
     * @param receiver the result receiver
     */
    public static void notifyUploadCancelled(String message, @NonNull ResultReceiver receiver) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TRANSFER_NAME, message);
        receiver.send(CODE_UPLOAD_CANCELED, bundle);
    }

    /**
     * Notifies to the specified result receiver that a new upload is starting.
     *
     * @param totalSize the total size of the upload
     * @param fileName  the file name to be uploaded
     * @param receiver  the result receiver
     */
    public static void notifyUploadStart(long totalSize, String fileName, @NonNull ResultReceiver receiver) {
        // Notify receiver that upload progress has started.
        Bundle result = new Bundle();
        result.putString(EXTRA_TRANSFER_NAME, fileName);
        result.putLong(EXTRA_TRANSFER_SIZE, totalSize);
        receiver.send(CODE_UPLOAD_START, result);
    }

    /**
     * Notifies to the specified result receiver that an upload progress has been made.
     *
     * @param progress   the upload progress
     * @param fileName   the file name to be uploaded
     * @param resourceId the key of the resource to be uploaded
     * @param receiver   the result receiver
     */
    public static void notifyUploadProgress(int progress, String fileName, String resourceId,
        @NonNull ResultReceiver receiver) {
        // Unlike download progress, no size is included.
        Bundle result = new Bundle();
        result.putInt(SmartDriveNotifications.EXTRA_TRANSFER_PROGRESS, progress);
        result.putString(SmartDriveNotifications.EXTRA_TRANSFER_NAME, fileName);
        result.putString(SmartDriveNotifications.EXTRA_TRANSFER_RESKEY, resourceId);
        receiver.send(CODE_UPLOAD_PROGRESS, result);
    }

    public static void notifyInitUploadFailed(@NonNull ArrayList<String> fileNames,
        @NonNull ResultReceiver receiver) {
        Bundle result = new Bundle();
        // Stored as a String ArrayList, so readers use getStringArrayList.
        result.putStringArrayList(SmartDriveNotifications.EXTRA_INIT_FAILED_FILES, fileNames);
        receiver.send(CODE_INIT_UPLOAD_FAILED, result);
    }

    /**
     * send the CODE_REMOVE_STATUS_NOTIFICATION to the given result receiver.
     *
     * @param receiver The result receiver.
     */
    public static void removeStatusNotification(@NonNull ResultReceiver receiver) {
        Bundle result = new Bundle();
        receiver.send(CODE_REMOVE_STATUS_NOTIFICATION, result);
    }

    /**
     * send the CODE_REMOVE_ERROR_NOTIFICATION to the given result receiver.
     *
     * @param receiver The result receiver.
     */
    public static void removeErrorNotification(@NonNull ResultReceiver receiver) {
        Bundle result = new Bundle();
        receiver.send(CODE_REMOVE_ERROR_NOTIFICATION, result);
    }
}
